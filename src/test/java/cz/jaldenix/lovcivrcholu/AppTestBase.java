package cz.jaldenix.lovcivrcholu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.StubBackend;
import cz.jaldenix.bulbsqlite.SQLiteDS;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;

/**
 * Base of the tests that run the app against the backend replacement (stubs/server): starts it,
 * and after each test closes the app's database and clears what the app keeps in statics, since
 * Robolectric keeps statics between the tests of one run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() {
        StubBackend.start();
    }

    @After
    public void closeApp() throws Exception {
        if (LovciVrcholu.instance != null) {
            LovciVrcholu.instance.closeDB();
        }
        Field instance = SQLiteDS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NetworkTask.serverErrors = 0;
        NetworkTask.serverDownFrom = null;
        StubBackend.reset();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        waitFor(what, condition, timeoutMs, false);
    }

    /** As waitFor; with quietTimeout the timeout only ends the wait. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs, boolean quietTimeout) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                if (quietTimeout) {
                    return;
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean visible(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }
}
