package cz.jaldenix.bulbtools;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <h1>BulbTools.BackgroundTask</h1>
 * <p>
 * Base class for tasks that run on their own thread.
 */
public abstract class BackgroundTask implements Runnable {

	protected List<TaskListener> listeners = Collections.synchronizedList(new ArrayList<TaskListener>());
	/**
	 * Neither flag is written in this class. Subclasses set and read them.
	 */
	public boolean running = false;
	public boolean cancel = false;

	protected int taskId;
	protected Activity parentActivity;



	public BackgroundTask(Activity parentActivity) {
		super();
		this.parentActivity = parentActivity;
	}
	
	public Activity getParentActivity() {
		return parentActivity;
	}

	/**
	 * The UI helpers read this field when they post, so a replacement applies to later posts.
	 */
	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	/**
	 * Each call starts a new thread. Calling it twice runs run() twice at once on the same
	 * instance.
	 */
	public void execute() {
		new Thread(this).start();
	}

	protected void handleError(final int error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// doImplement

			}

		});
	}

	/**
	 * hide the specified visual resource
	 * 
	 * @param resourceId
	 */
	protected void hideView(final int resourceId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Runs on the UI thread. A missing view id is swallowed.
					parentActivity.findViewById(resourceId).setVisibility(View.GONE);
				} catch (Exception e) {

				}

			}

		});
	}

	/**
	 * show the specified visual resource
	 * 
	 * @param resourceId
	 */
	protected void showView(final int resourceId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					parentActivity.findViewById(resourceId).setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}

			}

		});
	}

	/**
	 * The view helpers post through this method. showToastMessage posts directly to the activity
	 * instead.
	 */
	protected void runOnUiThread(Runnable runnable) {
		parentActivity.runOnUiThread(runnable);
	}

	protected void showToastMessage(final int messageResId) {
		showToastMessage(parentActivity.getString(messageResId));
	}

	protected void showToastMessage(final String messageText) {
		parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(parentActivity, messageText, Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Overriding this method could trigger additional events before the threadComplete() listener is notified
	 * <p>
	 * The method should initialize the parent's notification afterwards
	 */
	public void notifiThreadCompleteOverride(int result, String status, String message) {
		// An override must still end by calling notifyListenersThreadComplete.
		notifyListenersThreadComplete(result, status, message);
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
		// Holds the list lock while calling back. Listeners run on the thread that calls this,
		// usually the worker thread.
		synchronized (this.listeners) {
			for (TaskListener l : this.listeners) {
				// This task is passed as the sender. The last argument is always null.
				l.threadComplete(this, this.taskId, resultCode, resultMessage, resultDetail, null);
			}
		}
	}

	/**
	 * Locks like the completion notice, and callbacks run on the caller's thread.
	 */
	protected final void notifyListenersTaskMessage(String message) {
		synchronized (this.listeners) {
			for (TaskListener l : this.listeners) {
				l.taskMessage(this, message);
			}
		}
	}
}
