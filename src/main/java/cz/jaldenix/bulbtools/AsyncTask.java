package cz.jaldenix.bulbtools;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <h1>BulbTools.AsyncTask</h1>
 * 
 * Basic class for asynchronous tasks. Runs the given runnables in the background
 * and lets subclasses notify registered listeners.
 * <p>
 * activity > created asyncTask <br>
 * <code>asyncTask = new AsyncTask(this);</code>
 */
public class AsyncTask extends android.os.AsyncTask<Runnable, Integer, Long> {

	/**
	 * A synchronized list lets listeners be added or removed from any thread. Loops over it still
	 * lock it explicitly.
	 */
	protected List<TaskListener> listeners = Collections.synchronizedList(new ArrayList<TaskListener>());
	/**
	 * Set only inside doInBackground, so it is true only while the runnables execute.
	 */
	private boolean running = false;
	public boolean cancel = false;

	protected int taskId;
	protected Activity parentActivity;

	public AsyncTask(Activity parentActivity) {
		super();
		this.parentActivity = parentActivity;
	}

	@Override
	protected Long doInBackground(Runnable... params) {
		running = true;
		// Runnables run one after another on the background thread, in the order they were passed.
		for (Runnable r : params) {
			r.run();
		}
		// The cancel request is cleared once all runnables have returned.
		cancel = false;
		running = false;
		// The result is always 0, and onPostExecute does nothing with it.
		return (long) 0;
	}

	protected void handleError(final int error) {
		this.parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// doImplement

			}

		});
	}

	/**
	 * hide the specified view
	 * 
	 * @param paramView
	 */
	protected void hideView(final int paramView) {
		// Views may only be touched on the UI thread. A missing view id makes findViewById return
		// null, and the exception is swallowed.
		this.parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					parentActivity.findViewById(paramView).setVisibility(View.GONE);
				} catch (Exception e) {
				}
			}

		});
	}

	/**
	 * show the specified view
	 * 
	 * @param paramView
	 */
	protected void showView(final int paramView) {
		this.parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					parentActivity.findViewById(paramView).setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}

		});
	}

	protected void showToastMessage(final int messageResId) {
		// The string is resolved on the calling thread. The toast itself is posted to the UI
		// thread.
		showToastMessage(parentActivity.getString(messageResId));
	}

	protected void showToastMessage(final String messageText) {
		this.parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(parentActivity, messageText, Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Overriding this method could trigger additional events before threadComplete() listener is notified <br>
	 * The method should initialize the parent's notification afterwards
	 */
	public void notifiThreadCompleteOverride(int result, String status, String message) {
		// An override must still end by calling notifyListenersThreadComplete, or listeners never
		// learn of completion.
		notifyListenersThreadComplete(result, status, message);
	}

	@Override
	protected void onPostExecute(Long result) {

	}

	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	/**
	 * Register a listener
	 * 
	 * @param listener
	 */
	public void addTaskListener(TaskListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Remove a listener
	 * 
	 * @param listener
	 */
	public void removeTaskListener(TaskListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Notifies all listeners of the current task completion
	 * 
	 * @param resultCode
	 * @param resultMessage
	 * @param resultDetail
	 */
	protected final void notifyListenersThreadComplete(int resultCode, String resultMessage, String resultDetail) {
		// Iterating a synchronized list requires holding its lock. Callbacks run under this lock
		// on the caller's thread. A listener removing itself here throws
		// ConcurrentModificationException.
		synchronized (this.listeners) {
			for (TaskListener l : this.listeners) {
				// Unlike BackgroundTask, the sender passed here is null. The last argument is
				// always null.
				l.threadComplete(null, this.taskId, resultCode, resultMessage, resultDetail, null);
			}
		}
	}

	/**
	 * Notifies all listeners of the current task in-progress message
	 * 
	 * @param message
	 */
	protected final void notifyListenersTaskMessage(String message) {
		synchronized (this.listeners) {
			for (TaskListener l : this.listeners) {
				// The sender is null here as well.
				l.taskMessage(null, message);
			}
		}
	}

	public boolean isRunning() {
		return running;
	}
}
