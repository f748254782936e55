/*
 * Keeps one shared Toast so that repeated failures show a single message at a time; the toast is
 * only touched inside runOnUiThread, on the UI thread.
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.app.Activity;
import android.widget.Toast;

import cz.jaldenix.lovcivrcholu.R;

/**
 * The "not connected" toast shown when a request cannot be sent.
 */
public class NotConnectedToast {

    private static Toast toast;

    /**
     * Shows the toast on the UI thread, so updaters on other threads may call it. A new call
     * replaces the previous toast instead of queueing behind it. A null or finishing activity
     * shows nothing.
     */
    public static void showNotConnected(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) toast.cancel();
                // The application context keeps the toast from holding on to the activity after
                // the activity finishes.
                toast = Toast.makeText(activity.getApplicationContext(), R.string.network_not_connected, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
