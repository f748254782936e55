/*
 * Builds and queues the app's user-related server requests: points, form data, registration,
 * login, profile edits, avatars, device registration, check-in sync, friends, account deletion,
 * password reset, push token and a ping speed test. Most public entry points follow one path: get
 * the application's DataUpdater, check connectivity with Tools.isNetworkOK, build an unstarted
 * NetworkTask through a factory with doExecute false, and hand it to addNetworkTask with a
 * progress label; when offline they show NotConnectedToast instead. Wrapping listeners parse a 200
 * response into model objects and write them through the shared database helper before calling the
 * caller's listener. The sync requests send id/rev pairs and apply per-item status codes from the
 * reply, and the only shared mutable state is the static ping task.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Base64;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Log;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.dataclasses.UserPoints;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.SharedPreferencesUtils;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDeviceUpdater {

    /**
     * Holds the ping request while it is running; non-null means a measurement is in progress. The
     * completion listener sets it back to null so a later call can start again, and being static
     * it is shared by every caller.
     */
    private static NetworkTask taskMeasureSpeed = null;

    /**
     * Fetches the logged user's points and places and copies them into the stored user row. The
     * caller's listener is invoked without a null check, so it must not be null; it is called
     * after every completion, whatever the result code.
     */
    public static void updateUserPoints(final Activity activity, final TaskListener listener) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            // doExecute is false so the factory returns the task unstarted and the DataUpdater
            // queue decides when it runs.
            NetworkTask t = updateUserPoints(new TaskListener() {
                @Override
                public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                    // Only a 200 reply with a body is parsed; any other code goes straight to
                    // notifying the caller.
                    if (resultCode == 200) {
                        if (message != null) {
                            try {
                                JSONObject obj = new JSONObject(message);
                                UserPoints userPoints = UserPoints.fromJson(obj);
                                User loggedUser = LovciVrcholu.getDatabaseHelper().getLoggedUser();
                                // Only places and points are copied onto the stored user, so its
                                // other local fields are kept; nothing is written when no user is
                                // logged in or fromJson gives null.
                                if (loggedUser != null && userPoints != null) {
                                    loggedUser.places = userPoints.places;
                                    loggedUser.points = userPoints.points;
                                    LovciVrcholu.getDatabaseHelper().updateUser(loggedUser);
                                }
                            } catch (JSONException e) {
                                // A parse failure is only printed, and the caller still receives
                                // the 200 code below.
                                e.printStackTrace();
                            }
                        }
                    }
                    // Message, type and tag are passed as null, so callers learn only the result
                    // code and must read the updated user from the database.
                    listener.threadComplete(null, 0, resultCode, null, null, null);
                }

                @Override
                public void taskMessage(Runnable r, String message) {

                }
            }, false);
            // The string resource becomes the progress label shown for this queued task.
            updater.addNetworkTask(t, activity.getString(R.string.updateUserOnPeaks));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Builds GET /getUserPoints with an empty parameter list and no body. The listener is
     * optional, and the task starts here only when doExecute is true.
     */
    private static NetworkTask updateUserPoints(TaskListener listener, boolean doExecute) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        NetworkTask networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.GET, "/getUserPoints", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * Unlike the points update, the caller's listener is attached directly, so it receives the raw
     * reply and nothing is stored locally here.
     */
    public static void updateDataUpdaterFormData(final Activity activity, TaskListener taskListener) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = updateDataUpdaterFormData(taskListener, false);
            updater.addNetworkTask(t, activity.getString(R.string.updateTablesVersion));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    private static NetworkTask updateDataUpdaterFormData(TaskListener listener, boolean doExecute) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        // The user's language code goes out as the lng query parameter.
        String lang = Tools.getUserLanguageCodeCode();
        parameters.add(new Pair<String, String>("lng", lang));
        NetworkTask networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.GET, "/dataUpdaterFormData", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * Queues the profile edit; the listener gets the raw reply and the local user row is not
     * touched here.
     */
    public static void updateUser(final Activity activity, final TaskListener listener, final User userUpdate) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = updateUser(userUpdate, listener, false);
            updater.addNetworkTask(t, activity.getString(R.string.dataSending));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Queues the registration request; the reply goes unchanged to the listener and nothing is
     * stored locally.
     */
    public static void registerUser(final Activity activity, final TaskListener listener, final User registrationUser) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = registerUser(registrationUser, listener, false);
            updater.addNetworkTask(t, activity.getString(R.string.userReg));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Logs in with name and password. On 200 the raw reply is saved in shared preferences, parsed
     * into a User, marked as logged and written with updateUser; the caller then gets only the
     * result code.
     */
    public static void loginUser(final Activity activity, final TaskListener listener, final String userName, final String passwd) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            // The factory declares JSONException, so building the task sits in this try; a failure
            // here means nothing is queued and no listener is called.
            try {
                NetworkTask t = loginUser(userName, passwd, new TaskListener() {
                    @Override
                    public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                        if (resultCode == 200) {
                            try {
                                // The raw reply is stored before parsing, so it is kept even when
                                // the JSON below fails to parse.
                                SharedPreferencesUtils.storeValue(activity, "cu_back", message);
                                JSONObject obj = new JSONObject(message);
                                User user = User.fromJson(obj);
                                // The user is marked logged before being saved. Login uses
                                // updateUser, while anonymous registration uses insertUser.
                                user.setLogged(true);
                                LovciVrcholu.getDatabaseHelper().updateUser(user);
                                Log.v("user", user.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.threadComplete(null, 0, resultCode, null, null, null);
                        }
                    }

                    @Override
                    public void taskMessage(Runnable r, String message) {

                    }
                }, false);
                updater.addNetworkTask(t, activity.getString(R.string.userLogin));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Uploads the avatar file of the logged user through postAvatar; on a JSONException nothing is
     * queued.
     */
    public static void sendUserAvatar(final Activity activity, final TaskListener taskListener) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();

        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = null;
            try {
                t = postAvatar(activity, taskListener, false);
                updater.addNetworkTask(t, activity.getString(R.string.dataSending));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Registers an anonymous user. On a 200 reply with a body the User is parsed, marked logged
     * and inserted, and only after the insert is the raw reply saved to shared preferences, the
     * reverse of the login order.
     */
    public static void registerUserAnonymous(final Activity activity, final TaskListener listener) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = registerUserAnonymous(new TaskListener() {
                @Override
                public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                    if (resultCode == 200 && message != null) {
                        try {
                            JSONObject obj = new JSONObject(message);
                            User user = User.fromJson(obj);
                            user.setLogged(true);
                            LovciVrcholu.getDatabaseHelper().insertUser(user);
                            SharedPreferencesUtils.storeValue(activity, "au_back", message);
                            Log.v("user", user.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (listener != null) {
                        listener.threadComplete(null, 0, resultCode, null, null, null);
                    }
                }

                @Override
                public void taskMessage(Runnable r, String message) {

                }
            }, false);
            updater.addNetworkTask(t, activity.getString(R.string.userReg));

        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Offline, the toast is posted through runOnUiThread, so this method can be called from a
     * background thread without touching views off the UI thread.
     */
    public static void downloadUserAvatar(final Activity activity, final TaskListener taskListener) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = downloadAvatar(activity, taskListener, false);
            updater.addNetworkTask(t, activity.getString(R.string.downloadAvatar));
        } else {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotConnectedToast.showNotConnected(activity);
                    }
                });
            }
        }
    }

    /**
     * loggedUser must not be null since its token is read directly. The body is the device JSON
     * from Tools.createDeviceJson, and the queue label is a fixed string, not a resource.
     */
    public static void registerDevice(final Activity activity, final TaskListener listener, User loggedUser) {

        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            try {
                // postDevice gives null when the token is null, and that value is handed to the
                // queue as is.
                NetworkTask postDevice = postDevice(loggedUser.getToken(), Tools.createDeviceJson(activity).toString(), listener, false);
                updater.addNetworkTask(postDevice, "device registration");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Looks up the token and discards the result; in the shown code the effect is a log entry
     * saying whether the logged user has a non-empty token.
     */
    public static void checkAndCreateToken(){
        try {
            getUserToken(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the logged user's token, or null when there is no logged user, the token is null, or
     * the token is an empty string.
     */
    private static String getUserToken(boolean create) throws JSONException {
        String userToken=null;
        User loggedUser = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        if (loggedUser==null || loggedUser.getToken()==null || loggedUser.getToken().isEmpty()) {
            Log.v("getDeviceToken", "NOT OK");
        } else {
            userToken = loggedUser.getToken();
            Log.v("getUserToken", "OK");
        }
        return userToken;
    }

    /**
     * Uses the NetworkTask constructor that takes a File and no request method, passing the avatar
     * file for the logged user as the payload.
     */
    public static NetworkTask postAvatar(Activity activity, TaskListener listener, boolean doExecute) throws JSONException {
        File avatar = Tools.getAvatarPath(activity, LovciVrcholu.getDatabaseHelper().getLoggedUser());
        List<Pair<String, String>> parameters = new ArrayList<>();
        NetworkTask networkTask = new NetworkTask(null, "/userAvatar", parameters, avatar);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * Downloads the logged user's avatar. The reply body is Base64 text that is decoded and
     * written to the avatar path, replacing any earlier file. The caller's listener is required
     * (no null check) and is called only on a 200 reply, with all the original arguments.
     */
    public static NetworkTask downloadAvatar(final Activity activity, final TaskListener listener, boolean doExecute) {
        // The user is read once when the task is built, so the file path belongs to whoever was
        // logged in at that moment, not at completion.
        final User loggedUser = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        List<Pair<String, String>> parameters = new ArrayList<>();
        NetworkTask networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.GET, "/userAvatar", parameters, null);
        networkTask.addTaskListener(new TaskListener() {
            @Override
            public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                if (resultCode == 200) {
                    File avatarPath = Tools.getAvatarPath(activity, loggedUser);
                    // The old avatar is removed and an empty file created before the new bytes are
                    // written.
                    if (avatarPath.exists()) {
                        avatarPath.delete();
                    }
                    try {
                        avatarPath.createNewFile();
                        FileOutputStream fos = new FileOutputStream(avatarPath);
                        // getBytes gives the Base64 characters; Base64.decode with NO_WRAP turns
                        // them back into the raw file bytes written in one call.
                        fos.write(Base64.decode(message.getBytes(), Base64.NO_WRAP));
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Because an IOException is only printed, the caller is told of success even
                    // when writing the file failed.
                    listener.threadComplete(r, what, resultCode, message, messageType, tag);
                }
            }

            @Override
            public void taskMessage(Runnable r, String message) {

            }
        });
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * POST /userregister with the user's JSON as the body and no query parameters; item must not
     * be null.
     */
    public static NetworkTask registerUser(User item, TaskListener listener, boolean doExecute) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/userregister", parameters, item.toJson().toString());
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * The user id and token travel as query parameters and the full user JSON as the body; the id
     * is turned into text by concatenation, so id 42 becomes "42".
     */
    public static NetworkTask updateUser(User item, TaskListener listener, boolean doExecute) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<String, String>("id", ""+item.id));
        parameters.add(new Pair<String, String>("tkn", item.token));
        NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/userUpdate", parameters, item.toJson().toString());
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * Anonymous registration is a plain GET with no parameters and no body.
     */
    public static NetworkTask registerUserAnonymous(TaskListener listener, boolean doExecute) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        NetworkTask networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.GET, "/userregisterannonimous", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * userIDKey only decides whether a task is built; it is not itself added to the request. With
     * a null key the method returns null and starts nothing.
     */
    public static NetworkTask postDevice(String userIDKey, String deviceJson, TaskListener listener, boolean doExecute) throws JSONException {
        NetworkTask networkTask = null;
        if (userIDKey != null) {
            List<Pair<String, String>> parameters = new ArrayList<>();
            networkTask = new NetworkTask(null, RequestMethod.POST, "/deviceregister", parameters, deviceJson);
            if (listener != null) {
                networkTask.addTaskListener(listener);
            }
            if (doExecute) {
                networkTask.execute();
            }
        }
        return networkTask;
    }

    /**
     * userName and passwd are sent as query parameters of a GET with no body.
     */
    public static NetworkTask loginUser(String userName, String passwd, TaskListener listener, boolean doExecute) throws JSONException {
        NetworkTask networkTask = null;
        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<String, String>("userName", userName));
        parameters.add(new Pair<String, String>("passwd", passwd));
        networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.GET, "/userlogin", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * Syncs the logged user's check-in points. It first calls getDeleteDuplCheckInPoints, then
     * sends the id and rev of each point from getAllVrcholekNavstiven as {"itm":[...]}; for points
     * 5 rev 2 and 9 rev 1 the body is {"itm":[{"id":5,"rev":2},{"id":9,"rev":1}]}. The reply
     * tells, per id, what to change locally. Returns null when userIDKey is null.
     */
    public static NetworkTask updateUserOnPeaks(final Activity activity, String userIDKey, TaskListener listener, boolean doExecute) throws JSONException {
        NetworkTask networkTask = null;
        if (userIDKey != null) {
            JSONObject header = new JSONObject();

            JSONArray countries = new JSONArray();
            // The point list is only read when getAllCountries is non-null; otherwise an empty itm
            // array is still sent.
            if (LovciVrcholu.getDatabaseHelper().getAllCountries() != null) {
                LovciVrcholu.getDatabaseHelper().getDeleteDuplCheckInPoints(LovciVrcholu.getDatabaseHelper().getLoggedUser());
                List<CheckInPoint> checkInPoints = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser());
                for (CheckInPoint item : checkInPoints) {
                    // The variable is named country but holds the id and rev of one check-in
                    // point.
                    JSONObject country = new JSONObject();
                    country.put("id", item.id);
                    country.put("rev", item.rev);
                    countries.put(country);
                }
            }
            header.put("itm", countries);

            List<Pair<String, String>> parameters = new ArrayList<>();
            networkTask = new NetworkTask(null, RequestMethod.POST, "/userCheckPeakUpdate", parameters, header.toString());
            // This listener applies the server's changes; it is added before the caller's
            // listener, which is attached after it only when non-null.
            networkTask.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                    if (resultCode == 200) {
                        try {
                            // The reply is an array of {id, status, item?}. Status 1 deletes, 2
                            // updates from item, 3 inserts from item, 4 resends the local point,
                            // and any other status is ignored. A JSONException in one entry ends
                            // the loop, leaving earlier entries already applied.
                            JSONArray jArray = new JSONArray(message);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                long vrcholekID = jObject.getLong("id");
                                int status = jObject.getInt("status");
                                JSONObject vrcholek = null;
                                // item is optional; when it is absent, statuses 2 and 3 pass null
                                // on to CheckInPoint.fromJson.
                                if (jObject.has("item")) {
                                    vrcholek = jObject.getJSONObject("item");
                                }
                                switch (status) {
                                    case 1:
                                        //DELETE HERE
                                        delete(vrcholekID);
                                        break;
                                    case 2:
                                        //UPDATE HERE
                                        update(vrcholekID, vrcholek);
                                        break;
                                    case 3:
                                        //INSERT, DOWNLOAD
                                        download(vrcholekID, vrcholek);
                                        break;
                                    case 4:
                                        //RESEND
                                        resend(activity, vrcholekID);
                                        break;
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable r, String message) {

                }
            });
            if (listener != null) {
                networkTask.addTaskListener(listener);
            }
            if (doExecute) {
                networkTask.execute();
            }
        }
        return networkTask;
    }

    /**
     * Inserts a point built from the server's JSON; the vrcholekID argument is not read, so the
     * row's id comes from the JSON. sended is set to true before the insert.
     */
    public static void download(long vrcholekID, JSONObject vrcholek) throws JSONException {
        CheckInPoint checkInPoint = CheckInPoint.fromJson(vrcholek);
        checkInPoint.sended = true;
        LovciVrcholu.getDatabaseHelper().insertUserVrcholek(checkInPoint);
    }

    /**
     * Replaces the local point with the server's version, again built only from the JSON and
     * marked sended.
     */
    public static void update(long vrcholekID, JSONObject vrcholek) throws JSONException {
        CheckInPoint checkInPoint = CheckInPoint.fromJson(vrcholek);
        checkInPoint.sended = true;
        LovciVrcholu.getDatabaseHelper().updateUserVrcholek(checkInPoint);
    }

    /**
     * Looks up the local point by id and sends it again through PlaceUpdater.sendUserOnPeak with
     * no listener; an unknown id is ignored.
     */
    public static void resend(final Activity activity, long vrcholekID) throws JSONException {
        CheckInPoint checkInPointById = LovciVrcholu.getDatabaseHelper().getCheckInPointById(vrcholekID);
        if (checkInPointById != null) {
            PlaceUpdater.sendUserOnPeak(activity, null, checkInPointById);
        }
    }

    /**
     * Removes the local check-in row with this id.
     */
    public static void delete(long vrcholekID) {
        LovciVrcholu.getDatabaseHelper().deleteUserVrcholek(vrcholekID);
    }

    //FRIENDS

    public static void createFriendRequest(final Activity activity, final TaskListener listener, final String userName) {
        // Sends a friend request to userName. On 200 the reply is parsed into a Friend and
        // inserted locally; the caller then gets only the result code, whether or not parsing
        // worked.
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            try {
                NetworkTask t = createFriendRequest(userName, new TaskListener() {
                    @Override
                    public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                        if (resultCode == 200) {
                            try {
                                JSONObject obj = new JSONObject(message);
                                Friend item = Friend.fromJson(obj);
                                LovciVrcholu.getDatabaseHelper().insertFriend(item);
                                Log.v("item", item.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.threadComplete(null, 0, resultCode, null, null, null);
                        }
                    }

                    @Override
                    public void taskMessage(Runnable r, String message) {

                    }
                }, false);
                updater.addNetworkTask(t, activity.getString(R.string.sendingFriendRequest));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * The target user name goes as the toUserName query parameter of a POST with no body.
     */
    private static NetworkTask createFriendRequest(String userName, TaskListener listener, boolean doExecute) throws JSONException {

        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<String, String>("toUserName", userName));

        NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/userCreateFriendRequest", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * Accepts, changes or deletes a friend request identified by itemID. On 200, an action equal
     * to "delete" in any letter case removes the local friend without reading the reply; any other
     * action parses the reply and updates the stored friend.
     */
    public static void createUpdateFriendRequest(final Activity activity, final TaskListener listener, final long itemID, final String action) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            try {
                NetworkTask t = createUpdateFriendRequest(itemID, action, new TaskListener() {
                    @Override
                    public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                        if (resultCode == 200) {
                            try {
                                // compareToIgnoreCase returns 0 on a case-insensitive match, so
                                // "Delete" and "DELETE" also take the delete path.
                                if (action.compareToIgnoreCase("delete")==0) {
                                    LovciVrcholu.getDatabaseHelper().deleteFriend(itemID);
                                } else {
                                    JSONObject obj = new JSONObject(message);
                                    Friend item = Friend.fromJson(obj);
                                    LovciVrcholu.getDatabaseHelper().updateFriend(item);
                                    Log.v("item", item.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.threadComplete(null, 0, resultCode, null, null, null);
                        }
                    }

                    @Override
                    public void taskMessage(Runnable r, String message) {

                    }
                }, false);
                updater.addNetworkTask(t, activity.getString(R.string.dataSending));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * The id and action go as query parameters of a POST with no body.
     */
    private static NetworkTask createUpdateFriendRequest(long itemID, String action, TaskListener listener, boolean doExecute) throws JSONException {

        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<String, String>("id", ""+itemID));
        parameters.add(new Pair<String, String>("action", action));

        NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/userUpdateFriendRequest", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /**
     * doShowProgress false passes a null label to the queue. A logged user must exist, as its
     * token is read without a check, and the listener must not be null on the offline path.
     */
    public static void updateFriends(final Activity activity, boolean doShowProgress, TaskListener listener) {
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            try {
                User u = LovciVrcholu.getDatabaseHelper().getLoggedUser();
                NetworkTask t = updateFriends(u.getToken(), listener, false);
                // Only the label depends on doShowProgress; the task itself is the same either
                // way.
                updater.addNetworkTask(t, (doShowProgress ? activity.getString(R.string.updateFriends) : null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Offline, the caller gets result code 666 in place of a server code before the toast,
            // so it can stop waiting; being non-200, it skips success handling.
            listener.threadComplete(null, 0, 666, null, null, null);
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Friend sync, following the check-in sync: the body lists the id and rev of every local
     * friend, lng carries the language, and reply statuses 1 to 3 delete, update or insert. There
     * is no resend status here. The token only decides whether a task is built and is not sent.
     */
    private static NetworkTask updateFriends(String token, TaskListener listener, boolean doExecute) throws JSONException {
        NetworkTask networkTask = null;
        if (token != null) {
            JSONObject header = new JSONObject();

            JSONArray itemArray = new JSONArray();
            if (LovciVrcholu.getDatabaseHelper().getAllFriends() != null) {
                List<Friend> items = LovciVrcholu.getDatabaseHelper().getAllFriends();
                for (Friend item : items) {
                    JSONObject itm = new JSONObject();
                    itm.put("id", item.getId());
                    itm.put("rev", item.getRev());
                    itemArray.put(itm);
                }
            }
            header.put("itm", itemArray);

            List<Pair<String, String>> parameters = new ArrayList<>();
            String lang = Tools.getUserLanguageCodeCode();
            parameters.add(new Pair<String, String>("lng", lang));
            networkTask = new NetworkTask(null, RequestMethod.POST, "/friendsUpdate", parameters, header.toString());
            networkTask.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                    if (resultCode == 200) {
                        try {
                            JSONArray jArray = new JSONArray(message);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                // Friend ids are read as int here, whereas check-in ids are read
                                // as long.
                                int itemID = jObject.getInt("id");
                                int status = jObject.getInt("status");
                                JSONObject itemJson = null;
                                if (jObject.has("item")) {
                                    itemJson = jObject.getJSONObject("item");
                                }
                                switch (status) {
                                    case 1:
                                        //DELETE HERE
                                        deleteFriend(itemID);
                                        break;
                                    case 2:
                                        //UPDATE HERE
                                        updateFriend(itemID, itemJson);
                                        break;
                                    case 3:
                                        //INSERT, DOWNLOAD
                                        downloadFriend(itemID, itemJson);
                                        break;
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable r, String message) {

                }
            });
            if (listener != null) {
                networkTask.addTaskListener(listener);
            }
            if (doExecute) {
                networkTask.execute();
            }
        }
        return networkTask;
    }

    /**
     * Inserts a friend built from the JSON; itemID is not used, so the id comes from the JSON.
     */
    private static void downloadFriend(int itemID, JSONObject itemJson) throws JSONException {
        Friend f = Friend.fromJson(itemJson);
        LovciVrcholu.getDatabaseHelper().insertFriend(f);
    }

    /**
     * Updates the stored friend from the JSON alone; itemID is not read.
     */
    private static void updateFriend(int itemID, JSONObject itemJson) throws JSONException {
        Friend item = Friend.fromJson(itemJson);
        LovciVrcholu.getDatabaseHelper().updateFriend(item);
    }

    /**
     * Removes the local friend by id; this is the only friend sync helper that uses its id
     * argument.
     */
    private static void deleteFriend(int itemID) {
        LovciVrcholu.getDatabaseHelper().deleteFriend(itemID);
    }

    /**
     * Fetches one friend's avatar by id and writes the decoded Base64 reply to that friend's
     * avatar path, replacing any earlier file. It is not queued here; the caller runs it through
     * doExecute or its own queue, and must pass a non-null listener, called only on 200.
     */
    public static NetworkTask downloadFriendAvatar(final Activity activity, final TaskListener listener, boolean doExecute, final long userID) {
        List<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<String, String>("id", ""+userID));
        NetworkTask networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.GET, "/friendAvatar", parameters, null);
        networkTask.addTaskListener(new TaskListener() {
            @Override
            public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                if (resultCode == 200) {
                    File avatarPath = Tools.getFriendAvatarPath(activity, userID);
                    if (avatarPath.exists()) {
                        avatarPath.delete();
                    }
                    try {
                        avatarPath.createNewFile();
                        FileOutputStream fos = new FileOutputStream(avatarPath);
                        fos.write(Base64.decode(message.getBytes(), Base64.NO_WRAP));
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    listener.threadComplete(r, what, resultCode, message, messageType, tag);
                }
            }

            @Override
            public void taskMessage(Runnable r, String message) {

            }
        });
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    //USER CLEAN
    public static void deleteUser(final Activity activity, User user, final boolean noHistory, final TaskListener listener) {
        // Queues account deletion. The password is taken from the User passed in, and noHistory is
        // forwarded to the request.
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = deleteUser(user, noHistory, listener, false);
            updater.addNetworkTask(t, activity.getString(R.string.dataSending));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    private static NetworkTask deleteUser(User userDelete, boolean noHistory, TaskListener listener, boolean doExecute) {
        NetworkTask networkTask = null;
        List<Pair<String, String>> parameters = new ArrayList<>();
        // id and noHistory are turned into text by concatenation, so noHistory true becomes
        // "true".
        parameters.add(new Pair<String, String>("id", "" + userDelete.id));
        parameters.add(new Pair<String, String>("passwd", userDelete.passwd));
        parameters.add(new Pair<String, String>("noHistory", "" + noHistory));
        // Deletion uses PUT with all values as query parameters and no body.
        networkTask = new NetworkTask(null, RequestMethod.PUT, "/userDelete", parameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /*PASSWORD RESET*/
    public static void postPasswordResetRequest(final Activity activity, final String email, final String language, final TaskListener listener) {
        // Queues a password reset request; email and language go as query parameters of a POST
        // with no body.
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = postPasswordResetRequest(listener, email, language, false);
            updater.addNetworkTask(t, activity.getString(R.string.dataSending));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    private static NetworkTask postPasswordResetRequest(TaskListener listener, String email, String language, boolean doExecute) {
        NetworkTask networkTask = null;
        List<Pair<String, String>> queryParameters = new ArrayList<>();
        queryParameters.add(new Pair<String, String>("email", email));
        queryParameters.add(new Pair<String, String>("lng", language));
        networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.POST, "/passwordResetRequest", queryParameters, null);
        if (listener != null) {
            networkTask.addTaskListener(listener);
        }
        if (doExecute) {
            networkTask.execute();
        }
        return networkTask;
    }

    /*FIREBASE*/
    public static void postFirebaseToken(final Activity activity, final String token) {
        // Unlike the other entry points, the factory used here starts its task itself before the
        // task is given to addNetworkTask.
        DataUpdater updater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask t = postFirebaseToken(token);
            updater.addNetworkTask(t, activity.getString(R.string.dataSending));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Sends the push token as the firebaseToken query parameter; no listener is attached and the
     * task is executed at once.
     */
    private static NetworkTask postFirebaseToken(String token) {
        NetworkTask networkTask = null;
        List<Pair<String, String>> queryParameters = new ArrayList<>();
        queryParameters.add(new Pair<String, String>("firebaseToken", token));
        networkTask = new NetworkTask(null, cz.jaldenix.lovcivrcholu.model.enums.RequestMethod.POST, "/firebaseToken", queryParameters, null);
        networkTask.execute();
        return networkTask;
    }

    /**
     * Returns immediately while a ping is outstanding, so repeated calls share one measurement;
     * the result is published only through Tools.setNetworkSpeedOk.
     */
    public static void measureNetworkSpeed() {
        // only one measurement at a time; a response under one second counts as a fast network
        if (taskMeasureSpeed != null) {
            return;
        }

        List<Pair<String, String>> parameters = new ArrayList<>();
        taskMeasureSpeed = new NetworkTask(null, RequestMethod.GET, "/ping", parameters, null);
        taskMeasureSpeed.addTaskListener(new TaskListener() {
            @Override
            public void threadComplete(Runnable r, int what, int resultCode, String message, String messageType, Object tag) {
                // The check makes the listener do nothing if the field was already cleared when it
                // runs.
                if (taskMeasureSpeed != null) {
                    Log.v("measureNetworkSpeed", "network speed : " + taskMeasureSpeed.getResponseTime());
                    // A response time of 850 sets the flag to true, while 1000 or more sets it to
                    // false.
                    if (taskMeasureSpeed.getResponseTime() < 1000) {
                        Tools.setNetworkSpeedOk(true);
                    } else {
                        Tools.setNetworkSpeedOk(false);
                    }
                    // Clearing the field allows the next measurement; until this listener runs,
                    // later calls return early.
                    taskMeasureSpeed = null;
                } else {
                    return;
                }
            }

            @Override
            public void taskMessage(Runnable r, String message) {

            }
        });
        taskMeasureSpeed.execute();
    }
}
