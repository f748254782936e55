/*
 * Drives the profile screen of MainActivity under Robolectric against StubBackend and checks both
 * the UI and the stored state. It covers account conversion and edit, refused conversions, avatar
 * upload and re-download, logout, account deletion, theme and language switches, and the settings
 * rows. Each test starts a logged-in MainActivity and opens the profile through the drawer with
 * openProfile. Most tests then register an account with register and save, which fill the
 * UserInfoChangePopup. Results are read from views, toasts, the local database helper and the stub
 * backend, and lightAgain resets the AppCompat static state that the theme test changes.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.SplashActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.UserDeletePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.UserInfoChangePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.YesNoPopup;

/**
 * The helpers startLoggedIn, waitFor and visible come from AppTestBase. waitFor is given a label,
 * a condition and a limit such as 5000 or 10000.
 */
public class ProfileFragmentTest extends AppTestBase {

    /** Light again for the next test, set without recreating the activities left from this one. */
    @After
    public void lightAgain() throws Exception {
        // The delegate list is cleared before the mode is reset, so no activity from this test is
        // still registered with AppCompat when the next test starts.
        forgetFinishedActivities();
        // The private static field is written directly instead of calling setDefaultNightMode.
        // Only the default for activities created later changes.
        Field mode = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        mode.setAccessible(true);
        // MODE_NIGHT_NO is the light mode the tests start from. For example, the dark theme test
        // first reads the light colour 0xFF616161.
        mode.setInt(null, AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * A device has destroyed the finished activities when the restarted app sets its night mode;
     * Robolectric keeps them, and AppCompat would recreate them all on that change.
     */
    private static void forgetFinishedActivities() throws Exception {
        // sActivityDelegates is read as a static field, so get takes null. The cast to Collection
        // only needs clear, so the element type does not matter.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Opens the profile from the drawer; returns the fragment's view. */
    private static View openProfile(MainActivity main) {
        // The drawer click only starts the switch. The language spinner becoming visible is taken
        // as the sign that the profile fragment is in place.
        main.findViewById(R.id.ll_profile).performClick();
        waitFor("profile", () -> visible(main, R.id.languageSpinner), 5000);
        // R.id.frame holds the current fragment. requireView throws when the fragment has no view,
        // which the wait above rules out.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).requireView();
    }

    /** Fills the popup's fields (id, text pairs) and presses its save button. */
    private static Dialog save(Class<? extends Dialog> type, Object... fields) {
        // The wait ends only when the newest dialog has the expected class, so a dialog left from
        // an earlier step is not filled by mistake.
        waitFor("popup", () -> type.isInstance(ShadowDialog.getLatestDialog()), 5000);
        Dialog popup = ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) popup.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        // The popup is returned so callers can check that it stays open after a refused save, and
        // can fill it again.
        popup.findViewById(R.id.b_save).performClick();
        return popup;
    }

    /** Conversion as the user does it: from the map to the profile, the popup filled in. */
    private static View register(MainActivity main, String name) {
        View profile = openProfile(main);
        // The convert button opens the UserInfoChangePopup, here filled with all five fields and
        // two equal passwords.
        profile.findViewById(R.id.b_convertProfile).performClick();
        save(UserInfoChangePopup.class, R.id.et_userName, name, R.id.et_nameSurname, "Jan Novak",
                R.id.et_email, name + "@example.org", R.id.et_passwd1, "secret1", R.id.et_passwd2, "secret1");
        // The logout button showing marks the end of the round trip to the backend, allowed up to
        // 10000.
        waitFor("registered", () -> profile.findViewById(R.id.b_logout).isShown(), 10000);
        return profile;
    }

    /** The anonymous profile becomes a registered one on both sides; then an edit of the e-mail. */
    @Test
    public void convertingAndEditingTheProfileIsSavedOnTheBackend() {
        MainActivity main = startLoggedIn();
        // The id is read before conversion, so the test can check that the backend account for
        // "climber" has the same id.
        long id = LovciVrcholu.getDatabaseHelper().getLoggedUser().id;
        View profile = register(main, "climber");

        assertEquals("climber", ((TextView) profile.findViewById(R.id.titleHeader)).getText().toString());
        assertEquals("climber@example.org", ((TextView) profile.findViewById(R.id.tv_email)).getText().toString());
        assertFalse(LovciVrcholu.getDatabaseHelper().getLoggedUser().anonymous);
        assertEquals(id, StubBackend.userId("climber"));

        profile.findViewById(R.id.b_changeUserInfo).performClick();
        // Only the e-mail is filled in for the edit, and only the e-mail is checked afterwards.
        save(UserInfoChangePopup.class, R.id.et_email, "new@example.org");
        // contentEquals compares the CharSequence from getText without turning it into a String.
        // The wait ends when the fragment shows the new address.
        waitFor("e-mail shown", () -> "new@example.org".contentEquals(((TextView) profile.findViewById(R.id.tv_email)).getText()), 10000);
        assertEquals("new@example.org", LovciVrcholu.getDatabaseHelper().getLoggedUser().email);
        assertEquals(main.getString(R.string.userChangeOK), ShadowToast.getTextOfLatestToast());
    }

    /** Conversion rules: a login name taken on the backend (226) and an invalid e-mail keep the user anonymous. */
    @Test
    public void takenLoginAndInvalidEmailAreRefused() {
        MainActivity main = startLoggedIn();
        // The test relies on this stub call making the login "taken" known to the backend, as the
        // userLoginUsed toast below shows.
        StubBackend.friendRequest("taken", LovciVrcholu.getDatabaseHelper().getLoggedUser().id);
        View profile = openProfile(main);

        profile.findViewById(R.id.b_convertProfile).performClick();
        // "no-at-sign" is refused without any wait: the toast is checked on the next line and the
        // popup stays open.
        Dialog popup = save(UserInfoChangePopup.class, R.id.et_userName, "someone", R.id.et_email, "no-at-sign",
                R.id.et_passwd1, "secret1", R.id.et_passwd2, "secret1");
        assertEquals(main.getString(R.string.userEmailVallidationError), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());

        ((EditText) popup.findViewById(R.id.et_userName)).setText("taken");
        ((EditText) popup.findViewById(R.id.et_email)).setText("taken@example.org");
        // This second save passes the local checks, so the refusal comes back from the backend,
        // hence the wait.
        popup.findViewById(R.id.b_save).performClick();
        waitFor("login used", () -> main.getString(R.string.userLoginUsed).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The refused login leaves the user anonymous, and the anonymous warning is still shown.
        assertTrue(LovciVrcholu.getDatabaseHelper().getLoggedUser().anonymous);
        assertTrue(profile.findViewById(R.id.ll_annonymousWarning).isShown());
    }

    /** The profile shows the user; a picked image becomes the avatar here, in the drawer and on the backend. */
    @Test
    public void pickedImageBecomesTheAvatar() throws Exception {
        MainActivity main = startLoggedIn();
        View profile = register(main, "painter");
        assertEquals("painter", ((TextView) profile.findViewById(R.id.titleHeader)).getText().toString());
        View drawer = main.findViewById(R.id.nav_view);
        // A new account has neither points nor visited places, so the drawer shows both "none"
        // texts.
        assertEquals(main.getString(R.string.points_earned_none), ((TextView) drawer.findViewById(R.id.subTitleHeader)).getText().toString());
        assertEquals(main.getString(R.string.places_visited_none), ((TextView) drawer.findViewById(R.id.subTitleHeader2)).getText().toString());

        profile.findViewById(R.id.imageViewHeader).performClick();
        // Tapping the avatar starts an activity for result, and Robolectric records it so the test
        // can answer it.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The image is a 7 × 5 PNG. The width 7 asserted below identifies this image in both
            // the drawer and the profile.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The answer carries the written file's Uri as data.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ImageView drawerAvatar = drawer.findViewById(R.id.imageViewHeader);
        // The wait ends only once the drawer shows a BitmapDrawable, so its bitmap can be read.
        waitFor("avatar in drawer", () -> drawerAvatar.getDrawable() instanceof BitmapDrawable, 5000);
        assertEquals(7, ((BitmapDrawable) drawerAvatar.getDrawable()).getBitmap().getWidth());
        assertEquals(7, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageViewHeader)).getDrawable()).getBitmap().getWidth());
        User user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        // The stored icon name is "avatar.jpg", while the picked file was "picked.png".
        assertEquals("avatar.jpg", user.icn);

        // the backend has it: without the local file the profile downloads the same bytes again
        File avatar = Tools.getAvatarPath(main, user);
        // The length is kept so the file that comes back can be recognised: an equal length is
        // taken as the same bytes.
        long size = avatar.length();
        assertTrue(avatar.delete());
        // Leaving for the map and opening the profile again makes the profile load the avatar,
        // which now has no local file.
        main.findViewById(R.id.ll_map).performClick();
        openProfile(main);
        waitFor("avatar downloaded", () -> avatar.length() == size, 10000);
        assertFalse(main.isFinishing());
    }

    /** Logging out leads back to the login form. */
    @Test
    public void logoutShowsTheLoginForm() {
        MainActivity main = startLoggedIn();
        View profile = register(main, "walker");
        // Logout acts at once, so the checks below run with no wait.
        profile.findViewById(R.id.b_logout).performClick();

        assertNull(LovciVrcholu.getDatabaseHelper().getLoggedUser());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started intent, so the splash activity is built from it
        // here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);
    }

    /** Deleting the account, with its rule: a wrong password keeps the account; the right one deletes it on the backend. */
    @Test
    public void deleteNeedsThePasswordAndRemovesTheAccount() {
        MainActivity main = startLoggedIn();
        View profile = register(main, "leaver");

        profile.findViewById(R.id.b_delete).performClick();
        Dialog popup = save(UserDeletePopup.class, R.id.et_passwd, "wrong");
        assertEquals(main.getString(R.string.delete_profile_wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());

        ((EditText) popup.findViewById(R.id.et_passwd)).setText("secret1");
        popup.findViewById(R.id.b_save).performClick();
        // Deletion ends like logout: the activity finishes and the splash screen is started next.
        waitFor("logged out", main::isFinishing, 10000);
        // -1 is what userId gives for "leaver" once the account is gone from the backend.
        assertEquals(-1, StubBackend.userId("leaver"));
        assertNull(LovciVrcholu.getDatabaseHelper().getLoggedUser());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The dark theme is stored, the app restarts through the splash screen in night mode and its dark colours. */
    @Test
    public void darkThemeRestartsTheAppInTheDarkPalette() throws Exception {
        MainActivity main = startLoggedIn();
        // The colour is read in light mode first, so the dark value read later shows the resource
        // really changed.
        assertEquals(0xFF616161, main.getColor(R.color.list_expand_indicator));
        View profile = openProfile(main);
        profile.findViewById(R.id.tv_dark_mode).performClick();

        assertEquals(AppTheme.DARK.name(), CommonSettings.getCommonSettingsString("selectedTheme"));
        assertTrue(main.isFinishing());
        // The list is cleared again before the splash applies night mode, so the finished
        // MainActivity is not recreated.
        forgetFinishedActivities();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(0xFFBDBDBD, splash.getColor(R.color.list_expand_indicator));
        TypedValue background = new TypedValue();
        splash.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // A luminance below 0.5 puts the resolved window background in the darker half.
        assertTrue(Color.luminance(background.data) < 0.5f);
    }

    /** Choosing German wipes the catalog and restarts the app with German texts. */
    @Test
    public void germanLanguageRestartsTheAppInGerman() {
        MainActivity main = startLoggedIn();
        View profile = openProfile(main);
        ((Spinner) profile.findViewById(R.id.languageSpinner)).setSelection(3);
        waitFor("restart", () -> main.isFinishing(), 5000);

        // The catalog is emptied before the restart, so 0 countries are stored.
        assertEquals(0, LovciVrcholu.getDatabaseHelper().getAllCountries().size());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("new choice of ranges", () -> ShadowDialog.getLatestDialog() instanceof DataDownloadManagerPopup
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        MainActivity german = openMainAfterFirstRangeChoice(splash).get();
        // The count reaching 2 shows that the catalog was downloaded again after the range choice.
        waitFor("catalog downloaded again", () -> LovciVrcholu.getDatabaseHelper().getAllCountries().size() == 2, 10000);
        assertEquals("Karte", ((TextView) german.findViewById(R.id.ll_map).findViewById(R.id.text)).getText().toString());
        assertEquals(3, ((Spinner) openProfile(german).findViewById(R.id.languageSpinner)).getSelectedItemPosition());
    }

    /** Each settings row writes its key and the code reading it sees the change. */
    @Test
    public void settingsSwitchesReachTheirReaders() {
        MainActivity main = startLoggedIn();
        // Advancing the main looper by 1 s lets the first guide appear. It is dismissed with b_no
        // so it does not cover the profile.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("first guide", () -> ShadowDialog.getLatestDialog() instanceof YesNoPopup, 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_no).performClick();
        View profile = register(main, "tester");
        // Each row is clicked once, and the checks below expect every one of these settings to be
        // on afterwards.
        for (int row : new int[]{R.id.experimental, R.id.offlineMode, R.id.tileZoomMode, R.id.showGuide, R.id.notifyNearbyPeak, R.id.ignoreNetwork}) {
            profile.findViewById(row).performClick();
        }
        assertTrue(CommonSettings.isExperimentalOn());
        assertTrue(CommonSettings.isOfflineModeOn());
        // With offline mode on, isNetworkOK reports no network.
        assertFalse(Tools.isNetworkOK(main));
        assertTrue(CommonSettings.isTileZoomModeOn());
        assertTrue(CommonSettings.getCommonSettingsBoolean("notifyNearPeak"));
        // The speed flag is set to false, so a true answer can only come from the ignoreNetwork
        // setting. The flag is restored before the assertion so it stays right even if the
        // assertion fails.
        Tools.setNetworkSpeedOk(false);
        boolean slowNetworkIgnored = Tools.isNetworkSpeedOk(main);
        Tools.setNetworkSpeedOk(true);
        assertTrue(slowNetworkIgnored);

        main.findViewById(R.id.ll_map).performClick();
        waitFor("map", () -> visible(main, R.id.map), 5000);
        assertTrue(visible(main, R.id.myCameraView));
        // tileZoomMode shows on the map as tiles scaled to the screen density.
        assertTrue(((MapView) main.findViewById(R.id.map)).isTilesScaledToDpi());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The showGuide row turned the guide on again, so once the map is shown and the looper
        // advances, another YesNoPopup opens.
        waitFor("guide again", () -> ShadowDialog.getLatestDialog() instanceof YesNoPopup && ShadowDialog.getLatestDialog().isShowing(), 5000);
    }
}
