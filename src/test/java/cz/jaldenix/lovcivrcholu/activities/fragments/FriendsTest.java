/*
 * Exercises the friends screen under Robolectric: each test starts the app logged in, puts friend
 * requests on StubBackend and opens the screen from the drawer. It then taps rows and the request
 * popup, polling with waitFor until the list or the server reflects the change. Rows are found
 * through the list adapter by their displayed name. Server state is read back by calling
 * StubBackend as the other user and parsing its JSON reply. The helpers keep no state; they only
 * need startLoggedIn to have run.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.utils.dialogs.SendFriendRequestPopup;

/** Friends (drawer ll_friends): requests and a friend's profile. */
public class FriendsTest extends AppTestBase {

    /** Accept one request, decline another, send one and take it back. */
    @Test
    public void friendRequestsAreAcceptedDeclinedSentAndRemoved() {
        MainActivity main = startLoggedIn();
        User me = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        // Both requests are addressed to the logged-in user's id, so they show as incoming
        // requests once the screen loads.
        StubBackend.friendRequest("alice", me.id);
        StubBackend.friendRequest("carol", me.id);
        // Makes one call as bob before anyone asks for him; the second test shows that a request
        // to a name the server does not know is refused.
        StubBackend.asUser("bob", "GET", "/getUserPoints", null);
        main.findViewById(R.id.ll_friends).performClick();
        // Polls until the adapter has both rows; the 10000 ms cap fails the test instead of
        // letting it hang.
        waitFor("two requests", () -> rows(main).size() == 2, 10000);

        // On a pending incoming row, iv_status accepts and iv_status2 declines.
        row(main, "alice").findViewById(R.id.iv_status).performClick();
        row(main, "carol").findViewById(R.id.iv_status2).performClick();
        // The outcome is read from each requester's record on the server, where a nonzero
        // requestAccepted or requestDeclines marks the action.
        waitFor("alice accepted, carol declined", () -> state("alice", "requestAccepted") > 0 && state("carol", "requestDeclines") > 0, 10000);
        // An accepted row stops showing the second icon, which tells the test that the list has
        // refreshed to a friendship.
        waitFor("alice a friend", () -> row(main, "alice").findViewById(R.id.iv_status2).getVisibility() != View.VISIBLE, 10000);

        // The popup sends and stays available; the send finishes asynchronously, so the toast text
        // is polled.
        request(main, "bob");
        waitFor("sent", () -> main.getString(R.string.friendRequestSended).equals(ShadowToast.getTextOfLatestToast()), 10000);
        waitFor("bob waiting", () -> row(main, "bob") != null, 10000);
        // bob's side of the server now holds exactly one friendship record, the pending request.
        assertEquals(1, friendsOf("bob").size());

        // On the outgoing pending row, iv_status2 withdraws the request, and both the row and
        // bob's server record go away.
        row(main, "bob").findViewById(R.id.iv_status2).performClick();
        waitFor("bob removed", () -> row(main, "bob") == null, 10000);
        assertEquals(0, friendsOf("bob").size());
    }

    /** Requests the popup refuses (myself, an existing friend) or the server refuses (unknown user). */
    @Test
    public void friendRequestToMyselfAFriendOrAnUnknownUserIsNotSent() {
        MainActivity main = startLoggedIn();
        User me = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        StubBackend.friendRequest("alice", me.id);
        main.findViewById(R.id.ll_friends).performClick();
        waitFor("request", () -> rows(main).size() == 1, 10000);

        // Sending to my own user name is refused by the popup itself, so the toast is already
        // there without a wait.
        Dialog popup = request(main, me.userName);
        assertEquals(main.getString(R.string.friendRequestError1), ShadowToast.getTextOfLatestToast());
        ((TextView) popup.findViewById(R.id.et_userName)).setText("ALICE");
        // "ALICE" is refused with the second error although the stored name is lowercase, so the
        // check ignores case; alice has only a pending incoming request here.
        popup.findViewById(R.id.b_send).performClick();
        assertEquals(main.getString(R.string.friendRequestError2), ShadowToast.getTextOfLatestToast());
        ((TextView) popup.findViewById(R.id.et_userName)).setText("nobody");
        // An unknown name passes the popup's own checks and goes to the server, whose refusal
        // arrives later, hence the wait.
        popup.findViewById(R.id.b_send).performClick();
        waitFor("refused", () -> main.getString(R.string.friendRequestNotSended).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After a refusal the popup stays open for another try, and the local friends table still
        // holds only the one seeded entry.
        assertTrue(popup.isShowing());
        assertEquals(1, LovciVrcholu.getDatabaseHelper().getAllFriends().size());
    }

    /** A friend's stats, badges and peaks (newest first); a peak opens its detail. */
    @Test
    public void friendProfileShowsStatsBadgesAndPeaks() {
        MainActivity main = startLoggedIn();
        User me = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        // The returned request id is used twice: to accept the request on the server as me, and as
        // the item id of the list click.
        long request = StubBackend.friendRequest("alice", me.id);
        StubBackend.asUser("alice", "POST", "/userCheckPeak", "{\"peakID\":110,\"date\":1700000000000,\"lat\":49.164,\"log\":20.1337}");
        // This check-in has the later timestamp, so it must come first in the newest-first peak
        // list asserted below.
        StubBackend.asUser("alice", "POST", "/userCheckPeak", "{\"peakID\":101,\"date\":1710000000000,\"lat\":50.736,\"log\":15.74}");
        // Accepting directly on the server makes alice a friend before the screen loads, skipping
        // the UI flow that the first test covers.
        StubBackend.asUser(me.userName, "POST", "/userUpdateFriendRequest?id=" + request + "&action=accept", null);
        main.findViewById(R.id.ll_friends).performClick();
        waitFor("friend", () -> row(main, "alice") != null, 10000);
        ListView list = main.findViewById(R.id.lv_friends);
        // The row view comes fresh from the adapter; the click passes position 0 and the request
        // id as the item id.
        list.performItemClick(row(main, "alice"), 0, request);
        waitFor("profile", () -> "alice".equals(text(main, R.id.titleHeader)), 10000);
        assertEquals("2", text(main, R.id.peaksCount));
        // highestPlace only has to start with the peak's name, so any text after it is allowed.
        assertTrue(text(main, R.id.highestPlace).startsWith("Gerlachovský štít"));

        filter(main, R.string.badges).performClick();
        List<String> badges = texts(main.findViewById(R.id.ll_badges), R.id.pb_tv_progress);
        // Seven badges are listed, and at least one is complete after alice's two ascents.
        assertEquals(7, badges.size());
        assertTrue(badges.contains("100%"));

        filter(main, R.string.peaks).performClick();
        ViewGroup peaks = main.findViewById(R.id.ll_peaks);
        assertEquals(List.of("Sněžka", "Gerlachovský štít"), texts(peaks, R.id.title));
        // The first row is the newest peak; tapping it replaces the profile with that peak's
        // detail fragment.
        peaks.getChildAt(0).performClick();
        waitFor("peak detail", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof PeakDetailFragment
                && "Sněžka".equals(text(main, R.id.title)), 10000);
    }

    /**
     * Opens the new-request popup, types the name and presses send, then returns the popup so a
     * test can retry other names in it. It fails at once if the latest dialog is not a
     * SendFriendRequestPopup.
     */
    private static Dialog request(MainActivity main, String userName) {
        main.findViewById(R.id.ll_b_newRequest).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof SendFriendRequestPopup);
        ((TextView) popup.findViewById(R.id.et_userName)).setText(userName);
        popup.findViewById(R.id.b_send).performClick();
        return popup;
    }

    /**
     * Builds one view per adapter position with no view to recycle, so the result does not depend
     * on what the ListView has laid out. It returns an empty list while the list or its adapter is
     * still missing, which lets waitFor poll it.
     */
    private static List<View> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.lv_friends);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static View row(MainActivity main, String name) {
        // Compares the name exactly, case included, and returns null when no row matches, which
        // the removal waits rely on.
        return rows(main).stream().filter(r -> name.equals(((TextView) r.findViewById(R.id.name)).getText().toString()))
                .findFirst().orElse(null);
    }

    /** The friendship records the server-side user sees. */
    private static JsonArray friendsOf(String userName) {
        JsonArray out = new JsonArray();
        // Calls StubBackend as that user and keeps the "item" object of each element; elements
        // without one are skipped.
        for (JsonElement e : JsonParser.parseString(StubBackend.asUser(userName, "POST", "/friendsUpdate?lng=en", "")).getAsJsonArray())
            if (e.getAsJsonObject().has("item")) out.add(e.getAsJsonObject().get("item"));
        return out;
    }

    /**
     * Reads one numeric field of the first friendship record, or 0 when there is none, so a
     * waitFor on "> 0" keeps polling until the server records the action. Only the first record is
     * read, which suits users with a single friendship.
     */
    private static long state(String userName, String field) {
        JsonArray friends = friendsOf(userName);
        return friends.size() == 0 ? 0 : friends.get(0).getAsJsonObject().get(field).getAsLong();
    }

    /**
     * Finds the filter-bar button whose text equals the given string resource; contentEquals
     * compares the CharSequence from getText directly. get() throws if no button matches, which
     * fails the test.
     */
    private static Button filter(MainActivity main, int title) {
        List<Button> buttons = new ArrayList<>();
        collect(main.findViewById(R.id.ll_filter), buttons);
        return buttons.stream().filter(b -> main.getString(title).contentEquals(b.getText())).findFirst().get();
    }

    /**
     * Depth-first walk that adds every Button, nested ones included, in child order.
     */
    private static void collect(View v, List<Button> out) {
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Reads the TextView with this id from each direct child, in display order; a child without
     * that id throws and fails the test.
     */
    private static List<String> texts(ViewGroup rows, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            out.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
