/*
 * Exercises MainActivity after a logged-in start: the side drawer's buttons, the confirmation
 * dialog on back at the root, and the delayed rating prompt for a registered user. Dialogs are
 * found through ShadowDialog.getLatestDialog and answered by clicking their yes or no buttons.
 * Started activities are read back from the activity's shadow.
 */
package cz.jaldenix.lovcivrcholu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.dialogs.YesNoPopup;

public class MainActivityTest extends AppTestBase {

    /** The drawer opens with its buttons showing their labels and icons; two are hidden. */
    @Test
    public void drawerButtonsShowTheirLabelsAndIcons() {
        MainActivity main = startLoggedIn();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Each row pairs a drawer button's id with the string its label must show.
        int[][] buttons = {{R.id.ll_map, R.string.title_activity_maps}, {R.id.ll_profile, R.string.profile},
                {R.id.ll_places, R.string.places_title}, {R.id.ll_last_photos, R.string.lastPhotos},
                {R.id.ll_stats, R.string.stats}, {R.id.ll_badges, R.string.badges}, {R.id.ll_quiz, R.string.quiz},
                {R.id.ll_trips, R.string.trips}, {R.id.ll_friends, R.string.friends},
                {R.id.ll_writeus, R.string.messageTitle}, {R.id.ll_facebook, R.string.facebook}};
        for (int[] b : buttons) {
            View button = main.findViewById(b[0]);
            TextView title = button.findViewById(R.id.text);
            ImageView icon = button.findViewById(R.id.icon);
            // isShown needs the view and all its ancestors visible, so this also checks that the
            // drawer is open.
            assertTrue(title.isShown() && icon.isShown());
            assertEquals(main.getString(b[1]), title.getText().toString());
            assertNotNull(icon.getDrawable());
        }
        assertFalse(main.findViewById(R.id.ll_visited).isShown());
        assertFalse(main.findViewById(R.id.ll_quizPhoto).isShown());
    }

    /** Back on the map asks before closing; no stays, yes finishes. */
    @Test
    public void backAtTheRootAsksBeforeClosing() {
        MainActivity main = startLoggedIn();
        main.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof YesNoPopup && ask.isShowing());
        assertEquals(main.getString(R.string.exitFormTitle), ((TextView) ask.findViewById(R.id.title)).getText().toString());
        ask.findViewById(R.id.b_no).performClick();
        waitFor("no", () -> !ask.isShowing(), 2000);
        // No only closes the dialog; the activity keeps running.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_yes).performClick();
        waitFor("finishing", main::isFinishing, 2000);
    }

    /** A registered user is asked to rate the app 30 s after the map opens; yes opens the store. */
    @Test
    public void registeredUserIsAskedToRateTheApp() throws Exception {
        // Registered through the server and logged in on the splash screen, so the user is not
        // anonymous.
        SplashActivityTest.register("alice", "secret");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);
        SplashActivityTest.logIn(splash, "alice", "secret");
        MainActivity main = openMainAfterFirstRangeChoice(splash).get();

        // 40 s covers the 30 s delay after the map opens.
        waitFor("rating prompt", () -> ShadowDialog.getLatestDialog() instanceof YesNoPopup, 40000);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.leave_feedback), ((TextView) ask.findViewById(R.id.title)).getText().toString());
        ask.findViewById(R.id.b_yes).performClick();
        waitFor("yes", () -> !ask.isShowing(), 2000);
        // Other activities may have been started first, so intents are skipped until the view
        // intent; with none left, getNextStartedActivity returns null and the test fails on it.
        Intent store = shadowOf(main).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(main).getNextStartedActivity();
        }
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }
}
