/*
 * Keeps the locally stored messages in step with the server and sends new ones. getAllMessages
 * checks connectivity and builds a GET task for /getMessages. Its listener merges the returned
 * array into the database on HTTP 200: known ids are updated, unseen ids are inserted and
 * announced with a notification, and stored ids missing from the response are deleted. postMessage
 * builds a POST task through postMessageInner, gated on the logged-in user's token, and hands it
 * to the application's DataUpdater with a progress label.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Library;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Message;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesUpdater {

    /**
     * Downloads all messages and synchronizes them with the local database,
     * notifying the user about each newly received message.
     */
    public static void getAllMessages(final Activity activity, TaskListener taskListener, boolean showProgress) {
        final DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        List<Pair> parameters = new ArrayList<>();
        if (!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }
        NetworkTask task = new NetworkTask(activity, RequestMethod.GET, "/getMessages", parameters, null);
        if (taskListener != null) {
            task.addTaskListener(taskListener);
        }
        // Registered after the caller's listener; it acts only on status 200, so any other code
        // leaves the stored messages untouched.
        task.addTaskListener(new TaskListener() {
            @Override
            public void threadComplete(final Runnable go, final int requestId, final int serverReturnCode, final String serverReturnString, final String exceptionMessage, final Object additionalData) {


                if (serverReturnCode == 200) {
                    List<Message> messages = LovciVrcholu.getDatabaseHelper().getAllMessages();
                    // Both maps are keyed by message id, one for the stored messages and one for
                    // the server's, so each side can be checked against the other.
                    Map<Long, Message> messagesMap = new HashMap<>();
                    Map<Long, Message> messagesMapServer = new HashMap<>();

                    for (Message message : messages) {
                        messagesMap.put(message.id, message);
                    }

                    // A malformed entry ends processing there: entries before it are already
                    // written, and the deletion pass below is skipped.
                    try {
                        JSONArray json = new JSONArray(serverReturnString);

                        // Progress is i / length * 100 truncated to int, taken before i advances,
                        // so 4 messages report 0%, 25%, 50% and 75%.
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject itm = json.getJSONObject(i);
                            Message message = Message.fromJson(itm);
                            messagesMapServer.put(message.id, message);

                            // An id already stored is overwritten with the server copy; only a
                            // first-seen id is inserted and raises a notification.
                            if (messagesMap.containsKey(message.id)) {
                                LovciVrcholu.getDatabaseHelper().updateMessage(message);
                            } else {
                                LovciVrcholu.getDatabaseHelper().insertMessage(message);
                                String who = message.getFriendUsername();
                                // A message without a friend username is shown as coming from the
                                // system user name resource.
                                if (who == null) {
                                    who = activity.getString(R.string.system_username);
                                }
                                // The #user and #message markers in the subtitle template are
                                // replaced with the sender and the message text.
                                Tools.createNotification(activity, 240, activity.getString(R.string.message_new_title), activity.getString(R.string.message_new_subtitle).replace("#user", who).replace("#message", message.text));
                            }

                            ((NetworkTask) go).notifyTaskMessage((int) ((float) i / json.length() * 100.0f) + "%");
                        }
                        // Local messages no longer present on the server are removed
                        for (Message oMsg : messagesMap.values()) {
                            if (!messagesMapServer.containsKey(oMsg.id)) {
                                LovciVrcholu.getDatabaseHelper().deleteMessage(oMsg.id);
                            }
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
        // With showProgress false the label passed is null instead of the update-messages string.
        dataUpdater.addNetworkTask(task, showProgress ? activity.getString(R.string.updateMessages) : null);
    }

    /**
     * The task is built before the connectivity check, so when the network is not OK it is
     * dropped. The user then sees the slow-network toast if still online, or otherwise the
     * not-connected toast.
     */
    public static void postMessage(final Activity activity, TaskListener taskListener, Message message) {
        final DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        try {
            // commit is false, so the task is not executed here; running it is left to the
            // DataUpdater.
            NetworkTask job = postMessageInner(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), taskListener, false, message);

            if (Tools.isNetworkOK(activity)) {
                dataUpdater.addNetworkTask(job, activity.getString(R.string.dataSending));
            } else {
                if (!Tools.isNetworkSpeedOk(activity) && Library.isOnline(activity)) {
                    Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
                } else {
                    NotConnectedToast.showNotConnected(activity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the POST task for /postMessage, with no activity and the message serialised as the
     * body. Returns null when token is null, and executes the task at once only when commit is
     * true.
     */
    private static NetworkTask postMessageInner(String token, TaskListener linstener, boolean commit, Message message) throws JSONException {
        if (token == null) {
            return null;
        }

        List<Pair> pairs = new ArrayList<>();
        NetworkTask task = new NetworkTask(null, RequestMethod.POST, "/postMessage", pairs, message.toJsonString());

        if (linstener != null) {
            task.addTaskListener(linstener);
        }
        if (commit) {
            task.execute();
        }
        return task;
    }

}
