/*
 * Builds and sets up the launcher activity named by the package's launch intent and lets the main
 * looper run for a set time. It then walks the activity's view tree, and the latest dialog's tree
 * if one is showing, printing every shown text view it finds.
 */
package cz.jaldenix.lovcivrcholu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start with Robolectric as the Android host (not a test; README runs it by name):
 * Robolectric creates the manifest's application, this starts the launcher activity from its
 * launch intent against the backend replacement, and prints the activity showing and its visible
 * texts.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the intent's component, so the activity started is the one the
        // manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The condition never holds, so this always idles the main looper for the start.seconds
        // system property (default 3) and the quiet timeout returns without failing.
        waitFor("start", () -> false, Long.getLong("start.seconds", 3) * 1000, true);
        System.out.println("Showing: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("Dialog: " + ShadowDialog.getLatestDialog().getClass().getName());
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View v, String indent) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // EditText is tested before Button, and anything else derived from TextView is
            // reported as text.
            String kind = v instanceof EditText ? "field" : v instanceof android.widget.Button ? "button" : "text";
            // Text wins over hint: an empty field with hint Name prints as (Name), and with
            // neither it prints nothing after the colon.
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            // Empty labels are left out, but fields are always listed, so an empty input still
            // appears.
            if (!text.isEmpty() || v instanceof EditText) {
                System.out.println(indent + kind + ": " + text);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children keep the parent's indent, so the printout is flat rather than nested.
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
