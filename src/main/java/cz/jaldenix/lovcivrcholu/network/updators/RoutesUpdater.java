/*
 * Sends and syncs hiking routes: it posts a user's route, requests directions between two points,
 * fetches one route's detail and syncs a country's stored route list. After checking the network,
 * each public method queues a NetworkTask from a private builder on the application's DataUpdater,
 * with tryNow false. The static activity field is shared state. Every public method stores its
 * activity there, except a getDirections call with a null activity, and the response listeners
 * later pass that field to Route.fromJson. The route list sync uses the same id, revision and
 * status exchange as the rating sync.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.Gson;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Library;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Direction;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.Route;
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
import org.osmdroid.util.GeoPoint;

public class RoutesUpdater {

	/**
	 * Written by the public entry points and read when a route detail or route list reply is
	 * parsed. Parsing therefore uses the activity from the most recent call, which may belong to a
	 * later request than the one being answered.
	 */
	private static Activity activity = null;

	public static void sendUserRoute(Activity activity, final TaskListener listener, Route route) {
		RoutesUpdater.activity = activity;

		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(postUserRoute(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), listener, false, route),
					activity.getString(R.string.dataSending));
		} else {
			// When the network check fails but the device is online and the speed check also
			// fails, a slow-network toast is shown instead of the not-connected one.
			if (!Tools.isNetworkSpeedOk(activity) && Library.isOnline(activity)) {
				Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
			} else {
				NotConnectedToast.showNotConnected(activity);

			}
		}
	}

	private static NetworkTask postUserRoute(String token, final TaskListener listener, boolean tryNow, Route route) {
		// Returns null when the token is null; otherwise the body is the route's JSON from
		// getRouteJson, with no headers.
		if (token != null) {
			List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/routePost", headers, route.getRouteJson());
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

	public static void getDirections(Activity activity, final TaskListener listener, GeoPoint start, GeoPoint end, boolean onlySafeRoads, String type) {
		// A null activity returns silently before the shared activity field is touched, and the
		// listener is never called.
		if (activity == null) {
			return;
		}

		RoutesUpdater.activity = activity;

		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(getDirections(start, end, listener, false, onlySafeRoads, type), activity.getString(R.string.updateRoutes));
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	private static NetworkTask getDirections(GeoPoint start, GeoPoint end, final TaskListener listener, boolean tryNow, boolean onlySafeRoads,
			String type) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// Coordinates are written longitude first: a start at latitude 50.08, longitude 14.42
		// becomes "14.42,50.08".
		headers.add(new Pair<String, String>("start", start.getLongitude() + "," + start.getLatitude()));
		headers.add(new Pair<String, String>("end", end.getLongitude() + "," + end.getLatitude()));
		// The getHeight header carries the onlySafeRoads flag as "true" or "false"; the type
		// header is added only when type is not null.
		headers.add(new Pair<String, String>("getHeight", onlySafeRoads + ""));
		if (type != null) {
			headers.add(new Pair<String, String>("type", type + ""));
		}
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/getMapHikingDirections", headers, null);
		// Only this wrapper is registered; the caller's listener is never added to the task
		// itself.
		networkTask.addTaskListener(new TaskListener() {

			@Override
			public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
				Direction pathwayList = null;
				// A non-200 status or a Gson failure leaves the Direction null, and the listener
				// is still called.
				if (httpStatusCode == 200) {
					try {
						Gson gson = new Gson();
						pathwayList = gson.fromJson(responseMessage, Direction.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (listener != null) {
					// The parsed Direction reaches the caller through the parentTaskTag argument.
					// This is the caller's only call, so callers can count completed requests.
					listener.threadComplete(runnable, threadStatusCode, httpStatusCode, responseMessage, taskName, pathwayList);
				}
			}

			@Override
			public void taskMessage(Runnable runnable, String taskName) {
			}
		});

		if (tryNow) {
			networkTask.execute();
		}
		return networkTask;
	}

	public static void getRouteDetail(Activity activity, final TaskListener listener, Route route) {
		RoutesUpdater.activity = activity;

		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			dataUpdater.addNetworkTask(getRouteDetail(route, listener, false), activity.getString(R.string.updateRoutes));
		} else {
			NotConnectedToast.showNotConnected(activity);
		}
	}

	private static NetworkTask getRouteDetail(Route route, final TaskListener listener, boolean tryNow) {
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// The route is identified only by its id, sent in a routeID header.
		headers.add(new Pair<String, String>("routeID", route.id + ""));
		NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/routeDetail", headers, null);
		networkTask.addTaskListener(new TaskListener() {

			@Override
			public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
				if (httpStatusCode == 200) {
					try {
						// On 200 the reply is parsed with the shared activity field and the stored
						// route is updated. This listener is registered ahead of the caller's,
						// which is added afterwards.
						Route route = Route.fromJson(activity, new JSONObject(responseMessage));
						LovciVrcholu.getDatabaseHelper().updateRoute(route);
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

	public static void updateRoutesList(Country country, Activity activity, final TaskListener listener) {
		RoutesUpdater.activity = activity;

		DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

		boolean networkOK = Tools.isNetworkOK(activity);

		if (networkOK) {
			try {
				dataUpdater.addNetworkTask(updateRoutesList(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), country, listener, false),
						activity.getString(R.string.updateRoutes));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Offline, the listener is called with httpStatusCode 666 and a null runnable,
			// response, name and tag before the not-connected toast appears. No other entry point
			// of this class calls its listener when offline.
			listener.threadComplete(null, 0, 666, null, null, null);
			NotConnectedToast.showNotConnected(activity);
		}
	}

	private static NetworkTask updateRoutesList(String token, Country country, final TaskListener listener, boolean tryNow) throws JSONException {
		return updateRoutesList(token, country.id + "", listener, tryNow);
	}

	/**
	 * Returns null for a null token. Otherwise it posts {"itm":[...]} with the id and rev of every
	 * stored route of countryID, e.g. {"itm":[{"id":8,"rev":2}]}, plus a countryID header. An
	 * empty local list sends an empty array.
	 */
	private static NetworkTask updateRoutesList(String token, String countryID, final TaskListener listener, boolean tryNow) throws JSONException {
		if (token != null) {
			JSONObject payload = new JSONObject();
			JSONArray items = new JSONArray();
			List<Route> allRoutes = LovciVrcholu.getDatabaseHelper().getAllRoutes(countryID);

			if (allRoutes != null) {
				for (Route route : allRoutes) {
					JSONObject item = new JSONObject();
					item.put("id", route.getId());
					item.put("rev", route.getRev());
					items.put(item);
				}
			}
			payload.put("itm", items);

			List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
			headers.add(new Pair<String, String>("countryID", countryID + ""));
			NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/routesListUpdate", headers, payload.toString());

			networkTask.addTaskListener(new TaskListener() {

				@Override
				public void threadComplete(Runnable runnable, int threadStatusCode, int httpStatusCode, String responseMessage, String taskName, Object parentTaskTag) {
					// Each reply element holds an id, a status and an optional item. Status 1
					// deletes the route, 2 updates it from the item and 3 inserts it; any other
					// value is ignored. A JSONException stops the loop after the elements already
					// applied.
					if (httpStatusCode == 200) {
						JSONArray array = null;
						try {
							array = new JSONArray(responseMessage);
							for (int i = 0; i < array.length(); i++) {
								JSONObject routeJSON = array.getJSONObject(i);
								int id = routeJSON.getInt("id");
								int status = routeJSON.getInt("status");
								JSONObject routeItem = null;
								if (routeJSON.has("item")) {
									routeItem = routeJSON.getJSONObject("item");
								}

								switch (status) {
								case 0:
									break;
								case 1:
									// delete
									RoutesUpdater.delete(id);
									break;

								case 2:
									// update
									RoutesUpdater.update(id, routeItem);
									break;

								case 3:
									// download/insert
									RoutesUpdater.download(id, routeItem);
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

	public static void download(int id, JSONObject routeItem) throws JSONException {
		// Parsing uses the activity stored by the latest entry call, and the route is built from
		// the item object alone.
		Route route = Route.fromJson(activity, routeItem);
		LovciVrcholu.getDatabaseHelper().insertRoute(route);
	}

	public static void update(int id, JSONObject routeItem) throws JSONException {
		Route route = Route.fromJson(activity, routeItem);
		LovciVrcholu.getDatabaseHelper().updateRoute(route);
	}

	/**
	 * Only deletion uses the id from the reply element; update and download take everything from
	 * the item.
	 */
	public static void delete(int id) {
		LovciVrcholu.getDatabaseHelper().deleteRoute(id);
	}
}
