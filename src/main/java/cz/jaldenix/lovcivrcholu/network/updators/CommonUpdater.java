/*
 * Requests statistics, table versions and points of interest found by name from the server, as
 * NetworkTask objects. getStats(Activity, ...) and findPoisByName are the entry points for
 * activities. Each queues a task on the application's DataUpdater with execute false and wraps the
 * caller's listener in one that processes the response first and then passes it on.
 * getTableVersions, the public getStats builder and getFindPoisByNameNT only assemble the
 * request's name/value pairs and endpoint, attach the given listener and optionally run the task.
 * When offline, both entry points call the listener with status 200 and null data and show no
 * toast.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapPOI;
import cz.jaldenix.lovcivrcholu.model.dataclasses.stats.Stat;
import cz.jaldenix.lovcivrcholu.model.dataclasses.stats.StatType;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for updating core data from server
 *
 */
public class CommonUpdater {

    /**
     * On status 200 this replaces the stored stats and stat types with the server's. It then
     * forwards the raw completion to the caller's listener whatever the status.
     */
    public static void getStats(Activity activity, final TaskListener listener) {
        DataUpdater dm = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            dm.addNetworkTask(getStats(new TaskListener() {

                @Override
                public void threadComplete(Runnable r, int what, int status, String msg, String filename, Object data) {
                    if (status == 200) {
                        try {
                            // Old stats and types are deleted only once the response and every
                            // type's key have been found; otherwise the stored tables are kept.
                            JSONObject statsJsonObject = new JSONObject(msg);
                            JSONArray statTypeData = statsJsonObject.getJSONArray("types");
                            for (int i = 0; i < statTypeData.length(); i++)
                                statsJsonObject.getJSONArray(StatType.fromJson(statTypeData.getJSONObject(i)).code);
                            LovciVrcholu.getDatabaseHelper().deleteStat();
                            LovciVrcholu.getDatabaseHelper().deleteStatTypes();
                            for (int i = 0; i < statTypeData.length(); i++) {
                                StatType statType = StatType.fromJson(statTypeData.getJSONObject(i));
                                // Type ids are reassigned to their position in the types array:
                                // the first type gets 0, the second 1, and so on.
                                statType.id = i;
                                LovciVrcholu.getDatabaseHelper().insertStatType(statType);

                                // Each type's stats sit in the response under a key equal to that
                                // type's code.
                                JSONArray statData = statsJsonObject.getJSONArray(statType.code);
                                for (int j = 0; j < statData.length(); j++) {
                                    Stat stat = Stat.fromJson(statData.getJSONObject(j));
                                    Stat existingStat = LovciVrcholu.getDatabaseHelper().getStat(stat.id);
                                    // The table was emptied above, so a stat already found with
                                    // this id came from earlier in this same response. In that
                                    // case the new stat gets a random id from 0 to 998 before
                                    // insertion.
                                    if (existingStat != null)
                                        stat.id = new Random().nextInt(999);
                                    LovciVrcholu.getDatabaseHelper().insertStat(stat);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.threadComplete(r, what, status, msg, filename, data);
                }

                @Override
                public void taskMessage(Runnable r, String msg) {
                }
            }, false, activity), activity.getString(R.string.updateStats));
        } else {
            // When offline, no request is made and the caller gets status 200 with a null message.
            listener.threadComplete(null, 0, 200, null, null, null);
        }
    }

    /**
     * Builds a GET to /tableVersions with no pairs and no internal listener, so the caller's
     * listener receives the unprocessed response.
     */
    public static NetworkTask getTableVersions(TaskListener listener, boolean execute) {
        ArrayList<Pair> headerList = new ArrayList<>();
        NetworkTask tableVersions = new NetworkTask(null, RequestMethod.GET, "/tableVersions", headerList, null);
        if (listener != null)
            tableVersions.addTaskListener(listener);
        if (execute)
            tableVersions.execute();
        return tableVersions;
    }

    public static NetworkTask getStats(TaskListener listener, boolean execute, Context context) {
        ArrayList<Pair> headerList = new ArrayList<>();
        // The app's version code is sent as a string alongside the language code.
        headerList.add(new Pair<>("appVersion", Tools.getVersionCode(context) + ""));
        headerList.add(new Pair<>("lng", Tools.getUserLanguageCodeCode()));
        NetworkTask countriesSync = new NetworkTask(null, RequestMethod.GET, "/stats", headerList, null);
        if (listener != null)
            countriesSync.addTaskListener(listener);
        if (execute)
            countriesSync.execute();
        return countriesSync;
    }

    /**
     * Looks up points of interest by title. On status 200 the body is parsed into MapPOI objects,
     * which reach the listener as its data argument, while msg still holds the raw JSON.
     */
    public static void findPoisByName(Activity activity, final String title, final boolean onlyExactMatch, final boolean allCountries, final TaskListener listener) {
        DataUpdater dm = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            dm.addNetworkTask(getFindPoisByNameNT(title, onlyExactMatch, allCountries, new TaskListener() {

                @Override
                public void threadComplete(Runnable r, int what, int status, String msg, String filename, Object data) {
                    if (status == 200) {
                        try {
                            Log.v("findPoisByName", msg);
                            ArrayList<MapPOI> mapPOIs = new ArrayList<>();
                            JSONArray jsonMapPOIs = new JSONArray(msg);
                            for (int i = 0; i < jsonMapPOIs.length(); i++) {
                                mapPOIs.add(MapPOI.fromJson(jsonMapPOIs.getJSONObject(i)));
                            }
                            // If a JSONException occurs while parsing, the exception is printed
                            // and the caller's listener is not called.
                            if (listener != null)
                                listener.threadComplete(r, what, status, msg, filename, mapPOIs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Completions with a status other than 200 are forwarded with their
                        // original data unchanged.
                        listener.threadComplete(r, what, status, msg, filename, data);
                    }
                }

                @Override
                public void taskMessage(Runnable r, String msg) {
                }
            }, false, activity), activity.getString(R.string.updateStats));
        } else {
            // When offline, no request is made and the caller gets status 200 with a null message
            // and null data.
            listener.threadComplete(null, 0, 200, null, null, null);
        }
    }

    /**
     * Builds the GET to /mapPOIs. The exactMatch pair is sent as the text "true" or "false".
     */
    private static NetworkTask getFindPoisByNameNT(String title, boolean onlyExactMatch, boolean allCountries, TaskListener listener, boolean execute, Context context) {
        ArrayList<Pair> headerList = new ArrayList<>();
        headerList.add(new Pair<>("title", title));
        headerList.add(new Pair<>("exactMatch", onlyExactMatch + ""));
        headerList.add(new Pair<>("lng", Tools.getUserLanguageCodeCode()));
        // The countryID pair is sent only when the search is limited to one country.
        if (!allCountries) {
            CommonSettings countrySetting = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
            // If the "tv_countries" setting exists and holds something other than the localized
            // "all" string, its long value is sent. A missing setting, or one that equals "all",
            // sends "-1".
            if (countrySetting != null && countrySetting.VALUE.compareTo(context.getString(R.string.all)) != 0)
                headerList.add(new Pair<String, String>("countryID", countrySetting.getLongValue() + ""));
            else
                headerList.add(new Pair<String, String>("countryID", "-1"));
        }

        NetworkTask getPois = new NetworkTask(null, RequestMethod.GET, "/mapPOIs", headerList, null);
        if (listener != null)
            getPois.addTaskListener(listener);
        if (execute)
            getPois.execute();
        return getPois;
    }

}
