/*
 * Synchronises the local mountain table with the server. updateMountains checks connectivity and
 * queues the task from updateMountainsDate, which asks /mountainsUpdateDate for changes since one
 * day before the newest stored version date. Its listener reads an array of entries holding id,
 * status and an optional item, and maps status 1 to delete, 2 to update and 3 to insert through
 * the small database wrappers at the bottom. The private updateMountains overload builds the same
 * kind of task for /mountainsUpdate, sending the id and revision of each stored mountain instead
 * of a date.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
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

public class MountainsUpdater {

    /**
     * Queues a download of mountain changes since the last known version date.
     *
     * @param activity activity
     * @param taskListener taskListener
     */
    public static void updateMountains(final Activity activity, TaskListener taskListener) {
        final DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }
        try {
            // The token only decides whether a task is built at all; it is not added to the
            // request parameters.
            NetworkTask task = updateMountainsDate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), taskListener, false);
            dataUpdater.addNetworkTask(task, activity.getString(R.string.updateMountains));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static NetworkTask updateMountains(String token, TaskListener taskListener, boolean execute) throws JSONException {
        if (token == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        // Each stored mountain becomes an {id, rev} object in the itm array, giving a body like
        // {"itm":[{"id":..,"rev":..}]}; with no stored mountains the array is empty.
        JSONArray matters = new JSONArray();
        if (LovciVrcholu.getDatabaseHelper().getAllPohori() != null) {
            for (Mountains itm : LovciVrcholu.getDatabaseHelper().getAllPohori()) {
                JSONObject j = new JSONObject();
                j.put("id", itm.getId());
                j.put("rev", itm.getRev());
                matters.put(j);
            }
        }

        json.put("itm", matters);

        List<Pair> parameters = new ArrayList<>();
        // lng carries the user's language code, the same parameter the date-based request sends.
        parameters.add(new Pair("lng", Tools.getUserLanguageCodeCode()));
     
        NetworkTask task = new NetworkTask(null, RequestMethod.POST, "/mountainsUpdate", parameters, json.toString());
        task.addTaskListener(new TaskListener() {
            @Override
            public void threadComplete(final Runnable go, final int requestId, final int serverReturnCode, final String serverReturnString, final String exceptionMessage, final Object additionalData) {

                // Responses other than 200 are ignored, so a failed request leaves the stored
                // mountains as they were.
                if (serverReturnCode == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(serverReturnString);
                        // Progress is i / length * 100 truncated to int before i advances, so 5
                        // entries report 0%, 20%, 40%, 60% and 80%.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            int id = json.getInt("id");
                            int status = json.getInt("status");
                            JSONObject item = null;
                            // item stays null when the entry has no item key; status 1 does not
                            // read it.
                            if (json.has("item")) {
                                item = json.getJSONObject("item");
                            }
                            // Status values other than 1, 2 and 3 fall through the switch and
                            // change nothing.
                            switch (status) {
                                case 1:
                                    delete(id);
                                    break;
                                case 2:
                                    update(id, item);
                                    break;
                                case 3:
                                    download(id, item);
                                    break;
                            }
                            ((NetworkTask) go).notifyTaskMessage((int) ((float) i / jsonArray.length() * 100.0f) + "%");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void taskMessage(Runnable runnable, String message) {

            }
        });
        // Here the caller's listener is registered after the sync listener, the reverse of the
        // order in MessagesUpdater.getAllMessages.
        if (taskListener != null) {
            task.addTaskListener(taskListener);
        }
        if (execute) {
            task.execute();
        }
        return task;
    }

    private static NetworkTask updateMountainsDate(String token, TaskListener taskListener, boolean execute) throws JSONException {
        if (token == null) {
            return null;
        }
        // The body is an empty JSON object, serialised as {}; all request data travels in the
        // parameters.
        JSONObject json = new JSONObject();

        long date = LovciVrcholu.getDatabaseHelper().getMountainsMaxVersionDate();
        // One day is 1000*60*60*24 = 86,400,000 ms, so a newest stored version date of 200,000,000
        // is sent as 113,600,000, asking again for changes from the preceding day.
        date -= 1000 * 60 * 60 * 24;//1 Day

        List<Pair> parameters = new ArrayList<>();
        parameters.add(new Pair("lng", Tools.getUserLanguageCodeCode()));     
        // versionDate goes out as the decimal string of the millisecond value.
        parameters.add(new Pair("versionDate", date + ""));

        NetworkTask task = new NetworkTask(null, RequestMethod.POST, "/mountainsUpdateDate", parameters, json.toString());
        task.addTaskListener(new TaskListener() {
            @Override
            public void threadComplete(final Runnable go, final int requestId, final int serverReturnCode, final String serverReturnString, final String exceptionMessage, final Object additionalData) {

                if (serverReturnCode == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(serverReturnString);

                        List<Mountains> mountains = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            int id = json.getInt("id");
                            int status = json.getInt("status");
                            JSONObject item = null;
                            if (json.has("item")) {
                                item = json.getJSONObject("item");
                            }
                            switch (status) {
                                case 1:
                                    delete(id);
                                    break;
                                case 2:
                                    update(id, item);
                                    break;
                                case 3:
                                    // A status-3 item is inserted on its own by download and also
                                    // collected into mountains. Once the list exceeds 100, that is
                                    // at its 101st entry, it is passed to downloadAll and cleared.
                                    download(id, item);
                                    mountains.add(Mountains.fromJson(item));
                                    if (mountains.size() > 100) {
                                        downloadAll(mountains);
                                        mountains.clear();
                                    }
                                    break;
                            }
                            ((NetworkTask) go).notifyTaskMessage((int) ((float) i / jsonArray.length() * 100.0f) + "%");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void taskMessage(Runnable runnable, String message) {

            }
        });
        if (taskListener != null) {
            task.addTaskListener(taskListener);
        }
        if (execute) {
            task.execute();
        }
        return task;
    }

    /**
     * Inserts the whole list with one insertMountains call; public, unlike the single-item helpers
     * below.
     */
    public static void downloadAll(List<Mountains> mountains) throws JSONException {
        LovciVrcholu.getDatabaseHelper().insertMountains(mountains);
    }

    /**
     * Parses item into a Mountains and inserts it; the stored row is taken from the parsed object.
     */
    private static void download(int id, JSONObject item) throws JSONException {
        LovciVrcholu.getDatabaseHelper().insertMountains(Mountains.fromJson(item));
    }

    /**
     * Parses item into a Mountains and updates the stored row from it.
     */
    private static void update(int id, JSONObject item) throws JSONException {
        LovciVrcholu.getDatabaseHelper().updateMountains(Mountains.fromJson(item));
    }

    /**
     * Removes the stored mountain with this id, the only helper that needs no item.
     */
    private static void delete(int id) {
        LovciVrcholu.getDatabaseHelper().deleteMountains(id);
    }


}
