/*
 * Every test first installs HostHttps and starts StubBackend, then drives the app with helpers
 * that run Robolectric's main looper until a wanted view state appears. After each test the app's
 * request queue is drained, its database closed and the static state in SQLiteDS, NetworkTask,
 * MainActivity and StubBackend reset, so tests in one run do not see each other's data.
 * openMainAfterFirstRangeChoice expects a SplashActivity already past its login step, which
 * startLoggedInController provides.
 */
package cz.jaldenix.lovcivrcholu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.StubBackend;
import cz.jaldenix.bulbsqlite.SQLiteDS;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.SplashActivity;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;

/**
 * Base of the tests that run the app against the backend replacement (stubs/server): starts it,
 * and after each test closes the app's database and clears what the app keeps in statics, since
 * Robolectric keeps statics between the tests of one run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() {
        HostHttps.install();
        StubBackend.start();
    }

    @After
    public void closeApp() throws Exception {
        try {
            // Skipped when no app instance exists, because requestsDone reads from it.
            if (LovciVrcholu.instance != null) {
                // Requests still queued finish first, so that their answers do not reach the next test.
                waitFor("queued requests", AppTestBase::requestsDone, 5000, true);
            }
        } finally {
            // A test that failed in the app leaves no data for the next one.
            if (LovciVrcholu.instance != null) LovciVrcholu.instance.closeDB();
            // Cleared by reflection, with setAccessible to reach the field whatever its access;
            // the null first argument marks it as static.
            Field instance = SQLiteDS.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // These resets sit in finally, so they still run if the wait above throws.
            NetworkTask.serverErrors = 0;
            NetworkTask.serverDownFrom = null;
            MainActivity.lastKnownLocation = null;
            StubBackend.reset();
        }
    }

    /**
     * From the launcher to MainActivity as a new user does it: anonymous start, the first choice of
     * mountain ranges (the first country's), the start-up sync; then MainActivity is started from
     * the intent SplashActivity sent and shown with the map.
     */
    public static MainActivity startLoggedIn() {
        return startLoggedInController().get();
    }

    /** As startLoggedIn, with the controller that pauses and resumes MainActivity. */
    public static ActivityController<MainActivity> startLoggedInController() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The anonymous button is clicked only once the login form is shown, giving it up to 5
        // seconds to appear.
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);
        splash.findViewById(R.id.b_anonymous).performClick();
        return openMainAfterFirstRangeChoice(splash);
    }

    /**
     * After a login on the splash screen: picks the first country's mountain ranges in the first
     * choice of ranges, waits for the start-up sync and shows the MainActivity that was started.
     */
    public static ActivityController<MainActivity> openMainAfterFirstRangeChoice(SplashActivity splash) {
        // The popup counts as ready when it is the latest dialog and its list has at least one
        // child view; the ranges get up to 20 seconds to arrive.
        waitFor("mountain ranges to choose", () -> ShadowDialog.getLatestDialog() instanceof DataDownloadManagerPopup
                && ((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.expandableList)).getChildCount() > 0, 20000);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((ExpandableListView) popup.findViewById(R.id.expandableList)).getChildAt(0).findViewById(R.id.checkBox).performClick();
        popup.findViewById(R.id.b_save).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below still receives it.
        waitFor("MainActivity started", () -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Robolectric does not launch started activities itself, so MainActivity is built from the
        // captured intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor("map", () -> visible(main.get(), R.id.map), 10000);
        return main;
    }

    /** The app's request queue is empty: every request sent has been answered. */
    public static boolean requestsDone() {
        // Zero pending tasks means no queued request can still deliver an answer.
        return LovciVrcholu.instance.getDataUpdater().getTasks() == 0;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        waitFor(what, condition, timeoutMs, false);
    }

    /** As waitFor; with quietTimeout the timeout only ends the wait. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs, boolean quietTimeout) {
        // The deadline uses wall-clock time, because idling the looper does not advance real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs every task now due on the main looper, so posted callbacks happen between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so one already true returns after a single
            // pass, even with a zero timeout.
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after a failed check, so the condition always gets at
            // least one pass.
            if (System.currentTimeMillis() > end) {
                if (quietTimeout) {
                    return;
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A short pause gives other threads time to post work before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean visible(Activity activity, int id) {
        View v = activity.findViewById(id);
        // A null from findViewById means the id is not in the current layout, which counts as not
        // visible.
        return v != null && v.isShown();
    }
}
