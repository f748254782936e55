/*
 * Queues network tasks and runs them one at a time, shows a sliding status bar naming the current
 * task, and coordinates a staged data sync with the server. Tasks and their descriptions sit in
 * two parallel synchronized lists: the head of each is the running task, and its completion
 * callback removes the head and starts the next. setDownloadStatusListener binds an activity and a
 * root view, and createPopUp then builds an internal listener that animates the bar;
 * unsetDownloadStatusListener releases them again. updateAll first sends pending visited places,
 * then fetches table versions and, throttled by timestamps kept in common settings, schedules
 * uploads and downloads, counting them so the caller's listener fires once after the last one
 * finishes. updateBadges compares completed badges before and after a badge refresh and shows a
 * popup for each newly completed one.
 */
package cz.jaldenix.lovcivrcholu.network;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.DownloadStatusListener;
import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Log;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.TableVersion;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.network.updators.BadgeUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.CommonUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.CountryUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.LocalityUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.MountainsUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.RatingUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NewBadgePopup;
import cz.jaldenix.lovcivrcholu.utils.ui.BadgeComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DataUpdater {
    public final static String URL = "https://api.example/api";
    public final static String IMAGE_THUMB = "/imageThumbnail";
    public final static String IMAGE = "/image";
    public final static String IMAGE_RANDOM = "/imageRandom";
    public final static String IMAGE_ROTATE = "/imageRotate90";

    public final static String MAP_GET_MAP = "/getMapFile";
    public final static String MAP_GET_TILE = "/getTile/{z}/{x}/{y}";
    public final static String MAP_GET_FILE_SIZE = "/getMapFileSize";
    public final static String MAP_GET_FILES_META = "/getMapFilesMetadata3";

    public final static String COUNTRY = "/country";
    public final static String LOCALITY = "/locality";
    public static final String PING = "/ping";
    public final static String MOUNTAINS = "/mountains";
    public final static String MOUNTAINS_ALL = "/mountainsAll";
    public final static String MAP_WEATHER_COMPLETE = "/getWeatherComplete";
    public final static String MAP_WEATHER_ALERTS = "/getWeatherAlerts";
    public final static String MAP_WEATHER_SIMPLE = "/getWeatherSimple";
    public final static String FIND_GEO_POSITION = "/findGeographicPosition";
    public final static String DIRECTIONS = "/getMapHikingDirections";
    public final static String GET_ALTITUDE = "/getAltitude";
    public final static String GET_FIND_POIS = "/mapPOIs";
    public final static String GET_BADGE_CERTIFICATE = "/getBadgeCertificate";
    public final static String PEAK = "/peak";
    public final static String IMAGES_PLACE = "/imagesPlace";
    public final static String IMAGES_LAST = "/imagesPlaceLast";
    public final static String IMAGES_PLACE_UPDATE = "/imagesPlaceUpdate";
    public final static String PEAK_POST = "/peakPost";
    public final static String QUIZ_INSERT = "/quizInsert";
    public final static String QUIZES = "/quizes";
    public final static String TABLE_VERSIONS = "/tableVersions";
    public final static String RATING_OVERALL = "/ratingOverall";
    public final static String RATINGS_OVERALL = "/ratingsOverall";
    public final static String RATINGS_PLACE_UPDATE = "/ratingsPlaceUpdate";
    public final static String PEAKS = "/peaks";
    public final static String MOUNTAINS_UPDATE_DATE = "/mountainsUpdateDate";
    public final static String PEAKS_UPDATE_DATE = "/peaksUpdateDate";
    public final static String MOUNTAINS_UPDATE = "/mountainsUpdate";
    public final static String PEAKS_UPDATE = "/peaksUpdate";
    public final static String BADGES_GET = "/badgesUpdateNew";
    public final static String BADGES_UPDATE = "/badgesUpdate";
    public final static String RATING = "/rating";
    public final static String COUNTRIES = "/countries";
    public final static String COUNTRIES_UPDATE = "/countriesUpdate";
    public final static String COUNTRIES_UPDATE_DATE = "/countriesUpdateDate";
    public final static String LOCALITIES = "/localities";
    public final static String LOCALITIES_UPDATE = "/localitiesUpdate";
    public final static String LOCALITIES_UPDATE_DATE = "/localitiesUpdateDate";
    public final static String FIREBASE_TOKEN = "/firebaseToken";
    public final static String STATS = "/stats";
    public final static String USER_AVATAR = "/userAvatar";
    public final static String USER_FRIENDS_AVATAR = "/friendAvatar";
    public final static String MESSAGES = "/getMessages";
    public final static String DEVICE_REGISTER = "/deviceregister";
    public final static String USER_LOGIN = "/userlogin";
    public final static String USER_REGISTER = "/userregister";
    public final static String USER_ANNONIM = "/userregisterannonimous";
    public final static String USER_POINTS = "/getUserPoints";
    public final static String PASSWORD_RESET = "/passwordResetRequest";
    public final static String DELETE_USER = "/userDelete";
    public final static String UPDATE_USER = "/userUpdate";
    public static final String USER_FRIEND_CREATE = "/userCreateFriendRequest";
    public static final String USER_FRIEND_UPDATE = "/userUpdateFriendRequest";
    public static final String UPDATE_USER_CHECK_PEAK = "/userCheckPeakUpdate";
    public static final String USER_CHECK_PEAK = "/userCheckPeak";
    public static final String USER_FRIENDS_UPDATE = "/friendsUpdate";
    public final static String ROUTE_DETAIL = "/routeDetail";
    public final static String ROUTE_POST = "/routePost";
    public final static String ROUTES_LIST_UPDATE = "/routesListUpdate";
    public static final String MESSAGE_POST = "/postMessage";
    public static final String IS_TOKEN_VALID = "/istokenvalid";
    public static final String DOWNLOAD_DATA_UPDATER_FORM = "/dataUpdaterFormData";

    /**
     * 3,600,000 ms is one hour, the shortest gap between small updates in updateAll, checked as
     * the current time minus the stored "lastSmallUpdate" value.
     */
    public static final long UPDATE_PERIOD = 3600000;
    /**
     * 43,200,000 ms is 12 hours, the shortest gap between full table downloads, tracked under the
     * "lastFullUpdate" setting.
     */
    public static final long UPDATE_BIG_PERIOD = 43200000;

    public static LovciVrcholu application;
    private static final String TAG = "DataUpdater";
    /**
     * The application object from the constructor, handed to each new TimedTasks.
     */
    LovciVrcholu context;
    /**
     * Current activity, used to post to the UI thread, read strings and build badge views; set by
     * setDownloadStatusListener, tableVersions and updateAll, and cleared by unsetReferences.
     */
    public Activity activity;
    public View anchor;
    /**
     * Queue of network tasks whose head is the one running; the list is synchronized, and compound
     * steps also lock it because completions arrive on task threads.
     */
    private List<NetworkTask> tasks;
    /**
     * Descriptions kept in step with tasks; the head names the running task in the status text,
     * and a null entry means the task shows no text.
     */
    private List<String> tasksDsc;
    private TimedTasks timedTasks;
    /**
     * ui
     */
    private ValueAnimator animator;
    /**
     * Status bar found in the bound view; it is hidden by a bottom margin of -48dp and shown at
     * margin 0.
     */
    private RelativeLayout networkActivity;
    private TextView networkActivityText;
    private View view;
    /**
     * The caller's listener; internalDownloadStatusListener is the one built by createPopUp and
     * drives the bar itself.
     */
    private DownloadStatusListener downloadStatusListener;
    private DownloadStatusListener internalDownloadStatusListener;

    private DataUpdater() {
    }

    /**
     * Both lists are wrapped as synchronized because completion callbacks remove their heads from
     * task threads; the timed schedule starts as soon as the updater exists.
     */
    public DataUpdater(LovciVrcholu context) {
        this.context = context;
        tasks = Collections.synchronizedList(new ArrayList<>());
        tasksDsc = Collections.synchronizedList(new ArrayList<>());
        createTimedCommunication();
    }

    private void createTimedCommunication(){
        // The earlier schedule is stopped first, so only one runs.
        if(timedTasks != null) {
            timedTasks.destroyTimedCommunication();
        }
        timedTasks = new TimedTasks(this, context);
        timedTasks.init();
    }

    /**
     * After this, getTimedTasks returns null until createTimedCommunication runs again, which
     * setDownloadStatusListener does.
     */
    public void destroyTimedCommunication(){
        Log.v(TAG,"destroyTimedCommunication");
        if(timedTasks != null) {
            timedTasks.destroyTimedCommunication();
            timedTasks = null;
        }
    }

    public TimedTasks getTimedTasks(){
        return timedTasks;
    }

    static User loggedUser;

    public static final int ITEM_STATUS_OK = 0;
    public static final int ITEM_STATUS_DELETE = 1;
    public static final int ITEM_STATUS_UPDATE = 2;
    public static final int ITEM_STATUS_DOWNLOAD = 3;
    public final static int ITEM_STATUS_RESEND = 4;

    /**
     * Takes a snapshot of the badges completed now, keyed by id, then refreshes user badges and,
     * on the UI thread, shows a popup for each badge that is completed afterwards but absent from
     * the snapshot. Example: ids 3 and 7 completed before, 3, 7 and 9 after, so only badge 9 gets
     * a popup.
     */
    public void updateBadges(){
        SparseArray<Badge> badgesCompletedOld = new SparseArray<>();
        for(Badge badge : Badge.getAllBadges()){
            // Without an activity no BadgeComponent can be built, so the snapshot stays empty and
            // the request below is not sent either.
            if(activity == null){
                break;
            }
            BadgeComponent badgeView = new BadgeComponent(activity);
            badgeView.initBadge(badge);
            if(badgeView.isCompleted()) {
                badgesCompletedOld.put((int) badge.id, badge);
            }
        }
        Log.v("updateBadges","badgesCompletedOld:"+badgesCompletedOld.size());
        if(activity != null) {
            BadgeUpdater.getUserBadges(activity, new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int what, int response, String obj, String key, Object objData) {
                    // The activity is checked again because unsetReferences may clear it while the
                    // badge request is running.
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<Badge> badgesCompletedNew = new ArrayList<>();
                                for (Badge badge : Badge.getAllBadges()) {
                                    BadgeComponent badgeView = new BadgeComponent(activity);
                                    badgeView.initBadge(badge);
                                    // A badge already in the snapshot is skipped, so repeated
                                    // refreshes do not show the same popup twice.
                                    if (badgeView.isCompleted() && badgesCompletedOld.get((int) badge.id) == null) {
                                        badgesCompletedNew.add(badge);
                                    }
                                }
                                Log.v("updateBadges", "badgesCompletedNew:" + badgesCompletedNew.size());
                                if (badgesCompletedNew != null && !badgesCompletedNew.isEmpty()) {
                                    for(Badge badgeNew:badgesCompletedNew){
                                        NewBadgePopup newBadgePopup = new NewBadgePopup(activity,badgeNew);
                                        newBadgePopup.setCanceledOnTouchOutside(true);
                                        newBadgePopup.setCancelable(true);
                                        newBadgePopup.show();
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {

                }
            });
        }
    }

    /**
     * Binds the activity and the caller's listener and restarts the timed schedule. The bar lookup
     * is posted to the view, so createPopUp runs later on the UI thread; until then the internal
     * listener is null and the bar does not react.
     */
    public void setDownloadStatusListener(Activity activity, View view, DownloadStatusListener downloadStatusListener){
        this.downloadStatusListener = downloadStatusListener;
        this.activity = activity;
        createTimedCommunication();
        if(view != null && activity != null) {
            this.view = view;
            view.post(new Runnable() {
                @Override
                public void run() {
                    createPopUp();
                }
            });
        }
    }

    /**
     * Both listeners are cleared first so no more text is pushed. If an animation is running, the
     * bar is hidden with release set, and references are dropped when that animation ends;
     * otherwise they are dropped at once.
     */
    public void unsetDownloadStatusListener(){
        this.downloadStatusListener = null;
        internalDownloadStatusListener = null;
        if(animator != null && animator.isRunning()){
            hideInfoWindow(true);
        }else {
            unsetReferences();
        }
    }

    /**
     * Unlike destroyTimedCommunication, this stops the schedule but keeps the timedTasks
     * reference.
     */
    private void unsetReferences(){
        Log.v(TAG,"unsetReferences");
        this.activity = null;
        view = null;
        networkActivity = null;
        networkActivityText = null;
        if(timedTasks != null) timedTasks.destroyTimedCommunication();
    }

    /**
     * Slides the bar down to -48dp over 300 ms. It returns early when there is no bar or the
     * margin is already at the hidden value.
     */
    private void hideInfoWindow(boolean release){
        if(networkActivity == null){
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkActivity.getLayoutParams();
        final int finalMargin = Tools.convertDpToPx(activity,-48);
        if(params.bottomMargin == finalMargin){
            return;
        }
        // The animation always starts from 0, whatever the current margin is.
        animator = ValueAnimator.ofInt(0,finalMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.bottomMargin = (int) animation.getAnimatedValue();
                if(networkActivity != null) {
                    networkActivity.requestLayout();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The end value is set explicitly because onAnimationEnd also runs after a cancel,
                // so the bar always settles fully hidden.
                params.bottomMargin = finalMargin;
                if(networkActivity != null) {
                    networkActivity.requestLayout();
                }
                // release is true only on the path from unsetDownloadStatusListener, so references
                // are cleared only after the slide has finished.
                if(release){
                    unsetReferences();
                }
            }
        });
        animator.setDuration(300);
        if(activity != null) {
            // The animation is started on the UI thread through the activity, and is not started
            // when no activity is bound.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animator.start();
                }
            });
        }
        // The text is cleared right away, before the slide finishes.
        if(networkActivityText != null) {
            networkActivityText.setText("");
        }
    }

    /**
     * Slides the bar up from -48dp to 0 over 300 ms, or returns early when it is already shown. It
     * is called only from the downloadStart runnable, so it starts the animator directly on the UI
     * thread.
     */
    private void showInfoWindow(){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkActivity.getLayoutParams();
        if(params.bottomMargin == 0){
            return;
        }
        animator = ValueAnimator.ofInt(Tools.convertDpToPx(activity,-48),0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.bottomMargin = (int) animation.getAnimatedValue();
                networkActivity.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                params.bottomMargin = 0;
                networkActivity.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
        // The text is cleared here, and showLoadDialog, called right after in downloadStart, fills
        // it with the head task's description.
        if(networkActivityText != null) {
            networkActivityText.setText("");
        }
    }

    /**
     * Looks up the bar and its text in the bound view, then builds the internal listener. That
     * listener moves every text change, show and hide onto the UI thread through the activity.
     */
    private void createPopUp(){
        if(view == null){
            return;
        }
        networkActivity = (RelativeLayout) view.findViewById(R.id.networkActivity);
        networkActivityText = (TextView) view.findViewById(R.id.networkActivityText);

        internalDownloadStatusListener = new DownloadStatusListener() {
            @Override
            public void textChanged(String text) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(networkActivity != null){
                            if(networkActivityText != null) {
                                // BadTokenException is caught so a text update arriving for a
                                // window that is no longer valid is dropped without a crash.
                                try {
                                    networkActivityText.setText(text);
                                }
                                catch (WindowManager.BadTokenException ex){

                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void downloadStop() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideInfoWindow(false);
                    }
                });
            }

            @Override
            public void downloadStart() {
                // The bar is shown only when the head task has a description; tasks queued without
                // one run without showing the bar.
                if(tasksDsc.size() > 0 && tasksDsc.get(0) != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInfoWindow();
                            showLoadDialog();
                        }
                    });
                }
            }
        };
    }

    /**
     * The count includes the running head task.
     */
    public int getTasks(){
        if(tasks != null) {
            return tasks.size();
        }
        return 0;
    }

    /**
     * Appends at the end of the queue: both branches of the ternary give tasks.size().
     */
    public void addNetworkTask(NetworkTask task, String dsc){
        // The position is read and used under the queue's lock: a finishing task removes the head
        // from its own thread.
        synchronized (tasks) {
            addNetworkTask(tasks.size() == 0?0:tasks.size(),task,dsc);
        }
    }

    /**
     * Runs the task at once, outside the queue: it is not tracked, does not wait for other tasks
     * and shows no status text.
     */
    public void addNetworkTaskAsync(NetworkTask task, String dsc){
        task.execute();
    }

    /**
     * Ignores a null task or one already running. The listener attached here removes the head of
     * both lists on completion and starts the next task, so each completion moves the queue
     * forward by one; this relies on the task that completes being the head.
     */
    private void addNetworkTask(int pos, NetworkTask task, String dsc){
        if (task != null && !task.running) {
            task.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int what, int response, String obj, String key, Object objData) {
                    synchronized (tasks) {
                        if (tasks.size() > 0) {
                            tasks.remove(0);
                        }
                        if (tasksDsc.size() > 0) {
                            tasksDsc.remove(0);
                        }
                        startNextTask();
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {
                    if (downloadStatusListener != null) {
                        if(tasksDsc.size() > 0 && tasksDsc.get(0) != null) {
                            // Progress text is the "processing" string with %text% replaced by the
                            // head description, followed by the message. Example: description
                            // "Peaks" and message "50 %" give the template filled with Peaks, then
                            // " 50 %".
                            downloadStatusListener.textChanged(activity.getString(R.string.processing).replace("%text%", tasksDsc.get(0)) + " " + message);
                        }
                    }
                    if (internalDownloadStatusListener != null) {
                        if(tasksDsc.size() > 0 && tasksDsc.get(0) != null) {
                            internalDownloadStatusListener.textChanged(activity.getString(R.string.processing).replace("%text%", tasksDsc.get(0)) + " " + message);
                        }
                    }
                }
            });
            tasks.add(pos, task);
            // A description is recorded only while an activity is bound.
            if(activity != null) {
                tasksDsc.add(dsc == null || dsc.isEmpty() ? null : dsc);
            }
            // A size of 1 after adding, or a cancelled head, means nothing is running for the
            // queue, so the next task starts now and listeners get downloadStart. Later tasks wait
            // for the completion callback.
            if (tasks.size() == 1 || tasks.get(0).cancel) {
                startNextTask();
                if (downloadStatusListener != null) {
                    downloadStatusListener.downloadStart();
                }
                if (internalDownloadStatusListener != null) {
                    internalDownloadStatusListener.downloadStart();
                }
            }
        }
    }

    /**
     * Every caller holds the tasks lock. After skipping cancelled tasks, it runs the head and
     * refreshes the status text; when the queue is empty it sends downloadStop to both listeners,
     * which hides the bar.
     */
    private void startNextTask(){
        // A cancelled task reports no completion (cancel clears its listeners), so it is dropped
        // here instead of holding the queue.
        while(tasks.size() > 0 && tasks.get(0).cancel) {
            tasks.remove(0);
            if (tasksDsc.size() > 0) tasksDsc.remove(0);
        }
        if(tasks.size() > 0) {
            showLoadDialog();
            tasks.get(0).execute();
        }else {
            if(downloadStatusListener != null) {
                downloadStatusListener.downloadStop();
            }
            if(internalDownloadStatusListener != null) {
                internalDownloadStatusListener.downloadStop();
            }
        }
    }

    private void showLoadDialog(){
        // Locked on the list, so a task finishing on its own thread cannot remove the head
        // between the size check and get(0).
        synchronized (tasksDsc) {
            if (downloadStatusListener != null) {
                if(tasksDsc != null && tasksDsc.size() > 0 && tasksDsc.get(0) != null) {
                    downloadStatusListener.textChanged(activity.getString(R.string.processing).replace("%text%", tasksDsc.get(0)));
                }
            }
            if (internalDownloadStatusListener != null) {
                if(tasksDsc != null && tasksDsc.size() > 0 && tasksDsc.get(0) != null) {
                    internalDownloadStatusListener.textChanged(activity.getString(R.string.processing).replace("%text%", tasksDsc.get(0)));
                }
            }
        }
    }

    /**
     * Cancels every queued task over a copy, so changes to the list from other threads during the
     * loop do not disturb it, then empties the queue.
     */
    public void cancelLoadTasks(){
        if(tasks != null) {
            List<NetworkTask> tasksTmp = new ArrayList<>(tasks);
            for (NetworkTask task : tasksTmp) {
                task.cancel();
            }
            tasks.clear();
        }
    }

    /**
     * Queues the table versions request with the caller's listener when the network is reachable;
     * otherwise it shows a toast, and the listener is not called.
     */
    public void tableVersions(Activity activity, TaskListener taskListener){
        this.activity = activity;
        if(Tools.isNetworkOK(activity)) {
            NetworkTask task = CommonUpdater.getTableVersions(taskListener, false);
            addNetworkTask(task,activity.getString(R.string.updateTablesVersion));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Sends unsent visited places first, then runs the update.
     */
    public void updateAll(Activity activity, boolean autologin, TaskListener taskListener){
        updateUnsended(activity,autologin,taskListener);
    }

    /**
     * Sends the visited places through the timed tasks, and when that completes, whatever its
     * result, runs the four-argument updateAll without forcing.
     */
    private void updateUnsended(Activity activity, boolean autologin, TaskListener taskListener){
        timedTasks.timedCommunicationPlacesVisited(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int what, int response, String obj, String key, Object objData) {
                updateAll(activity, autologin, taskListener, false);
            }

            @Override
            public void taskMessage(Runnable runnable, String message) {

            }
        });
    }

    /**
     * @param taskListener is called when no update is needed or when all updates have finished
     */
    public void updateAll(Activity activity, boolean autologin, TaskListener taskListener, boolean forceUpdate){

        // The activity is stored so that queued tasks and their status texts can use it.
        this.activity = activity;

        // A one-element array, so the anonymous listeners can increment the count of scheduled
        // sub-updates; tl counts completions against it.
        int[] numberOfChecks = {0};

        // The snapshot of stored versions is taken before any forced deletion, and is compared
        // against the lowercase table names sent by the server.
        HashMap<String,TableVersion> tableVersionsOld = LovciVrcholu.getDatabaseHelper().getAllTableVersionsHashMap();
        HashMap<String,TableVersion> tableVersions = new HashMap<>();

        // Forcing clears the small-update timestamp, the stored versions and the version dates, so
        // every check below treats the data as outdated.
        if (forceUpdate) {
            LovciVrcholu.getDatabaseHelper().deleteCommonSettings("lastSmallUpdate");
            LovciVrcholu.getDatabaseHelper().deleteAllTableVersion();
            LovciVrcholu.getDatabaseHelper().resetVersionDates();
        }
        //check if have been downloaded less then one hour ago

        CommonSettings lastUpdateDt = LovciVrcholu.getDatabaseHelper().getCommonSettings("lastSmallUpdate");
        // A missing or empty setting is stored as "0", so the first run always updates, because
        // now minus 0 is far above one hour.
        if(lastUpdateDt == null || lastUpdateDt.VALUE == null || lastUpdateDt.VALUE.isEmpty()){
            lastUpdateDt = new CommonSettings();
            lastUpdateDt.KEY = "lastSmallUpdate";
            lastUpdateDt.VALUE = "0";
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(lastUpdateDt.KEY, lastUpdateDt.VALUE);
        }
        long lastUpdate = Long.parseLong(lastUpdateDt.VALUE);

        // Example: last update at time T, call at T plus 40 minutes, which gives 2,400,000 ms,
        // less than 3,600,000, so the caller gets 200 at once with no network traffic.
        if(new Date().getTime()-lastUpdate < UPDATE_PERIOD && !forceUpdate){
            //updates not needed
            taskListener.threadComplete(null,0,200,null,null, null);
        }else {

            // The timestamp is saved before the requests are sent, so even a failed round blocks
            // another small update for an hour.
            lastUpdateDt.VALUE = "" + new Date().getTime();
            LovciVrcholu.getDatabaseHelper().updateCommonSettings("lastSmallUpdate",lastUpdateDt.VALUE);

            // Shared completion counter for all sub-updates. When the count reaches
            // numberOfChecks, the new table versions are stored and the caller gets 200. Example:
            // three sub-updates scheduled, so the third completion writes the versions.
            TaskListener tl = new TaskListener() {
                int count = 0;

                @Override
                public void threadComplete(Runnable runnable, int what, int response, final String obj, final String key, Object objData) {
                    count++;
                    Log.v("threadComplete",count+" == "+numberOfChecks[0]);
                    if(count >= numberOfChecks[0]){
                        //store new table versions
                        for(Map.Entry<String,TableVersion> tableVersion : tableVersions.entrySet()){
                            if(tableVersionsOld.containsKey(tableVersion.getKey())){
                                LovciVrcholu.getDatabaseHelper().updateTableVersion(tableVersion.getValue());
                            }else {
                                LovciVrcholu.getDatabaseHelper().insertTableVersion(tableVersion.getValue());
                            }
                        }
                        taskListener.threadComplete(null,0,200,null,null, null);
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {

                }
            };

            tableVersions(activity, new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int what, int response, String obj, String key, Object objData) {

                    // Any status other than 200 reports 500 to the caller. A JSON error is only
                    // printed, and the caller is not called back.
                    if(response == 200){
                        try {

                            JSONArray array = new JSONArray(obj);

                            for(int a=0;a<array.length();a++){
                                TableVersion tableVersion = TableVersion.fromJson(array.getJSONObject(a));
                                // Keys are lowercased so they match the fixed names "country",
                                // "locality", "mountains", "place" and "badge" checked below.
                                tableVersions.put(tableVersion.tableName.toLowerCase(),tableVersion);
                            }

                            if (Tools.isNetworkOK(activity)) {

                                //full update every 12 hours
                                CommonSettings lastUpdateDt = LovciVrcholu.getDatabaseHelper().getCommonSettings("lastFullUpdate");
                                // As with the small update, a missing value becomes "0", so the
                                // first full update always runs.
                                if(lastUpdateDt == null || lastUpdateDt.VALUE == null || lastUpdateDt.VALUE.isEmpty()){
                                    lastUpdateDt = new CommonSettings();
                                    lastUpdateDt.KEY = "lastFullUpdate";
                                    lastUpdateDt.VALUE = "0";
                                    LovciVrcholu.getDatabaseHelper().insertCommonSettings(lastUpdateDt.KEY, lastUpdateDt.VALUE);
                                }
                                long lastUpdate = Long.parseLong(lastUpdateDt.VALUE);

                                //upload unsended
                                List<Place> places = LovciVrcholu.getDatabaseHelper().getAllVrcholekNewUnsended();
                                // Unsent new places, visits and images are uploaded on every small
                                // update, whatever the 12-hour throttle says.
                                if (places != null && !places.isEmpty()) {
                                    numberOfChecks[0]++;
                                    timedTasks.timedCommunicationNewPlaces(activity,tl);
                                }
                                //place arrived unsended
                                List<CheckInPoint> checkInPoints = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstivenUnsended();
                                if (checkInPoints != null && !checkInPoints.isEmpty()) {
                                    numberOfChecks[0]++;
                                    timedTasks.timedCommunicationPlacesVisited(activity,tl);
                                }
                                List<Image> images = LovciVrcholu.getDatabaseHelper().getAllImagesUnsended();
                                if (images != null && !images.isEmpty()) {
                                    numberOfChecks[0]++;
                                    timedTasks.timedCommunicationImages(activity,tl);
                                }
                                // Empty branch: inside 12 hours the full part is skipped. Example:
                                // last full update at T, now T plus 5 hours, which gives
                                // 18,000,000 ms, less than 43,200,000, so skipped.
                                if(new Date().getTime()-lastUpdate < UPDATE_BIG_PERIOD && !forceUpdate){
                                }else {

                                    lastUpdateDt.VALUE = "" + new Date().getTime();
                                    LovciVrcholu.getDatabaseHelper().updateCommonSettings("lastFullUpdate",lastUpdateDt.VALUE);

                                    // Each table is downloaded when it has no stored version, its
                                    // version differs from the server's, or the update is forced.
                                    if (!tableVersionsOld.containsKey("country") || tableVersionsOld.get("country").version != tableVersions.get("country").version || forceUpdate) {
                                        //update countries
                                        numberOfChecks[0]++;
                                        CountryUpdater.updateCountries(activity, tl);
                                    }
                                    if (!tableVersionsOld.containsKey("locality") || tableVersionsOld.get("locality").version != tableVersions.get("locality").version || forceUpdate) {
                                        //update localities
                                        numberOfChecks[0]++;
                                        LocalityUpdater.updateLocalities(activity, tl);
                                    }
                                    if (!tableVersionsOld.containsKey("mountains") || tableVersionsOld.get("mountains").version != tableVersions.get("mountains").version || forceUpdate) {
                                        //update mountains
                                        numberOfChecks[0]++;
                                        MountainsUpdater.updateMountains(activity, tl);
                                    }
                                    if (!tableVersionsOld.containsKey("place") || tableVersionsOld.get("place").version != tableVersions.get("place").version || forceUpdate) {
                                        //update places
                                        numberOfChecks[0]++;
                                        PlaceUpdater.updatePeaks(activity, tl);
                                    }
                                    if (!tableVersionsOld.containsKey("badge") || tableVersionsOld.get("badge").version != tableVersions.get("badge").version || forceUpdate) {
                                        //update badges
                                        numberOfChecks[0]++;
                                        BadgeUpdater.getUserBadges(activity, tl);
                                    }

                                    File userAvatar = Tools.getAvatarPath(activity, LovciVrcholu.getDatabaseHelper().getLoggedUser());
                                    // The avatar is downloaded when its file is missing or empty,
                                    // or when forced.
                                    if (!userAvatar.exists() || userAvatar.length() == 0 || forceUpdate){
                                        numberOfChecks[0]++;
                                        UserDeviceUpdater.downloadUserAvatar(activity,tl);
                                    }
                                }
                                //update places rating overall
                                numberOfChecks[0]++;
                                RatingUpdater.updatePlacesOverallRatings(activity,tl);
                                //update user on peaks
                                numberOfChecks[0]++;
                                PlaceUpdater.updateUserOnPeaks(activity,tl);
                                numberOfChecks[0]++;
                                UserDeviceUpdater.updateUserPoints(activity,tl);
                            } else {
                                // Without network only a toast is shown, and the caller's listener
                                // is not called.
                                NotConnectedToast.showNotConnected(activity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        taskListener.threadComplete(null,0,500,null,null, null);
                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {

                }
            });
        }
    }
}
