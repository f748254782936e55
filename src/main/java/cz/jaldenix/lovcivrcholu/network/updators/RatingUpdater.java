/*
 * Keeps the local rating tables in step with the server. Place ratings are synced by sending the
 * locally held ids and revisions to /ratingsPlaceUpdate; the per-item delete, update or insert
 * instructions in the reply are applied through delete, update and download. Overall ratings for
 * one place or for all places are fetched and replace the stored rows, and a single rating is
 * POSTed to /rating. Each public entry point gets the application's DataUpdater and queues the
 * NetworkTask from a static builder with tryNow false, so the builders do not run the task
 * themselves.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;

import com.google.gson.Gson;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Log;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingUpdater {

	public static void updatePlaceRatings(Activity activity, final TaskListener listener, Place place) {
		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			try {
				// Passes the logged-in user's token from the database helper; a null token makes
				// ratingsPlaceUpdate return null instead of a task. A JSONException from building
				// the payload is only printed.
				dataUpdater.addNetworkTask(ratingsPlaceUpdate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), place, listener, false),
						activity.getString(R.string.updateRatings));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	public static void sendUserPeakRating(Activity activity, final TaskListener listener, Rating rating) {
		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(postRating(rating, listener, false), activity.getString(R.string.dataSending));
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	public static void updatePlaceOverallRatings(Activity activity, final TaskListener listener, final Place place) {

		// When the activity or its application is missing, nothing happens and the listener is not
		// called.
		if (activity != null && activity.getApplication() != null) {
			DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

			boolean networkOK = Tools.isNetworkOK(activity);

			if (networkOK) {
				dataUpdater.addNetworkTask(getRatingsPlaceOverall(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), place, new TaskListener() {

					@Override
					public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
						if (httpStatusCode == 200) {
							try {
								JSONObject ratingJson = new JSONObject(responseMessage);
								OverallRating overallRating = OverallRating.fromJson(ratingJson);
								// The stored row for this overall rating is deleted before the
								// parsed one is inserted, so the fresh values replace the old
								// ones.
								LovciVrcholu.getDatabaseHelper().deleteOverallRating(overallRating);
								LovciVrcholu.getDatabaseHelper().insertOverallRating(overallRating);

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						// The caller's listener is called after the database work, whatever the
						// status code and even when parsing failed.
						listener.threadComplete(runnable, threadStatusCode, httpStatusCode, responseMessage, taskName, parentTaskTag);
					}

					@Override
					public void taskMessage(Runnable runnable, String taskName) {
					}
				}, false), null);
			} else {
				// Offline, no toast is shown; instead the listener gets a completion with status
				// 200, a null response and no runnable.
				listener.threadComplete(null, 0, 200, null, null, null);
			}
		}
	}

	public static void updatePlacesOverallRatings(Activity activity, final TaskListener listener) {
		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		// A one-element array lets the anonymous listener reset the start time, because a captured
		// local must be effectively final.
		final long[] start = new long[] { System.nanoTime() };
		Log.v("OverallRatings", "start");
		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(getRatingsPlacesOverall(new TaskListener() {

				@Override
				public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
					// Elapsed nanoseconds are divided by 1000 twice to give milliseconds, e.g.
					// 2,500,000,000 ns logs 2500ms. The timer is then restarted to time the
					// database work.
					Log.v("OverallRatings", "response:" + ((System.nanoTime() - start[0]) / 1000 / 1000) + "ms");
					start[0] = System.nanoTime();
					if (httpStatusCode == 200) {
						if (responseMessage != null && responseMessage.length() > 0) {
							try {
								Gson gson = new Gson();
								// Gson maps the whole array straight into OverallRating objects. A
								// null or empty body skips this block, but the listener is still
								// called.
								OverallRating[] ratingArr = gson.fromJson(responseMessage, OverallRating[].class);

								List<OverallRating> overallRatings = Arrays.asList(ratingArr);
								// Builds a comma-separated id list for one bulk delete, with a
								// comma before every id except the first: places 4, 7 and 9 give
								// "4,7,9".
								String deleteIds = "";
								for (OverallRating overRating : overallRatings) {
									if (deleteIds.length() != 0) {
										deleteIds += ",";
									}
									if (overRating.firstAscent != null) {
										// firstAscent is also stored as a JSON string in
										// firstAscentString before the rows are inserted.
										overRating.firstAscentString = overRating.firstAscent.toJsonString();
									}
									deleteIds += overRating.placeID;
								}

								// Stored rows for every received place are deleted before the new
								// list is inserted. Any exception, including one from Gson, is
								// only printed.
								LovciVrcholu.getDatabaseHelper().deleteOverallRating(deleteIds);
								LovciVrcholu.getDatabaseHelper().insertOverallRatings(overallRatings);

							} catch (Exception e) {
								e.printStackTrace();
							}
							Log.v("OverallRatings", "ende:" + ((System.nanoTime() - start[0]) / 1000 / 1000) + "ms");
						}
					}
					if (listener != null) {
						listener.threadComplete(runnable, threadStatusCode, httpStatusCode, responseMessage, taskName, parentTaskTag);
					}
				}

				@Override
				public void taskMessage(Runnable runnable, String taskName) {

				}
			}, false), activity.getString(R.string.updateRatings));
		} else if (listener != null) {
			listener.threadComplete(null, 0, 200, null, null, null);
		}

	}

	public static void updateUserRatings(Activity activity, final TaskListener listener) {
		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			try {
				List<CheckInPoint> navstivenyVrcholky = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven();
				// Starting from "-1" keeps the string non-empty and lets every id be appended with
				// a leading comma. For example, visited peaks 3 and 5 give "-1,3,5", which is
				// passed as the placeId to ratingsPlaceUpdate.
				String ids = "-1";
				for (CheckInPoint checkInPoint : navstivenyVrcholky) {
					ids += "," + checkInPoint.peakID;
				}
				Log.v("updateUserRatings", "places:" + ids);
				dataUpdater.addNetworkTask(ratingsPlaceUpdate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), ids, listener, false),
						activity.getString(R.string.updateUserOnPeaks));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	public static NetworkTask postRating(Rating rating, TaskListener listener, boolean tryNow) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/rating", headers, rating.toJsonString());

		if (listener != null) {
			networkTask.addTaskListener(listener);
		}
		if (tryNow) {
			networkTask.execute();
		}
		return networkTask;
	}

	public static NetworkTask getRatingsPlaceOverall(String token, Place place, TaskListener listener, boolean tryNow) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// The place id is sent as a placeId header, not in the path or body.
		headers.add(new Pair<String, String>("placeId", place.id + ""));
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/ratingOverall", headers, null);

		if (listener != null) {
			networkTask.addTaskListener(listener);
		}
		if (tryNow) {
			networkTask.execute();
		}
		return networkTask;
	}

	public static NetworkTask getRatingsPlacesOverall(TaskListener listener, boolean tryNow) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/ratingsOverall", headers, null);

		if (listener != null) {
			networkTask.addTaskListener(listener);
		}
		if (tryNow) {
			networkTask.execute();
		}
		return networkTask;
	}

	public static NetworkTask ratingsPlaceUpdate(String token, Place place, TaskListener listener, boolean tryNow) throws JSONException {
		// Converts the place's numeric id to text and delegates to the String overload.
		return ratingsPlaceUpdate(token, place.id + "", listener, tryNow);
	}

	/**
	 * Returns null when the token is null. Otherwise the body is {"itm":[...]} with one id/rev
	 * object per locally stored rating for placeId, e.g. {"itm":[{"id":12,"rev":3}]}. With no
	 * local ratings the array is empty, and placeId also goes out as a header.
	 */
	public static NetworkTask ratingsPlaceUpdate(String token, String placeId, TaskListener listener, boolean tryNow) throws JSONException {
		if (token != null) {
			JSONObject payload = new JSONObject();
			JSONArray items = new JSONArray();
			List<Rating> allPlacesRatings = LovciVrcholu.getDatabaseHelper().getAllPlacesRatings(placeId);

			if (allPlacesRatings != null) {
				for (Rating rating : allPlacesRatings) {
					JSONObject item = new JSONObject();
					item.put("id", rating.getId());
					item.put("rev", rating.getRev());
					items.put(item);
				}
			}
			payload.put("itm", items);

			List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(new Pair<String, String>("placeId", placeId + ""));
			NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/ratingsPlaceUpdate", headers, payload.toString());

			// This sync listener is added before the caller's optional listener.
			networkTask.addTaskListener(new TaskListener() {

				@Override
				public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
					// Each reply element carries an id, a status and optionally an item object.
					// Status 1 deletes the local rating, 2 updates it from the item and 3 inserts
					// it; 0 or any other value changes nothing. A JSONException stops the loop,
					// leaving earlier elements already applied.
					if (httpStatusCode == 200) {
						JSONArray array = null;
						try {
							array = new JSONArray(responseMessage);
							for (int i = 0; i < array.length(); i++) {
								JSONObject ratingJSON = array.getJSONObject(i);
								int id = ratingJSON.getInt("id");
								int status = ratingJSON.getInt("status");
								JSONObject ratingItem = null;
								if (ratingJSON.has("item")) {
									ratingItem = ratingJSON.getJSONObject("item");
								}

								switch (status) {
								case 0:
									break;
								case 1:
									// delete
									delete(id);
									break;

								case 2:
									// update
									update(id, ratingItem);
									break;

								case 3:
									// download/insert
									download(id, ratingItem);
									break;
								default:
									break;
								}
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
		return null;
	}

	public static void download(int id, JSONObject ratingItem) throws JSONException {
		// The inserted Rating is built entirely from the item object.
		Rating rating = Rating.fromJson(ratingItem);
		LovciVrcholu.getDatabaseHelper().insertRating(rating);
	}

	public static void update(int id, JSONObject ratingItem) throws JSONException {
		Rating rating = Rating.fromJson(ratingItem);
		LovciVrcholu.getDatabaseHelper().updateRating(rating);
	}

	public static void delete(int id) {
		// Deletion is the only step that uses the id from the reply element.
		LovciVrcholu.getDatabaseHelper().deleteRating(id);
	}
}
