/*
 * Checks the app's notifications end to end against StubBackend: the channel, friend and message
 * notifications from the timed sync, and the nearby-peak notification driven by a simulated GPS
 * fix and the profile's switch. Each test starts logged in, changes the server's state through
 * StubBackend, then watches the ShadowNotificationManager, which records every notification posted
 * through the real NotificationManager. shown reads an extra from the first recorded notification.
 * syncFriends runs only the friends' part of the timed sync, so each friend change can be checked
 * on its own.
 */
package cz.jaldenix.lovcivrcholu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;

/** The notification channel, the nearby-peak notification, friend-request and message notifications. */
public class NotificationsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Recorded notifications stay until manager.cancelAll, which the tests call so that each check
     * starts from an empty list.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** From the start: the channel exists; the timed sync (1 min after the map opened) brings a friend request and a message. */
    @Test
    public void timedSyncNotifiesTheNewMessage() {
        MainActivity main = startLoggedIn();
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.CHANNEL_ID)));
        // The server's id for the logged user, looked up by name, is what the server-side requests
        // below are addressed to.
        long me = StubBackend.userId(LovciVrcholu.getDatabaseHelper().getLoggedUser().getUserName());
        StubBackend.friendRequest("karel", me);
        StubBackend.systemMessage(me, "Welcome to the hunt");

        // 75 s leaves room past the one-minute timer before the first notification counts as the
        // sync.
        waitFor("the timed sync", () -> !notifications.getAllNotifications().isEmpty(), 75000);
        // the message comes after the friends and takes the same notification place
        waitFor("the message notification", () -> "System: Welcome to the hunt".equals(shown(Notification.EXTRA_TEXT)), 5000);
        assertEquals("New message", shown(Notification.EXTRA_TITLE));
        assertEquals(1, LovciVrcholu.getDatabaseHelper().getAllFriends().size());
    }

    /** A new request to the user, and the other side accepting, declining or deleting, each after the friends' sync. */
    @Test
    public void friendRequestChangesAreNotifiedAfterTheSync() {
        MainActivity main = startLoggedIn();
        long me = StubBackend.userId(LovciVrcholu.getDatabaseHelper().getLoggedUser().getUserName());
        StubBackend.friendRequest("karel", me);
        // the user asks eva and petr for friendship from the app
        for (String name : new String[]{"eva", "petr"}) {
            // Each of the two users first calls the server as itself before the app's request to
            // it is sent.
            StubBackend.asUser(name, "GET", "/getMessages", null);
            UserDeviceUpdater.createFriendRequest(main, null, name);
        }
        // Two entries are the user's own requests; the incoming one is not synced yet, so it is
        // not counted.
        waitFor("own requests sent", () -> LovciVrcholu.getDatabaseHelper().getAllFriends().size() == 2, 10000);

        // Each step runs its own friends' sync, so each change yields exactly the one text checked
        // here.
        assertEquals("karel sent you a friend request", syncFriends(main));
        // The other side answers through StubBackend as itself, using the friend record's id from
        // the local database.
        StubBackend.asUser("eva", "POST", "/userUpdateFriendRequest?action=accept&id=" + friendId("eva"), null);
        assertEquals("eva accepted your friend request", syncFriends(main));
        StubBackend.asUser("petr", "POST", "/userUpdateFriendRequest?action=decline&id=" + friendId("petr"), null);
        assertEquals("petr declined your friend request", syncFriends(main));
        StubBackend.asUser("karel", "POST", "/userUpdateFriendRequest?action=delete&id=" + friendId("karel"), null);
        assertEquals("karel removed you from friends", syncFriends(main));
    }

    /** Switched on in the profile, the search (10 s after the start) tells of a peak within 150 m, once per peak. */
    @Test
    public void nearbyPeakIsNotifiedOncePerPeakAndOnlyWhenSwitchedOn() {
        // Location permissions are granted before the start so the app's location search can use
        // the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION);
        MainActivity main = startLoggedIn();
        Location nearSnezka = new Location(LocationManager.GPS_PROVIDER);
        nearSnezka.setLatitude(50.7355);
        nearSnezka.setLongitude(15.7392);
        nearSnezka.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(nearSnezka);
        main.findViewById(R.id.ll_profile).performClick();
        waitFor("profile", () -> visible(main, R.id.notifyNearbyPeak), 5000);
        View notifyNearbyPeak = main.findViewById(R.id.notifyNearbyPeak);

        // Two clicks leave the switch where it started, which this test expects to be off.
        notifyNearbyPeak.performClick();
        notifyNearbyPeak.performClick();
        // The 12 s outlast the 10 s before the search, and no notification may appear within them.
        waitFor("no notification while off", () -> !notifications.getAllNotifications().isEmpty(), 12000, true);
        assertTrue(notifications.getAllNotifications().isEmpty());

        notifyNearbyPeak.performClick();
        waitFor("nearby peak notification", () -> !notifications.getAllNotifications().isEmpty(), 20000);
        assertEquals("Peak nearby", shown(Notification.EXTRA_TITLE));
        assertEquals("You are close to Sněžka. Do not forget to check in!", shown(Notification.EXTRA_TEXT));

        // dismissed; the search starts again and finds the same peak
        manager.cancelAll();
        // Switching off and on again restarts the search; the same peak must not bring a second
        // notification.
        notifyNearbyPeak.performClick();
        notifyNearbyPeak.performClick();
        waitFor("no second notification", () -> !notifications.getAllNotifications().isEmpty(), 12000, true);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /**
     * Returns null when nothing is recorded; a recorded notification without that extra yields the
     * string "null", since String.valueOf then gets a null CharSequence.
     */
    private String shown(String extra) {
        return notifications.getAllNotifications().isEmpty() ? null
                : String.valueOf(notifications.getAllNotifications().get(0).extras.getCharSequence(extra));
    }

    /** The friends' part of the timed sync; returns the text of the notification shown after it. */
    private String syncFriends(MainActivity main) {
        // Cleared first so the text returned belongs to this sync and not to an earlier one.
        manager.cancelAll();
        // An array, so the anonymous listener can flip a flag it could not reassign.
        boolean[] done = {false};
        // Calls the friends' timed task directly instead of waiting for the timer; only
        // threadComplete matters, to end the wait below.
        LovciVrcholu.instance.getDataUpdater().getTimedTasks().timedCommunicationFriends(main, new cz.jaldenix.bulblisteners.TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int action, int result, String text, String data, Object aux) {
                done[0] = true;
            }

            @Override
            public void taskMessage(Runnable runnable, String text) {
            }
        });
        waitFor("friends' sync", () -> done[0], 10000);
        return shown(Notification.EXTRA_TEXT);
    }

    /**
     * Matches the name as seen from the logged user's side of the friendship; no match fails the
     * test with the missing name.
     */
    private long friendId(String name) {
        for (Friend friend : LovciVrcholu.getDatabaseHelper().getAllFriends()) {
            if (name.equals(friend.getFriendName(LovciVrcholu.getDatabaseHelper().getLoggedUser()))) {
                return friend.id;
            }
        }
        throw new AssertionError("no friend " + name);
    }
}
