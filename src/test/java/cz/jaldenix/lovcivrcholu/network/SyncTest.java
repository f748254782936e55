package cz.jaldenix.lovcivrcholu.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        AtomicInteger registered = new AtomicInteger(-1), login = new AtomicInteger(-1), sync = new AtomicInteger(-1);

        UserDeviceUpdater.registerUserAnonymous(splash, done(registered));
        waitFor("registration", () -> registered.get() != -1, 10000);
        User user = db.getLoggedUser();
        assertTrue(user.isAnonymous());
        UserDeviceUpdater.loginUser(splash, done(login), user.getUserName(), user.getPasswd());
        waitFor("login", () -> login.get() != -1, 10000);
        assertEquals(200, login.get());
        User logged = db.getLoggedUser();
        assertEquals(StubBackend.userId(user.getUserName()), logged.id);
        assertEquals(user.getToken(), logged.getToken());
        assertTrue(logged.getToken() != null && !logged.getToken().isEmpty());

        CommonSettings.putCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD", "-1,23");
        splash.getDataUpdater().updateAll(splash, false, done(sync));
        waitFor("sync", () -> sync.get() != -1, 30000);
        assertEquals(200, sync.get());
        assertEquals(2, db.getAllCountries().size());
        assertEquals(List.of(110L, 111L, 112L, 113L), db.getAllVrcholek().stream().map(p -> p.id).sorted().collect(Collectors.toList()));
    }

    /**
     * J16: the network activity bar names the running task on the splash and main screens; the
     * map's no-internet icon follows the connection when the timer runs after the user comes
     * back, and coming back restarts the timed tasks (J43) rather than adding another schedule.
     */
    @Test
    public void connectivityAndSyncStateAreShown() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);
        splash.findViewById(R.id.b_anonymous).performClick();
        assertEquals(splash.getString(R.string.processing).replace("%text%", splash.getString(R.string.userReg)),
                ((TextView) splash.findViewById(R.id.networkActivityText)).getText().toString());

        ActivityController<MainActivity> controller = openMainAfterFirstRangeChoice(splash);
        MainActivity main = controller.get();
        View icon = main.findViewById(R.id.noInternetConnection);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        long timers = timerThreads();
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().resume().postResume();
        waitFor("no-internet icon", () -> icon.getVisibility() == View.VISIBLE, 5000);
        shadowOf(cm).setActiveNetworkInfo(network);
        controller.pause().resume().postResume();
        waitFor("no-internet icon hidden", () -> icon.getVisibility() == View.GONE, 5000);
        waitFor("one schedule of timed tasks", () -> timerThreads() <= timers, 5000);

        AtomicInteger points = new AtomicInteger(-1);
        UserDeviceUpdater.updateUserPoints(main, done(points));
        assertEquals(main.getString(R.string.processing).replace("%text%", main.getString(R.string.updateUserOnPeaks)),
                ((TextView) main.findViewById(R.id.networkActivityText)).getText().toString());
        waitFor("task done", () -> points.get() != -1, 10000);
    }

    /**
     * J43: a check-in stored unsent while offline reaches the backend through the timed tasks
     * (first round one minute after MainActivity comes up), which also fetch the user's messages.
     */
    @Test
    public void timedTasksSendUnsentCheckInAndFetchMessages() {
        startLoggedIn();
        DatabaseHelper db = LovciVrcholu.getDatabaseHelper();
        User user = db.getLoggedUser();
        Place snezka = db.getVrcholekById(101);
        db.setVrcholekNavstiven(user, snezka, System.currentTimeMillis(), snezka.log, snezka.lat);
        StubBackend.systemMessage(user.id, "Welcome to the hunt");
        assertEquals(1, db.getAllVrcholekNavstivenUnsended().size());

        waitFor("timed round", () -> db.getAllVrcholekNavstivenUnsended().isEmpty() && !db.getAllMessages().isEmpty(), 80000);
        assertTrue(StubBackend.asUser(user.getUserName(), "GET", "/getUserPoints", null).contains("\"places\":1"));
        assertEquals("Welcome to the hunt", db.getAllMessages().get(0).text);
    }

    /** Live timer threads; timers nothing refers to are collected first. */
    private static long timerThreads() {
        System.gc();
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
