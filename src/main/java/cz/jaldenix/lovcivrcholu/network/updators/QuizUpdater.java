/*
 * Builds and queues the quiz network requests: getQuizStats sends a GET to /quizes and sendQuiz
 * POSTs one quiz as JSON to /quizInsert. Each public method checks connectivity first. If it is
 * online, it hands the NetworkTask built by its private counterpart to the application's
 * DataUpdater under a string-resource label; offline, it only shows the not-connected toast. The
 * callers pass tryNow as false, so the private builders never execute the task themselves.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Quiz;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizUpdater {

	public static void getQuizStats(Activity activity, final TaskListener listener) {
		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(getQuizStats(listener, false), activity.getString(R.string.updateRatings));
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	/**
	 * Registers its own parsing listener ahead of the caller's listener, which is added only when
	 * non-null; the caller receives the raw response text rather than Quiz objects.
	 */
	private static NetworkTask getQuizStats(TaskListener listener, boolean tryNow) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/quizes", headers, null);
		networkTask.addTaskListener(new TaskListener() {

			@Override
			public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
				// Only a 200 reply is parsed, with Quiz.fromJson called once per array element.
				// Any JSONException stops the loop and is only printed.
				if (httpStatusCode == 200) {
					JSONArray array = null;
					try {
						array = new JSONArray(responseMessage);
						List<Quiz> quizes = new ArrayList<Quiz>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject ratingJSON = array.getJSONObject(i);
							Quiz quiz = Quiz.fromJson(ratingJSON);
							quizes.add(quiz);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void taskMessage(Runnable runnable, String taskName) {
			}
		});

		if (listener != null) {
			networkTask.addTaskListener(listener);
		}
		if (tryNow) {
			networkTask.execute();
		}
		return networkTask;
	}

	public static void sendQuiz(Activity activity, final TaskListener listener, Quiz quiz) {
		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(postQuiz(quiz, listener, false), activity.getString(R.string.dataSending));
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	private static NetworkTask postQuiz(Quiz quiz, final TaskListener listener, boolean tryNow) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// The request body is quiz.toJsonString() and no headers are added; only the caller's
		// listener, if any, sees the reply.
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/quizInsert", headers, quiz.toJsonString());

		if (listener != null) {
			networkTask.addTaskListener(listener);
		}
		if (tryNow) {
			networkTask.execute();
		}
		return networkTask;
	}
}
