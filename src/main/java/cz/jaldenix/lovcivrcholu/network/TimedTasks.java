/*
 * Schedules background synchronization with the server and keeps local database rows in step with
 * the answers. init starts two java.util.Timer instances. The slow one runs only once an activity,
 * a working network, the database helper and a logged user all exist; it uploads unsent new
 * places, images and visits, then pulls friends and messages. The fast one measures network speed
 * and refreshes the map's warnings on the UI thread. Each upload method reads pending rows, starts
 * one request per row and counts callbacks, so an optional TaskListener hears once when every
 * request has answered.
 */
package cz.jaldenix.lovcivrcholu.network;

import android.app.Activity;
import android.content.Context;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Log;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSM;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.network.updators.MessagesUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimedTasks {

    /**
     * Delay before the first slow run, in milliseconds: 60000 ms is one minute.
     */
    private final static long timerStartDelay = 60000L;
    /**
     * Slow period of 15*60000 = 900000 ms, so after the first minute the sync repeats every 15
     * minutes.
     */
    private final static long timerRateDelay  = 15*60000L;
    /**
     * Fast period of 60000 ms, one minute; the fast timer's first run comes after only 500 ms.
     */
    private final static long timerFastRateDelay  = 1*60000L;

    /**
     * Each Timer owns one background thread. Both fields are null before init and after
     * destroyTimedCommunication.
     */
    private Timer sendTimer;
    private Timer fastTimer;

    private DataUpdater  dataUpdater;
    /**
     * Null until setActivity is called. While it is null the slow timer skips all work, and the
     * private overloads pass null on.
     */
    private MainActivity activity;
    private Context      context;

    /**
     * Optional. When it is null, or its fragment has no activity, the fast timer only measures
     * network speed.
     */
    private MapFragmentOSM mapFragmentOSM;

    public TimedTasks(DataUpdater dataUpdater, Context context) {
        this.dataUpdater = dataUpdater;
        this.context     = context;
    }

    public void setMapFragmentOSM(MapFragmentOSM mapFragmentOSM) {
        this.mapFragmentOSM = mapFragmentOSM;
    }
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }
    /**
     * Existing timers are cancelled first, so calling init twice leaves one pair running rather
     * than two.
     */
    public void init() {
        if(sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if(fastTimer != null) {
            fastTimer.cancel();
            fastTimer = null;
        }
        Log.v("sendTimer", "createTimedCommunication - timerStartDelay:" + timerStartDelay + ", timerRateDelay:" + timerRateDelay);
        sendTimer = new Timer();
        // This task runs on the timer's own thread, not the UI thread.
        sendTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.v("sendTimer", "network:" + Tools.isNetworkOK(context));
                Log.v("sendTimer", activity != null ? "activity OK" : "activity null");
                // The five calls are issued back to back with a null listener, so none of them
                // waits for another's requests to answer.
                if(activity != null && Tools.isNetworkOK(context)&& LovciVrcholu.getDatabaseHelper() != null
                        && LovciVrcholu.getDatabaseHelper().getLoggedUser() != null) {
                    timedCommunicationNewPlaces(null);
                    timedCommunicationImages(null);
                    timedCommunicationPlacesVisited(null);
                    timedCommunicationFriends(null);
                    timedCommunicationMessages(null);
                }
                else {
                    Log.v("sendTimer", "something is wrong");
                }
            }
        }, timerStartDelay, timerRateDelay);

        fastTimer = new Timer();
        fastTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Speed is measured whenever the database helper exists, regardless of login,
                // network or activity.
                if(LovciVrcholu.getDatabaseHelper() != null) {
                    UserDeviceUpdater.measureNetworkSpeed();

                    if(mapFragmentOSM != null && mapFragmentOSM.getActivity() != null) {

                        // Both calls touch views, so they are posted to the UI thread.
                        // TimerTask is accepted here only because it implements Runnable.
                        mapFragmentOSM.getActivity().runOnUiThread(new TimerTask() {
                            @Override
                            public void run() {
                                mapFragmentOSM.setNoInternetVisibility();
                                mapFragmentOSM.setWeatherWarningVisibility();
                            }
                        });
                    }
                }
            }
        }, 500L, timerFastRateDelay);
    }


    /**
     * Nulling the fields lets a later init or a second destroy call see that nothing is scheduled.
     */
    public void destroyTimedCommunication() {
        if(sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if(fastTimer != null) {
            fastTimer.cancel();
            fastTimer = null;
        }
    }


    /**
     * The private overloads used by the timer bind the stored activity field. The public overloads
     * let a caller pass its own activity and a listener to learn when one sync finishes.
     */
    private void timedCommunicationImages(final TaskListener taskListener) {
        timedCommunicationImages(activity, taskListener);
    }

    /**
     * Uploads each unsent image whose place can be found. It finishes through countImageDone,
     * which fires the listener after the last send or skip is counted.
     */
    public void timedCommunicationImages(final Activity activity, final TaskListener taskListener) {

        final List<Image> imagesToSend = LovciVrcholu.getDatabaseHelper().getAllImagesUnsended();

        Log.v("sendTimer", "imagesToSend:" + imagesToSend);

        if (imagesToSend != null && imagesToSend.size() != 0) {
            // A one-element array, so the anonymous callbacks can update a counter shared with
            // this loop; a plain local would have to be final.
            final int[] count = {0};
            for (int i = 0; i < imagesToSend.size(); i++) {
                final Image image = imagesToSend.get(i);
                final Place place = LovciVrcholu.getDatabaseHelper().getVrcholekById(image.placeId);

                // Only images with an activity, a known place and a file are sent. The others are
                // counted as done at once, so the total still reaches the list size.
                if (activity != null && image != null && place != null && image.imageFile != null) {
                    PlaceUpdater.sendUserPeakImage(activity, new TaskListener() {
                        @Override
                        public void taskMessage(Runnable runnable, String text) {

                        }

                        @Override
                        public void threadComplete(Runnable runnable, int action, int result, String text, String data, Object aux) {
                            // On a result of 200 the image is reloaded by file name and saved with
                            // sended set to true. Any other result leaves the stored row
                            // unchanged.
                            if (result == 200) {
                                Image imageSended = LovciVrcholu.getDatabaseHelper().getPlaceImage(image.fileName);
                                imageSended.sended = true;
                                LovciVrcholu.getDatabaseHelper().updateImage(imageSended);
                            }
                            countImageDone(count, imagesToSend.size(), taskListener);
                        }
                    }, place, image);
                }
                else {
                    // An image without a file is deleted from the database rather than kept. An
                    // image skipped for another reason stays as it is.
                    if(image.imageFile == null) {
                        LovciVrcholu.getDatabaseHelper().deleteImage(image);
                    }
                    countImageDone(count, imagesToSend.size(), taskListener);
                }
            }
        }
        else {
            // With nothing to send, the listener is told at once, using the same zeroed arguments
            // as on normal completion.
            if (taskListener != null) {
                taskListener.threadComplete(null, 0, 0, null, null, null);
            }
        }

    }

    /**
     * Counts one finished image and reports completion when the count reaches size. Example: three
     * images, one without a file. The loop counts that one (1), and the two sends answer (2, then
     * 3). At 3 == size, badges update and the listener fires once.
     */
    private void countImageDone(int[] count, int size, TaskListener taskListener) {
        boolean done;
        // The increment and the comparison share one lock. So exactly one caller sees the count
        // equal size, even if callbacks and the loop run on different threads.
        synchronized (count) {
            count[0]++;
            done = count[0] == size;
        }
        // Badges are refreshed only when a listener is supplied. The timer path passes null, so
        // here it neither refreshes badges nor notifies anyone.
        if (done && taskListener != null) {
            dataUpdater.updateBadges();
            taskListener.threadComplete(null, 0, 0, null, null, null);
        }
    }

    private void timedCommunicationPlacesVisited(final TaskListener taskListener) {
        timedCommunicationPlacesVisited(activity, taskListener);
    }

    /**
     * Sends every unsent visit when an activity is present. The listener fires once the number of
     * answers reaches the list size, and an empty or null list reports completion at once.
     */
    public void timedCommunicationPlacesVisited(final Activity activity, final TaskListener taskListener) {

        final List<CheckInPoint> userVrcholekToSend = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstivenUnsended();

        Log.v("sendTimer", "userVrcholekToSend:" + userVrcholekToSend);

        if (userVrcholekToSend != null && userVrcholekToSend.size() != 0) {
            final int[] count = {0};

            for (int i = 0; i < userVrcholekToSend.size(); i++) {
                final CheckInPoint uv = userVrcholekToSend.get(i);

                if (activity != null) {
                    PlaceUpdater.sendUserOnPeak(activity, new TaskListener() {
                        @Override
                        public void taskMessage(Runnable runnable, String text) {

                        }

                        @Override
                        public void threadComplete(Runnable runnable, int action, int result, String text, String data, Object aux) {
                            // A successful visit is stored again as sent by deleting and then
                            // reinserting the same object with sended set.
                            if (result == 200) {
                                uv.sended = true;
                                LovciVrcholu.getDatabaseHelper().deleteUserVrcholek(uv);        //TODO zpozdit
                                LovciVrcholu.getDatabaseHelper().insertUserVrcholek(uv);
                            }
                            count[0]++;
                            // Fires once the callback count reaches the list size. With three
                            // visits, it fires on the third answer, whatever each result was.
                            if (count[0] >= userVrcholekToSend.size()) {
                                if (taskListener != null) {
                                    dataUpdater.updateBadges();
                                    taskListener.threadComplete(null, 0, 0, null, null, null);
                                }
                            }
                        }
                    }, uv);
                }
            }
        }
        else {
            if (taskListener != null) {
                taskListener.threadComplete(null, 0, 0, null, null, null);
            }
        }

    }

    private void timedCommunicationNewPlaces(final TaskListener taskListener) {
        timedCommunicationNewPlaces(activity, taskListener);
    }

    /**
     * Sends each new place found unsent. Unlike images and visits, nothing local is changed here
     * after an answer.
     */
    public void timedCommunicationNewPlaces(final Activity activity, final TaskListener taskListener) {

        final List<Place> placesToSend = LovciVrcholu.getDatabaseHelper().getAllVrcholekNewUnsended();

        Log.v("sendTimer", "placesToSend:" + placesToSend);

        if (placesToSend != null && placesToSend.size() != 0) {
            final int[] count = {0};

            for (int i = 0; i < placesToSend.size(); i++) {
                final Place p = placesToSend.get(i);

                if (activity != null) {
                    PlaceUpdater.sendUserPeak(activity, new TaskListener() {
                        @Override
                        public void taskMessage(Runnable runnable, String text) {

                        }

                        @Override
                        public void threadComplete(Runnable runnable, int action, int result, String text, String data, Object aux) {
                            // Every answer counts toward completion, whatever its result code.
                            count[0]++;
                            if (count[0] >= placesToSend.size()) {
                                if (taskListener != null) {
                                    taskListener.threadComplete(null, 0, 0, null, null, null);
                                }
                            }
                        }
                    }, p);
                }
            }
        }
        else {
            if (taskListener != null) {
                taskListener.threadComplete(null, 0, 0, null, null, null);
            }
        }

    }

    private void timedCommunicationFriends(final TaskListener taskListener) {
        timedCommunicationFriends(activity, taskListener);
    }

    /**
     * Compares the friend list before and after UserDeviceUpdater.updateFriends and posts a
     * notification for each change it finds. The listener is notified once the comparison ends.
     */
    public void timedCommunicationFriends(final Activity activity, final TaskListener taskListener) {


        // This snapshot is taken before the update, so the callback can compare it with what the
        // database holds afterwards.
        final List<Friend>      friendsOld              = LovciVrcholu.getDatabaseHelper().getAllFriends();
        final HashMap<Long, Friend> friendsOldHashMap       = new HashMap<>();

        if(friendsOld != null) {
            for (Friend friend : friendsOld) {
                friendsOldHashMap.put(friend.id, friend);
            }
        }

        UserDeviceUpdater.updateFriends(activity, false, new TaskListener() {
            @Override
            public void taskMessage(Runnable runnable, String text) {

            }

            @Override
            public void threadComplete(Runnable runnable, int action, int result, String text, String data, Object aux) {
                //prejdem zpres nactene friendsNew a hledam kamarada
                //je ve friendsOld?
                //- NE
                //-- dam notifikaci

                final List<Friend>      friendsNew              = LovciVrcholu.getDatabaseHelper().getAllFriends();
                // Indexed by id, so the later check for friends missing from the new list runs in
                // constant time per friend.
                final HashMap<Long, Friend> friendsNewHashMap       = new HashMap<>();
                if(friendsNew != null) {
                    for (Friend friend : friendsNew) {
                        friendsNewHashMap.put(friend.id, friend);
                    }

                    // Example: before = {1: accepted 0}; after = {1: accepted 1, 2: all flags 0}.
                    // Friend 2 gets a new-request notice and friend 1 gets an accepted notice. The
                    // name replaces #user in each text.
                    for (Friend friendN : friendsNew) {
                        String userName = friendN.getFriendName(LovciVrcholu.getDatabaseHelper().getLoggedUser());
                        // A friend missing from the snapshot gets a new-request notice only when
                        // all three request flags are 0. If any flag is set, the else branch finds
                        // friendO null and posts nothing.
                        if (!friendsOldHashMap.containsKey(friendN.id) && friendN.requestAccepted == 0 && friendN.requestDeclines == 0 && friendN.requestDeleted == 0) {
                            Tools.createNotification(activity, 240, activity.getString(R.string.friend_request_title), activity.getString(R.string.friend_request_new).replace("#user", userName));
                        } else {
                            Friend friendO = friendsOldHashMap.get(friendN.id);
                            // Only the first changed flag is reported, checked in the order
                            // accepted, deleted, declined.
                            if (friendO != null && friendN.requestAccepted != friendO.requestAccepted) {
                                Tools.createNotification(activity, 240, activity.getString(R.string.friend_request_title), activity.getString(R.string.friend_request_accepted).replace("#user", userName));
                            } else if (friendO != null && friendN.requestDeleted != friendO.requestDeleted) {
                                Tools.createNotification(activity, 240, activity.getString(R.string.friend_request_title), activity.getString(R.string.friend_request_deleted).replace("#user", userName));
                            } else if (friendO != null && friendN.requestDeclines != friendO.requestDeclines) {
                                Tools.createNotification(activity, 240, activity.getString(R.string.friend_request_title), activity.getString(R.string.friend_request_declined).replace("#user", userName));
                            }
                        }
                    }
                }
                // Friends present in the snapshot but missing from the new list are reported as
                // deleted.
                if(friendsOld != null) {
                    for (Friend friendO : friendsOld) {
                        if (!friendsNewHashMap.containsKey(friendO.id)) {
                            String userName = friendO.getFriendName(LovciVrcholu.getDatabaseHelper().getLoggedUser());
                            Tools.createNotification(activity, 240, activity.getString(R.string.friend_request_title), activity.getString(R.string.friend_request_deleted).replace("#user", userName));
                        }
                    }
                }

                // The listener is notified whatever result updateFriends reported, because the
                // comparison runs on every callback.
                if (taskListener != null) {
                    taskListener.threadComplete(null, 0, 0, null, null, null);
                }
            }
        });

    }


    private void timedCommunicationMessages(final TaskListener taskListener) {
        timedCommunicationMessages(activity, taskListener);
    }

    /**
     * Message fetching is handed to MessagesUpdater, which receives the caller's listener directly
     * rather than one wrapped here.
     */
    private void timedCommunicationMessages(final Activity activity, final TaskListener taskListener) {
        Log.v("sendTimer", "timedCommunicationMessages");
        MessagesUpdater.getAllMessages(activity, taskListener, false);
    }


}
