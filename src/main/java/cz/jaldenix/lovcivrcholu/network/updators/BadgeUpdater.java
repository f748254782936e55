/*
 * Fetches the logged-in user's badge list and single badge certificates from the server through
 * NetworkTask objects queued on the application's DataUpdater. Each public method checks
 * connectivity, then builds a task through its private counterpart with execute set to false, so
 * the DataUpdater decides when the task runs. A listener created inside the builder stores the
 * response, as badge rows in the database or as a certificate file on disk. The caller's listener
 * is attached to the same task. When offline, the caller's listener gets an immediate completion
 * with status 666 and null data, and a not-connected toast is shown.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Base64;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for updating badge data from server
 *
 */
public class BadgeUpdater {

    /**
     * Queues a badge sync using the logged-in user's token. A JSONException while building the
     * task is printed and nothing is queued.
     */
    public static void getUserBadges(Activity activity, TaskListener listener) {
        DataUpdater dm = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            try {
                dm.addNetworkTask(getUserBadges(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), listener, false), activity.getString(R.string.updateBadges));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            listener.threadComplete(null, 0, 666, null, null, null);
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Sync all Badges
     *
     * @param token    session token
     * @param listener listener
     * @param execute  whether the task should be executed immediately
     * @return attempted task
     * @throws JSONException
     */
    private static NetworkTask getUserBadges(String token, TaskListener listener, boolean execute) throws JSONException {
        // With a null token no task is built and null is returned.
        if (token != null) {
            ArrayList<Pair> headerList = new ArrayList<>();
            // The only pair sent is the user's language code under "lng", and the endpoint is read
            // with GET.
            headerList.add(new Pair<>("lng", Tools.getUserLanguageCodeCode()));
            NetworkTask badgesSync = new NetworkTask(null, RequestMethod.GET, "/badgesUpdateNew", headerList, null);
            // Stores the badges on status 200, and any other status leaves the database as it is.
            badgesSync.addTaskListener(new TaskListener() {

                @Override
                public void taskMessage(Runnable r, String msg) {
                }

                @Override
                public void threadComplete(Runnable r, int what, int status, String msg, String filename, Object data) {
                    if (status == 200) {
                        try {
                            JSONArray badges = new JSONArray(msg);
                            // This runs only after the body has parsed as a JSON array, so a body
                            // that is not an array keeps the stored badges. A valid array fully
                            // replaces them, and an empty array leaves the table empty.
                            Badge.dbObjectLayer.deleteAll();
                            for (int i = 0; i < badges.length(); i++) {
                                JSONObject badge = badges.getJSONObject(i);
                                // After each inserted badge a progress message of floor(i / length
                                // * 100) percent is posted: with 4 badges that is 0%, 25%, 50% and
                                // 75%.
                                Badge.fromJson(badge).insert();
                                ((NetworkTask) r).notifyTaskMessage((int) ((float) (i) / (float) (badges.length()) * 100f) + "%");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The caller's listener is added after the storing listener, on the same task.
            if (listener != null)
                badgesSync.addTaskListener(listener);
            if (execute)
                badgesSync.execute();
            return badgesSync;
        } else
            return null;
    }

    /**
     * Download badge certificate
     *
     * @param activity activity used context
     * @param badge    badge holding downloaded file
     * @param listener listener
     */
    public static void downloadBadgeCertificate(Activity activity, Badge badge, TaskListener listener) {
        DataUpdater dm = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            // No try block is needed here, because building the certificate task throws no checked
            // exception.
            dm.addNetworkTask(downloadBadgeCertificate(activity, badge, listener, false), activity.getString(R.string.updateBadges));
        } else {
            listener.threadComplete(null, 0, 666, null, null, null);
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Download certificate for selected badge
     *
     * @param activity activity used context
     * @param badge    badge holding downloaded file
     * @param listener listener
     * @param execute  whether the task should be executed immediately
     * @return attempted task
     */
    private static NetworkTask downloadBadgeCertificate(final Activity activity, final Badge badge, final TaskListener listener, boolean execute) {
        ArrayList<Pair> parameterList = new ArrayList<>();
        parameterList.add(new Pair<>("lng", Tools.getUserLanguageCodeCode()));
        // The badge's badgeID is sent together with the language code, so the server can tell
        // which certificate to return.
        parameterList.add(new Pair<String, Object>("badgeID", badge.badgeID));
        NetworkTask netTask = new NetworkTask(null, RequestMethod.GET, "/getBadgeCertificate",
                parameterList, null);
        netTask.addTaskListener(new TaskListener() {

            @Override
            public void taskMessage(Runnable r, String msg) {
            }

            @Override
            public void threadComplete(Runnable r, int what, int status, String msg, String filename, Object data) {
                // The certificate is saved only on status 200. The caller's listener is notified
                // for every status.
                if (status == 200) {
                    // The target path comes from the badge and the logged-in user. A null path
                    // skips writing, but the caller is still notified below.
                    File certificatePath = badge.getCertificatePath(activity, LovciVrcholu.getDatabaseHelper().getLoggedUser());
                    if (certificatePath != null) {
                        // Parent directories are created first so that the file can be created and
                        // opened inside them.
                        certificatePath.getParentFile().mkdirs();
                        try {
                            certificatePath.createNewFile();
                            FileOutputStream outputStream = new FileOutputStream(certificatePath);
                            // The body is expected as Base64 text. It is decoded with NO_WRAP and
                            // the raw bytes are written over any earlier content of the file.
                            outputStream.write(Base64.decode(msg.getBytes(), Base64.NO_WRAP));
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                listener.threadComplete(r, what, status, msg, filename, data);
            }
        });
        if (execute)
            netTask.execute();
        return netTask;
    }
}
