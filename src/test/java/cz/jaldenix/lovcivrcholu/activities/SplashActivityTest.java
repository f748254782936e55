/*
 * Drives SplashActivity through its start-up paths: anonymous start with and without the server,
 * online and offline login with the first-run popup, the straight-through start of a stored user,
 * and the password reset. Three helpers are shared: logIn fills and submits the login form,
 * started finds the next activity of a given class that an activity started, and register creates
 * a server account over HTTPS the way another device would. Server state comes from StubBackend,
 * and results are read from the database helper, toasts and started intents.
 */
package cz.jaldenix.lovcivrcholu.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.FirstLoginPopup;

public class SplashActivityTest extends AppTestBase {

    /** Anonymous start, first choice of ranges, start-up sync, MainActivity with the map. */
    @Test
    public void anonymousStartSyncsTheCatalogAndOpensTheMap() {
        // The test's own description calls this an anonymous start, and the checks below look at
        // what it left behind.
        MainActivity main = startLoggedIn();

        User user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        assertTrue(user.isAnonymous());
        // The start-up sync stored the catalog's two countries.
        assertEquals(2, LovciVrcholu.getDatabaseHelper().getAllCountries().size());
        assertTrue(visible(main, R.id.drawer_layout));
    }

    /** Anonymous start without the server: once the anonymous registration has failed every retry, the login form and a network error show again. */
    @Test
    public void anonymousStartWithoutTheServerShowsTheLoginFormAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);
        // Stopped only after the form shows, so the failure hits the anonymous registration and
        // not the start-up.
        StubBackend.stop();

        splash.findViewById(R.id.b_anonymous).performClick();
        // 20 s covers every retry of the registration before the error toast appears.
        waitFor("network error", () -> getString(R.string.networkError).equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(visible(splash, R.id.ll_login));
        // No user is stored after the failed registration.
        assertNull(LovciVrcholu.getDatabaseHelper().getLoggedUser());
    }

    /**
     * Login and the first-run popup: a user registered on the server agrees to the terms, is
     * refused with a wrong password, logs in with the right one and reaches the map; after going
     * offline in the profile and logging out, the login is checked against the stored user.
     */
    @Test
    public void loginOnlineThenOfflineAgainstTheStoredUser() throws Exception {
        register("alice", "secret");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("first-run popup", () -> ShadowDialog.getLatestDialog() instanceof FirstLoginPopup, 5000);
        // Agreeing closes the popup and stores first_run as false.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_agree).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("false", LovciVrcholu.getDatabaseHelper().getCommonSettings("first_run").VALUE);

        logIn(splash, "alice", "wrong");
        // Online, the server refuses the wrong password, so the test waits for the toast.
        waitFor("login error", () -> getString(R.string.loginError).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(visible(splash, R.id.ll_login));
        assertNull(LovciVrcholu.getDatabaseHelper().getLoggedUser());

        logIn(splash, "alice", "secret");
        // After the right password comes the first choice of ranges, then the map.
        MainActivity main = openMainAfterFirstRangeChoice(splash).get();
        User user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        assertEquals(StubBackend.userId("alice"), user.id);
        assertFalse(user.isAnonymous());
        // last_login keeps the name; it fills the login field of the next splash screen below.
        assertEquals("alice", LovciVrcholu.getDatabaseHelper().getCommonSettings("last_login").VALUE);

        main.findViewById(R.id.ll_profile).performClick();
        waitFor("profile", () -> visible(main, R.id.b_logout), 5000);
        main.findViewById(R.id.offlineMode).performClick();
        // The profile's offline switch makes the app treat the network as down.
        assertFalse(Tools.isNetworkOK(main));
        main.findViewById(R.id.b_logout).performClick();
        // The splash screen is built from the intent the logout started, as the system would do.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, started(main, SplashActivity.class)).setup().get();
        waitFor("login form", () -> visible(again, R.id.ll_login), 5000);
        assertEquals("alice", ((EditText) again.findViewById(R.id.et_login)).getText().toString());

        logIn(again, "alice", "wrong");
        // Offline, the check runs against the stored user at once: the toast is there right after
        // the click, with no wait.
        assertEquals(getString(R.string.loginError), ShadowToast.getTextOfLatestToast());
        assertNull(LovciVrcholu.getDatabaseHelper().getLoggedUser());
        logIn(again, "alice", "secret");
        // The right password starts MainActivity directly, again without waiting.
        assertTrue(started(again, MainActivity.class) != null);
        assertEquals("alice", LovciVrcholu.getDatabaseHelper().getLoggedUser().getUserName());
    }

    /** A logged user goes straight through on a later start, online (autologin) and offline. */
    @Test
    public void loggedUserStartsStraightThrough() {
        startLoggedIn();

        SplashActivity online = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Online, the stored user is logged in automatically and the form never shows.
        waitFor("MainActivity started", () -> started(online, MainActivity.class) != null, 10000);
        assertFalse(visible(online, R.id.ll_login));

        // The stored offline flag takes the offline path on the next start.
        CommonSettings.putCommonSettingsString("offline_mode", "true");
        SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity started", () -> started(offline, MainActivity.class) != null, 10000);
        assertFalse(visible(offline, R.id.ll_login));
    }

    /** The reset link sends the login field's text; with an empty field it only says so. */
    @Test
    public void passwordResetNeedsTheLoginField() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("login form", () -> visible(splash, R.id.ll_login), 5000);

        splash.findViewById(R.id.password_reset).performClick();
        // An empty field is refused at once, before anything is sent.
        assertEquals(getString(R.string.passwd_reset_no_login), ShadowToast.getTextOfLatestToast());

        ((EditText) splash.findViewById(R.id.et_login)).setText("alice@example.org");
        splash.findViewById(R.id.password_reset).performClick();
        waitFor("reset sent", () -> getString(R.string.passwd_reset_sended).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // StubBackend recorded exactly one reset, for the typed address.
        assertEquals("[alice@example.org]", StubBackend.passwordResets());
    }

    /**
     * Only fills and submits; online, the outcome arrives later and callers wait for it.
     */
    static void logIn(Activity splash, String name, String passwd) {
        ((EditText) splash.findViewById(R.id.et_login)).setText(name);
        ((EditText) splash.findViewById(R.id.et_passwd)).setText(passwd);
        splash.findViewById(R.id.b_login).performClick();
    }

    /** The next activity started of that class, skipping others (e.g. permission requests). */
    private static Intent started(Activity from, Class<?> started) {
        // Started intents are consumed as they are read, so skipped ones are gone for later calls;
        // returns null when none of that class is left.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(started.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Strings come from the application instance.
     */
    private static String getString(int id) {
        return LovciVrcholu.instance.getString(id);
    }

    /** Registers a user through the server's own registration endpoint, as another device would. */
    static void register(String name, String passwd) throws Exception {
        // Opens the server's registration endpoint directly, outside the app.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://app-backend.example/api/userregister").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The password goes out hashed with Tools.hashPasswd, not as typed.
            out.write(("{\"userName\":\"" + name + "\",\"passwd\":\"" + Tools.hashPasswd(passwd) + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Anything but 200 fails the test before any login is tried.
        assertEquals(200, c.getResponseCode());
    }
}
