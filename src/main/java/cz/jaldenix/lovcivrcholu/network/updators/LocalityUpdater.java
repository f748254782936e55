/*
 * Keeps the local locality table in step with the server. Each request is a POST, and the reply
 * lists items with an id, a status and, where needed, an "item" object; status 1 deletes, 2
 * updates and 3 inserts through the small helpers at the end. Two request forms exist: one sends
 * every local id and revision, the other sends only a version date. After each item the callback
 * sends a percentage through the task's message channel. The Activity entry point checks
 * connectivity and queues the date-based form on the shared DataUpdater.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Locality;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalityUpdater {

    /**
     * Reads the logged-in user's token from the database and queues the date-based sync under the
     * update-localities label; a JSONException is only logged and nothing is queued, and offline
     * only the toast is shown.
     */
    public static void updateLocalities(Activity activity, final TaskListener listener) {

        DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools
                .isNetworkOK(activity)) {
            try {
                NetworkTask task = LocalityUpdater.updateLocalitiesDate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), listener, false);
                dataUpdater.addNetworkTask(task, activity.getString(R.string.updateLocalities));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Full sync: sends the id and rev of every stored locality under "itm", plus the user's
     * language code as "lng"; a null token returns null without building a request.
     */
    public static NetworkTask updateLocalities(String token, final TaskListener listener, boolean execute)
            throws JSONException {
        if (token != null) {
            JSONObject data = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // A null result from getAllLocalities leaves "itm" as an empty array.
            if (LovciVrcholu.getDatabaseHelper().getAllLocalities() != null) {
                for (Locality locality : LovciVrcholu.getDatabaseHelper()
                        .getAllLocalities()) {
                    JSONObject js = new JSONObject();
                    js.put("id", locality.getId());
                    js.put("rev", locality.getRev());
                    jsonArray.put(js);
                }
            }
            data.put("itm", jsonArray);
            ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
            postData.add(new Pair<String, String>("lng", Tools
                    .getUserLanguageCodeCode()));
            NetworkTask task = new NetworkTask(null, RequestMethod.POST, "/localitiesUpdate", postData,
                    data.toString());
            task.addTaskListener(new TaskListener() {

                @Override
                public void threadComplete(Runnable runnable, int what, int arg1, String arg2, String arg3,
                                           Object nicely) {
                    if (arg1 == 200) {
                        try {
                            JSONArray jsonArray = new JSONArray(arg2);
                            // After each item, progress is sent as i / length * 100 truncated to
                            // int: with 8 items, i=3 gives 37.5 and "37%", and the last item gives
                            // "87%", so "100%" is never sent. The runnable is cast to NetworkTask
                            // for this.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int id = jsonObject.getInt("id");
                                int status = jsonObject.getInt("status");

                                JSONObject item = null;
                                if (jsonObject.has("item")) {
                                    item = jsonObject.getJSONObject("item");
                                }
                                switch (status) {
                                    case 1: // delete
                                        LocalityUpdater.delete(id);
                                        break;
                                    case 2: // update
                                        LocalityUpdater.update(id, item);
                                        break;
                                    case 3: // download
                                        LocalityUpdater.download(id, item);
                                        break;
                                }

                                ((NetworkTask) runnable).notifyTaskMessage(
                                        (int) ((float) i / jsonArray.length() * 100F) + "%");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String string) {
                }
            });
            if (listener != null) {
                task.addTaskListener(listener);
            }
            if (execute) {
                task.execute();
            }
            return task;
        }
        return null;

    }

    /**
     * Incremental sync: instead of listing local rows, it sends "versionDate" and "lng", and the
     * body is an empty JSON object, "{}". The reply is handled exactly as in the full sync.
     */
    public static NetworkTask updateLocalitiesDate(String token, final TaskListener listener, boolean execute)
            throws JSONException {
        if (token != null) {
            JSONObject data = new JSONObject();
            // One day in milliseconds is subtracted so the request overlaps the newest stored
            // version: a maximum of 1,000,000,000 sends 913,600,000. Items in that window come
            // back and go through the same status handling again.
            long date = LovciVrcholu.getDatabaseHelper().getLocalityMaxVersionDate() - 86400000L;// subtract 1 day
            ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
            postData.add(new Pair<String, String>("lng", Tools
                    .getUserLanguageCodeCode()));
            postData.add(new Pair<String, String>("versionDate", "" + date));
            NetworkTask task = new NetworkTask(null, RequestMethod.POST, "/localitiesUpdateDate", postData,
                    data.toString());
            task.addTaskListener(new TaskListener() {

                @Override
                public void threadComplete(Runnable runnable, int what, int arg1, String arg2, String arg3,
                                           Object nicely) {
                    // Same per-item status dispatch and progress reporting as updateLocalities; a
                    // JSON error stops the loop, but items already handled stay applied.
                    if (arg1 == 200) {
                        try {
                            JSONArray jsonArray = new JSONArray(arg2);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int id = jsonObject.getInt("id");
                                int status = jsonObject.getInt("status");

                                JSONObject item = null;
                                if (jsonObject.has("item")) {
                                    item = jsonObject.getJSONObject("item");
                                }
                                switch (status) {
                                    case 1: // delete
                                        LocalityUpdater.delete(id);
                                        break;
                                    case 2: // update
                                        LocalityUpdater.update(id, item);
                                        break;
                                    case 3: // download
                                        LocalityUpdater.download(id, item);
                                        break;
                                }

                                ((NetworkTask) runnable).notifyTaskMessage(
                                        (int) ((float) i / jsonArray.length() * 100F) + "%");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String string) {
                }
            });
            if (listener != null) {
                task.addTaskListener(listener);
            }
            if (execute) {
                task.execute();
            }
            return task;
        }
        return null;

    }

    /**
     * Inserts the server's item as parsed by Locality.fromJson; unlike the image helpers, no
     * "sended" flag is added.
     */
    public static void download(int id, JSONObject jsonObject) throws JSONException {
        LovciVrcholu.getDatabaseHelper().insertLocality(Locality.fromJson(jsonObject));
    }

    /**
     * Overwrites the stored locality with the server's item; id is not used, so the row is chosen
     * from the parsed object.
     */
    public static void update(int id, JSONObject jsonObject) throws JSONException {
        LovciVrcholu.getDatabaseHelper().updateLocality(Locality.fromJson(jsonObject));
    }

    /**
     * Deletes the local locality with the id the server marked as removed.
     */
    public static void delete(int id) {
        LovciVrcholu.getDatabaseHelper().deleteLocality(id);
    }

}
