/*
 * Drives the app's network layer end to end against StubBackend under Robolectric: registration,
 * login and catalogue sync through the updaters, the network bar and no-internet icon, and the
 * timed tasks a resume starts. Requests answer later, so each task gets a listener from done(),
 * which writes its response code into an AtomicInteger preset to -1, and the test polls with
 * waitFor until that value changes. Connectivity is switched through the ConnectivityManager
 * shadow, and the lifecycle through ActivityController.
 */
package cz.jaldenix.lovcivrcholu.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import backend.StubBackend;
import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.SplashActivity;
import cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSMTest;
import cz.jaldenix.lovcivrcholu.model.DatabaseHelper;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;

public class SyncTest extends AppTestBase {

    /**
     * The updaters against the backend: anonymous registration, login with the stored name and
     * password (the user is stored logged with the server's token), then a start-up sync of one
     * selected mountain range stores both countries and only that range's peaks.
     */
    @Test
    public void registrationLoginAndCatalogSyncThroughTheUpdaters() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        DatabaseHelper db = LovciVrcholu.getDatabaseHelper();
        // Each holds -1 until its listener fires and then the response code, so any answer, even a
        // failure, ends the matching wait.
        AtomicInteger registered = new AtomicInteger(-1), login = new AtomicInteger(-1), sync = new AtomicInteger(-1);

        // Registration stores the new user as the logged, anonymous one, whose name and password
        // the login below reuses.
        UserDeviceUpdater.registerUserAnonymous(splash, done(registered));
        waitFor("registration", () -> registered.get() != -1, 10000);
        User user = db.getLoggedUser();
        assertTrue(user.isAnonymous());
        UserDeviceUpdater.loginUser(splash, done(login), user.getUserName(), user.getPasswd());
        waitFor("login", () -> login.get() != -1, 10000);
        assertEquals(200, login.get());
        User logged = db.getLoggedUser();
        // The logged user must carry the id the backend gives that name, and the same non-empty
        // token that was stored at registration.
        assertEquals(StubBackend.userId(user.getUserName()), logged.id);
        assertEquals(user.getToken(), logged.getToken());
        assertTrue(logged.getToken() != null && !logged.getToken().isEmpty());

        // A comma-separated list of ids; with range 23 in it, only that range's four peaks, ids
        // 110 to 113, may be stored.
        CommonSettings.putCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD", "-1,23");
        splash.getDataUpdater().updateAll(splash, false, done(sync));
        waitFor("sync", () -> sync.get() != -1, 30000);
        assertEquals(200, sync.get());
        assertEquals(2, db.getAllCountries().size());
        assertEquals(List.of(110L, 111L, 112L, 113L), db.getAllVrcholek().stream().map(p -> p.id).sorted().collect(Collectors.toList()));
    }

    /**
     * The network activity bar names the running task on the splash and main screens; the
     * map's no-internet icon follows the connection when the timer runs after the user comes
     * back, and coming back restarts the timed tasks rather than adding another schedule.
     */
    @Test
    public void connectivityAndSyncStateAreShown() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);
        splash.findViewById(R.id.b_anonymous).performClick();
        // Read right after the click, with no wait: the bar text is the processing string with
        // %text% replaced by the registration task's name.
        assertEquals(splash.getString(R.string.processing).replace("%text%", splash.getString(R.string.userReg)),
                ((TextView) splash.findViewById(R.id.networkActivityText)).getText().toString());

        ActivityController<MainActivity> controller = openMainAfterFirstRangeChoice(splash);
        MainActivity main = controller.get();
        View icon = main.findViewById(R.id.noInternetConnection);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Timer threads are counted before the resumes, so the last wait below can show that each
        // resume replaced the schedule rather than adding one.
        long timers = timerThreads();
        // With no active network, the resume's timed check must show the icon; restoring the
        // network must hide it again.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume().postResume();
        waitFor("no-internet icon", () -> icon.getVisibility() == View.VISIBLE, 5000);
        shadowOf(cm).setActiveNetworkInfo(network);
        controller.pause().resume().postResume();
        waitFor("no-internet icon hidden", () -> icon.getVisibility() == View.GONE, 5000);
        waitFor("one schedule of timed tasks", () -> timerThreads() <= timers, 5000);
        // the bar shows the running request: the resume's requests finish, and close the bar, first
        waitFor("resume's requests", AppTestBase::requestsDone, 10000);
        // Running the main looper's queued work lets the bar close after those requests, so the
        // text read below belongs to the points task.
        shadowOf(Looper.getMainLooper()).idle();

        AtomicInteger points = new AtomicInteger(-1);
        UserDeviceUpdater.updateUserPoints(main, done(points));
        assertEquals(main.getString(R.string.processing).replace("%text%", main.getString(R.string.updateUserOnPeaks)),
                ((TextView) main.findViewById(R.id.networkActivityText)).getText().toString());
        waitFor("task done", () -> points.get() != -1, 10000);
    }

    /**
     * After the app comes back on the profile screen, the timed tasks (first round one
     * minute later) send a check-in stored unsent and a peak proposed while offline, and fetch a
     * friend request and a message, which are notified; the peak then stands on the map once.
     */
    @Test
    public void timedTasksAfterAResumeOffTheMapSendWhatWaitsAndNotify() {
        ActivityController<MainActivity> controller = startLoggedInController();
        MainActivity main = controller.get();
        waitFor("markers", () -> MapFragmentOSMTest.mapFragment(main).loaded, 10000);
        MapFragmentOSMTest.pass(1500);
        // A dialog that is up once the map has loaded is answered with its No button, so it does
        // not cover the map in the steps below.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_no).performClick();
        DatabaseHelper db = LovciVrcholu.getDatabaseHelper();
        User user = db.getLoggedUser();

        // the network goes down before the new peak is saved: it waits, the popup stays open
        Dialog popup = MapFragmentOSMTest.newPeakPopup(main.findViewById(R.id.map), MapFragmentOSMTest.MEADOW);
        ((EditText) popup.findViewById(R.id.et_peak_title)).setText("Nova hora");
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the save cannot reach the server, so the peak is kept among the
        // new unsent ones and the popup stays open.
        shadowOf(cm).setActiveNetworkInfo(null);
        popup.findViewById(R.id.b_save).performClick();
        assertTrue(popup.isShowing());
        assertEquals(List.of("Nova hora"), titles(db.getAllVrcholekNewUnsended()));
        // A failed save leaves the popup up, so it is dismissed by hand, and the network returns
        // before the resume.
        popup.dismiss();
        shadowOf(cm).setActiveNetworkInfo(network);

        Place snezka = db.getVrcholekById(101);
        // The visit is stored as unsent, as the count of 1 shows, for the timed round to send.
        db.setVrcholekNavstiven(user, snezka, System.currentTimeMillis(), snezka.log, snezka.lat);
        assertEquals(1, db.getAllVrcholekNavstivenUnsended().size());
        StubBackend.friendRequest("karel", user.id);
        StubBackend.systemMessage(user.id, "Welcome to the hunt");
        // Opening the profile takes the app off the map, which is the case this test covers.
        main.findViewById(R.id.ll_profile).performClick();
        waitFor("profile", () -> visible(main, R.id.notifyNearbyPeak), 5000);
        // Stop, restart and resume is the return to the app that restarts the timed tasks; their
        // first round comes a minute later, hence the 80 s wait.
        controller.pause().stop();
        controller.restart().resume().postResume();

        ShadowNotificationManager notifications = shadowOf(main.getSystemService(NotificationManager.class));
        // All four must hold together: both unsent lists empty, the message stored and some
        // notification posted.
        waitFor("timed round", () -> db.getAllVrcholekNavstivenUnsended().isEmpty() && db.getAllVrcholekNewUnsended().isEmpty()
                && !db.getAllMessages().isEmpty() && !notifications.getAllNotifications().isEmpty(), 80000);
        assertTrue(StubBackend.asUser(user.getUserName(), "GET", "/getUserPoints", null).contains("\"places\":1"));
        assertEquals("Welcome to the hunt", db.getAllMessages().get(0).text);
        assertEquals(1, db.getAllFriends().size());
        // Polled rather than read once, since the round's wait ended on any notification; the text
        // is "System: " followed by the message.
        waitFor("the message notification", () -> "System: Welcome to the hunt".equals(String.valueOf(
                notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))), 5000);

        // The backend's exact-title search is read as another user before going back to the map;
        // the answer must carry the local peak's id.
        String stored = StubBackend.asUser("someone", "GET", "/mapPOIs?title=novahora&exactMatch=true", null);
        main.onBackPressed();
        waitFor("map", () -> visible(main, R.id.map), 5000);
        MapView map = main.findViewById(R.id.map);
        // once the map has loaded again, it reloads its peaks when the data manager closes
        waitFor("the map's own reload", () -> false, 2000, true);
        main.findViewById(R.id.dataManager).performClick();
        // Cancelling the data manager makes the map reload its peaks, which must now include the
        // approved one.
        ShadowDialog.getLatestDialog().cancel();
        waitFor("the approved peak on the map", () -> MapFragmentOSMTest.clusterers(map).stream().anyMatch(c -> c.getItems().stream()
                .anyMatch(m -> "Nova hora".equals(m.getTitle()))), 5000);
        // Exactly one stored place and one marker carry the title, although the peak was first
        // kept locally and is now also on the server.
        List<Place> nova = db.getAllVrcholek().stream().filter(p -> p.title.equals("Nova hora")).collect(Collectors.toList());
        assertEquals(1, nova.size());
        assertTrue(stored, stored.contains("\"id\":" + nova.get(0).id + ","));
        assertEquals(1, MapFragmentOSMTest.clusterers(map).stream().mapToLong(c -> c.getItems().stream()
                .filter(m -> "Nova hora".equals(m.getTitle())).count()).sum());
    }

    private static List<String> titles(List<Place> places) {
        return places.stream().map(p -> p.title).collect(Collectors.toList());
    }

    /** Live timer threads; timers nothing refers to are collected first. */
    private static long timerThreads() {
        // System.gc is only a request; an unreferenced timer may still be counted, which the
        // caller's 5 s poll retries.
        System.gc();
        // java.util.Timer names its threads "Timer-" followed by a number, which this prefix
        // matches.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    private static TaskListener done(AtomicInteger result) {
        return new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int what, int response, String obj, String key, Object objData) {
                result.set(response);
            }

            @Override
            public void taskMessage(Runnable runnable, String message) {
            }
        };
    }
}
