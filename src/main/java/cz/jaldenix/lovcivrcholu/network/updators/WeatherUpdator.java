/*
 * Fetches weather for a map point, as a simple or a complete forecast, and weather alerts for a
 * country and language. Each result is served from a key-value cache in the app database while its
 * stored timestamp is fresh enough; otherwise a GET request is queued through the application's
 * DataUpdater. Each cached result is stored under two keys: one ending in _time holds epoch
 * milliseconds, and one ending in _data holds the raw JSON reply. Results reach the caller through
 * the TaskListener, with the parsed object as the last argument. Each public call that does not
 * return from the cache ends with clearCache, which deletes expired pairs of every kind.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherAlert;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherComplete;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherSimple;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * API calls for getting weather.
 */
@SuppressWarnings("ALL")
public class WeatherUpdator {

    private static final String TAG = "WeatherUpdator";

    /**
     * Gets actual weather from server (if newer 30 minutes weather is found in cache then from cache).
     *
     * @param activity     from which to start rewquest.
     * @param geoPoint     top of the hill.
     * @param taskListener listener.
     */
    public static void getActualWeather(final Activity activity, final GeoPoint geoPoint, final TaskListener taskListener) {
        try {
            // The key pair is built from the point's string form, so the cache is hit only for a
            // point whose toString matches exactly. The simple_ prefix keeps these rows apart from
            // the complete_ rows for the same point, and the _time and _data keys differ only in
            // suffix, which clearCache relies on.
            String time_key = "simple_" + geoPoint.toString() + "_time";
            String data_key = "simple_" + geoPoint.toString() + "_data";
            CommonSettings timeSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(time_key);
            if (timeSettings != null) {
                // The age test is inclusive: 1000 * 60 * 30 is 1,800,000 ms, so a value stored at
                // T is still served at T + 1,800,000 ms and refetched one millisecond later. The
                // product fits in an int. Long.parseLong expects the plain epoch-millisecond
                // string written by the success handler below.
                if (new Date().getTime() - Long.parseLong(timeSettings.VALUE) <= 1000 * 60 * 30) {
                    CommonSettings dataSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(data_key);
                    // A fresh timestamp without a matching data row falls through to the network
                    // path.
                    if (dataSettings != null) {
                        WeatherSimple weatherSimple = WeatherSimple.fromJson(new JSONObject(dataSettings.VALUE));
                        // Cache hits report status 200 and pass both the stored JSON text and the
                        // parsed object, the same shape a network success delivers, then return
                        // before any request or cleanup.
                        taskListener.threadComplete(null, 0, 200, dataSettings.VALUE, null, weatherSimple);
                        return;
                    }
                }
            }
        } catch (JSONException je) {
            // Unparseable cached JSON is reported as status 500, and since there is no return
            // here, execution continues to the network request below.
            je.printStackTrace();
            taskListener.threadComplete(null, 0, 500, null, null, null);
        }

        // Without a connection nothing is requested; the user sees a not-connected toast and the
        // listener gets no callback from this path.
        if (Tools.isNetworkOK(activity)) {
            DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            // Coordinates are sent as decimal strings built by concatenating the doubles onto an
            // empty string.
            params.add(new Pair<String, String>("lat", "" + geoPoint.getLatitude()));
            params.add(new Pair<String, String>("lon", "" + geoPoint.getLongitude()));
            NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/getWeatherSimple", params, null);
            // Only status 200 is handled in this callback; other statuses produce no call to the
            // caller's listener.
            networkTask.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int status, String returnString, String errorMessage, Object data) {
                    if (status == 200) {
                        try {
                            WeatherSimple weatherSimple = WeatherSimple.fromJson(new JSONObject(returnString));
                            // The caller gets the reply first. The timestamp and data rows are
                            // written afterwards and only when parsing succeeded, so a reply that
                            // fails to parse is never cached.
                            taskListener.threadComplete(null, 0, 200, returnString, null, weatherSimple);
                            String time_key = "simple_" + geoPoint.toString() + "_time";
                            String data_key = "simple_" + geoPoint.toString() + "_data";
                            // The time is taken when the reply arrives, not when the request was
                            // queued, so the 30-minute window starts from arrival.
                            LovciVrcholu.getDatabaseHelper().updateCommonSettings(time_key, "" + new Date().getTime());
                            LovciVrcholu.getDatabaseHelper().updateCommonSettings(data_key, returnString);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {
                }
            });
            dataUpdater.addNetworkTask(networkTask, null);
        } else {
            NotConnectedToast.showNotConnected(activity);
        }

        // Cleanup runs right after the request has been queued or the toast shown, so it sweeps
        // expired entries from earlier calls while this call's reply is still pending.
        clearCache();
    }

    /**
     * Gets complete list of weather from server (if newer 30 minutes weather is found in cache then from cache).
     *
     * @param activity     from which to start rewquest.
     * @param geoPoint     top of the hill.
     * @param taskListener listener.
     */
    public static void getCompleteWeather(final Activity activity, final GeoPoint geoPoint, final TaskListener taskListener) {
        // Mirrors getActualWeather with the complete_ key prefix, the /getWeatherComplete endpoint
        // and WeatherComplete parsing. The 30-minute window, the 500 status on bad cached JSON and
        // the 200-only reply handling are the same.
        try {
            String time_key = "complete_" + geoPoint.toString() + "_time";
            String data_key = "complete_" + geoPoint.toString() + "_data";
            CommonSettings timeSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(time_key);
            if (timeSettings != null) {
                if (new Date().getTime() - Long.parseLong(timeSettings.VALUE) <= 1000 * 60 * 30) {
                    CommonSettings dataSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(data_key);
                    if (dataSettings != null) {
                        WeatherComplete weatherComplete = WeatherComplete.fromJson(new JSONObject(dataSettings.VALUE));
                        taskListener.threadComplete(null, 0, 200, dataSettings.VALUE, null, weatherComplete);
                        return;
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            taskListener.threadComplete(null, 0, 500, null, null, null);
        }

        if (Tools.isNetworkOK(activity)) {
            DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("lat", "" + geoPoint.getLatitude()));
            params.add(new Pair<String, String>("lon", "" + geoPoint.getLongitude()));
            NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/getWeatherComplete", params, null);
            networkTask.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int status, String returnString, String errorMessage, Object data) {
                    if (status == 200) {
                        try {
                            WeatherComplete weatherComplete = WeatherComplete.fromJson(new JSONObject(returnString));
                            taskListener.threadComplete(null, 0, 200, returnString, null, weatherComplete);
                            String time_key = "complete_" + geoPoint.toString() + "_time";
                            String data_key = "complete_" + geoPoint.toString() + "_data";
                            LovciVrcholu.getDatabaseHelper().updateCommonSettings(time_key, "" + new Date().getTime());
                            LovciVrcholu.getDatabaseHelper().updateCommonSettings(data_key, returnString);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {
                }
            });
            dataUpdater.addNetworkTask(networkTask, null);
        } else {
            NotConnectedToast.showNotConnected(activity);
        }

        clearCache();
    }

    /**
     * Gets weather alerts (if newer 8 hours info is found in cache then from cache).
     *
     * @param activity     from which to start rewquest.
     * @param country      country
     * @param lng          language
     * @param taskListener listener.
     */
    public static void getWeatherAlerts(final Activity activity, Country country, final String lng, final TaskListener taskListener) {
        // Alert keys combine the country id and language; for example, id 3 and language en give
        // alerts_3_en_time and alerts_3_en_data. The keys are final so the anonymous listener
        // below can reuse them for caching.
        final String time_key = "alerts_" + country.id + "_" + lng + "_time";
        final String data_key = "alerts_" + country.id + "_" + lng + "_data";
        try {
            CommonSettings timeSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(time_key);
            if (timeSettings != null) {
                // Alerts stay fresh for 1000 * 60 * 60 * 8 = 28,800,000 ms (eight hours), still
                // within int range.
                if (new Date().getTime() - Long.parseLong(timeSettings.VALUE) <= 1000 * 60 * 60 * 8) {
                    CommonSettings dataSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings(data_key);
                    if (dataSettings != null) {
                        WeatherAlert info = WeatherAlert.fromJson(new JSONObject(dataSettings.VALUE));
                        taskListener.threadComplete(null, 0, 200, dataSettings.VALUE, null, info);
                        return;
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            taskListener.threadComplete(null, 0, 500, null, null, null);
        }

        if (Tools.isNetworkOK(activity)) {
            DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            // This request sends the language as lng and the country id as countryID instead of
            // the coordinates used by the forecast calls.
            params.add(new Pair<String, String>("lng", lng));
            params.add(new Pair<String, String>("countryID", "" + country.id));
            NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/getWeatherAlerts", params, null);
            networkTask.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int status, String returnString, String errorMessage, Object data) {
                    if (status == 200) {
                        try {
                            WeatherAlert info = WeatherAlert.fromJson(new JSONObject(returnString));
                            taskListener.threadComplete(null, 0, 200, returnString, null, info);
                            LovciVrcholu.getDatabaseHelper().updateCommonSettings(time_key, "" + new Date().getTime());
                            LovciVrcholu.getDatabaseHelper().updateCommonSettings(data_key, returnString);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    } else {
                        // Unlike the forecast calls, a non-200 reply is passed on with its status
                        // and raw text and a null data object, so the caller can react to server
                        // errors.
                        taskListener.threadComplete(null, 0, status, returnString, null, null);
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {
                }
            });
            dataUpdater.addNetworkTaskAsync(networkTask, null);
        } else {
            NotConnectedToast.showNotConnected(activity);
        }

        clearCache();
    }

    /**
     * Clears cache for weather.
     */
    private static void clearCache() {
        // Timestamp rows are found by SQL LIKE patterns, where % matches any run of characters, so
        // every cached point and every country-language pair is swept in one pass per kind.
        List<CommonSettings> completeWeatherTimes = LovciVrcholu.getDatabaseHelper().getAllCommonSettingsLike("complete_%_time");
        List<CommonSettings> simpleWeatherTimes = LovciVrcholu.getDatabaseHelper().getAllCommonSettingsLike("simple_%_time");
        List<CommonSettings> alertsTimes = LovciVrcholu.getDatabaseHelper().getAllCommonSettingsLike("alerts_%_time");

        if(completeWeatherTimes != null) {
            for (CommonSettings time : completeWeatherTimes) {
                if (time != null) {
                    // Deletion uses the same window as the read path but a strict comparison. An
                    // entry exactly 1,800,000 ms old is still served and kept, and any older one
                    // is removed.
                    if (new Date().getTime() - Long.parseLong(time.VALUE) > 1000 * 60 * 30) {
                        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(time.KEY);
                        // The paired data row is found by swapping _time for _data in the key, so
                        // both rows of an entry are removed together.
                        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(time.KEY.replace("_time", "_data"));
                    }
                }
            }
        }
        if(simpleWeatherTimes != null) {
            for (CommonSettings time : simpleWeatherTimes) {
                if (time != null) {
                    if (new Date().getTime() - Long.parseLong(time.VALUE) > 1000 * 60 * 30) {
                        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(time.KEY);
                        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(time.KEY.replace("_time", "_data"));
                    }
                }
            }
        }
        if(alertsTimes != null) {
            for (CommonSettings time : alertsTimes) {
                if (time != null) {
                    // Alert entries use the eight-hour window of 28,800,000 ms, matching
                    // getWeatherAlerts.
                    if (new Date().getTime() - Long.parseLong(time.VALUE) > 1000 * 60 * 60 * 8) {
                        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(time.KEY);
                        LovciVrcholu.getDatabaseHelper().deleteCommonSettings(time.KEY.replace("_time", "_data"));
                    }
                }
            }
        }
    }
}
