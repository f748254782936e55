package cz.jaldenix.lovcivrcholu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;

public class SplashActivityTest extends AppTestBase {

    /** The first-run choice of mountain ranges: the first country's ranges are picked and saved. */
    static void chooseFirstCountryInDataManager() {
        waitFor("mountain ranges to choose", () -> ShadowDialog.getLatestDialog() instanceof DataDownloadManagerPopup
                && ((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.expandableList)).getChildCount() > 0, 20000);
        Dialog popup = ShadowDialog.getLatestDialog();
        View firstGroup = ((ExpandableListView) popup.findViewById(R.id.expandableList)).getChildAt(0);
        firstGroup.findViewById(R.id.checkBox).performClick();
        popup.findViewById(R.id.b_save).performClick();
    }

    @Test
    public void anonymousStartRegistersLogsInAndOpensMain() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);

        splash.findViewById(R.id.b_anonymous).performClick();
        chooseFirstCountryInDataManager();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null, 30000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        User user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        assertNotNull(user);
        assertTrue(user.isAnonymous());
    }
}
