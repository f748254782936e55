/*
 * Drives the logged-in main activity under Robolectric through drawer entries and checks what each
 * screen shows against the stub backend. Each test seeds data on the backend through
 * StubBackend.asUser, either before or after startLoggedIn. It then clicks a drawer row and polls
 * with waitFor until the asynchronous load fills the views, because results arrive after the click
 * has returned. Small helpers find views by id, walk view trees to collect widgets of one type,
 * read private fragment fields by reflection, and build a small JPEG for upload. Idling the main
 * looper delivers the simulated location and runs delayed UI work after quiz answers.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import backend.StubBackend;
import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.dialogs.SendMessagePopup;
import cz.jaldenix.lovcivrcholu.utils.ui.BadgeComponent;

/** Lists and community screens reached from the drawer: peaks, last photos, badges, stats, quiz, feedback. */
public class ListsTest extends AppTestBase {

    /**
     * The list starts with my visited peaks (none yet); unchecked it lists the filtered peaks by
     * title; a row opens the peak, where I check in; the visited list then shows it.
     */
    @Test
    public void placesListShowsFilteredPeaksAndMyVisitedPeak() {
        // Both location permissions are granted before the activity starts, so the simulated fix
        // below can reach the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startLoggedIn();
        main.findViewById(R.id.ll_places).performClick();
        // Right after the click the list view or its adapter may not exist yet, so both are
        // checked for null before the count is read. The visited list starts empty because this
        // user has no check-ins.
        waitFor("visited list", () -> list(main) != null && list(main).getAdapter() != null, 10000);
        assertEquals(0, list(main).getAdapter().getCount());

        // Toggling the checkbox switches the same list to all peaks that pass the filter. The
        // expected titles are in the order the list shows them.
        main.findViewById(R.id.cb_visitedList).performClick();
        waitFor("all peaks", () -> list(main).getAdapter().getCount() > 0, 10000);
        List<String> titles = rowTitles(list(main));
        assertEquals(List.of("Kněhyně", "Kotel", "Luční hora", "Lysá hora", "Radhošť", "Smrk", "Sněžka",
                "Studniční hora", "Vysoké kolo"), titles);

        ListView list = list(main);
        int i = titles.indexOf("Sněžka");
        // performItemClick needs a row view, its position and its id. The row is built from the
        // adapter with no convertView, the same way rowTitles does it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // The wait checks both the fragment type and the shown title, so the detail must be bound
        // to the clicked peak and not merely swapped in.
        waitFor("peak detail", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof PeakDetailFragment
                && "Sněžka".equals(text(main, R.id.title)), 10000);
        // The fix is set close to the peak's coordinates and stamped with the current time, so the
        // check-in sees a fresh position at the summit.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.7361);
        here.setLongitude(15.7401);
        here.setTime(System.currentTimeMillis());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(here);
        // Idling delivers the simulated location to its listeners before the check-in button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_b_checkin).performClick();

        // Reopening places shows the visited list again. It now holds exactly one row: the checked
        // peak, with one ascent and no rating yet.
        main.findViewById(R.id.ll_places).performClick();
        waitFor("my visited peak", () -> list(main) != null && list(main).getAdapter() != null
                && list(main).getAdapter().getCount() == 1, 10000);
        View row = list(main).getAdapter().getView(0, null, list(main));
        assertEquals("Sněžka", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.numOfAscends)).getText().toString());
        assertEquals(main.getString(R.string.please_add_rating), ((TextView) row.findViewById(R.id.ratingText)).getText().toString());
    }

    /** The latest photos of all users, with place and author. */
    @Test
    public void lastPhotosShowTheNewestPhotoWithPlaceAndAuthor() throws Exception {
        // Before the app starts, another user uploads a JPEG through the stub backend. The
        // URL-encoded imageJson parameter names the place and the file.
        StubBackend.asUser("alice", "POST", "/image?imageJson=%7B%22placeId%22%3A101%2C%22fileName%22%3A%22a.jpg%22%7D", jpeg());
        MainActivity main = startLoggedIn();
        main.findViewById(R.id.ll_last_photos).performClick();
        waitFor("photo author", () -> visible(main, R.id.author), 10000);
        String author = text(main, R.id.author);
        // The author line carries both the place and the uploader, so contains checks each of them
        // without fixing the format. Passing author as the message shows the real text if the test
        // fails.
        assertTrue(author, author.contains("Sněžka") && author.contains("alice"));
    }

    /** Badges grouped by category, with progress from my ascents. */
    @Test
    public void badgesShowProgressByCategory() {
        MainActivity main = startLoggedIn();
        User me = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        // The ascent is posted as the logged-in user after startup and before the badges screen
        // opens, so the badge load includes it.
        StubBackend.asUser(me.userName, "POST", "/userCheckPeak",
                "{\"peakID\":101,\"date\":" + System.currentTimeMillis() + ",\"lat\":50.736,\"log\":15.74}");
        main.findViewById(R.id.ll_badges).performClick();
        List<BadgeComponent> badges = new ArrayList<>();
        // badges is cleared on each poll because collect only appends. Components whose getBadge
        // is still null are ignored, and the wait ends once exactly seven bound badges are found.
        waitFor("badges", () -> {
            badges.clear();
            collect(main.findViewById(R.id.parent), BadgeComponent.class, badges);
            return badges.stream().filter(b -> b.getBadge() != null).count() == 7;
        }, 10000);
        // get() throws if no badge has this title, which fails the test. The single ascent posted
        // above brings this badge to 100%.
        BadgeComponent first = badges.stream().filter(b -> b.getBadge() != null && b.getBadge().title.equals("First peak")).findFirst().get();
        assertEquals("100%", ((TextView) first.findViewById(R.id.pb_tv_progress)).getText().toString());
        List<TextView> headers = new ArrayList<>();
        collect(main.findViewById(R.id.parent), TextView.class, headers);
        // Category headers are plain TextViews in the same tree. contentEquals compares with the
        // CharSequence without calling toString.
        assertTrue(headers.stream().anyMatch(t -> "Altitude".contentEquals(t.getText())));
    }

    /** Leaderboards by type (points first), as bars or, for the first ascents, as a list. */
    @Test
    public void statsShowLeaderboardsByType() {
        // The ascent uses a fixed timestamp so the first-ascents row below shows a predictable
        // date. The quiz result is dated today in dd.MM.yyyy format.
        StubBackend.asUser("alice", "POST", "/userCheckPeak", "{\"peakID\":101,\"date\":1709985600000,\"lat\":50.736,\"log\":15.74}");
        StubBackend.asUser("alice", "POST", "/quizInsert",
                "{\"quizType\":\"basic\",\"good\":7,\"bad\":2,\"date\":\"" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "\"}");
        MainActivity main = startLoggedIn();
        main.findViewById(R.id.ll_stats).performClick();
        List<Button> types = new ArrayList<>();
        waitFor("points board", () -> {
            types.clear();
            collect(main.findViewById(R.id.ll_filter), Button.class, types);
            // The board counts as loaded once there are six type buttons and the seeded user is
            // shown in the first name row.
            return types.size() == 6 && visible(main, R.id.tv_name) && "alice".equals(text(main, R.id.tv_name));
        }, 10000);
        assertEquals("1.", text(main, R.id.tv_position));

        // No wait follows this click, so the board for the chosen type must already be filled when
        // performClick returns. The quiz points equal the seeded good answers, 7.
        type(types, "Quiz").performClick();
        assertEquals("alice", text(main, R.id.tv_name));
        assertEquals("7", text(main, R.id.tv_points));

        type(types, "Latest first ascents").performClick();
        assertEquals("Sněžka", text(main, R.id.tv_name));
        // For first ascents the name column holds the peak and the points column holds the user
        // followed by the fixed timestamp, formatted as day.month.year.
        assertEquals("alice 09.03.2024", text(main, R.id.tv_points));
    }

    /**
     * Right and wrong answers are counted; leaving the quiz sends the tally. The answer to a tally
     * sent at a pause that comes after the resume leaves the quiz counting.
     */
    @Test
    public void quizCountsRightAndWrongAnswersAndSendsThem() throws Exception {
        ActivityController<MainActivity> controller = startLoggedInController();
        MainActivity main = controller.get();
        main.findViewById(R.id.ll_quiz).performClick();
        waitFor("quiz", () -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof QuizFragment, 5000);
        QuizFragment quiz = (QuizFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // good counts the right answers pressed. The loop presses right answers until at least one
        // is counted, then presses a wrong one and stops, so the expected tally is good right and
        // exactly one wrong.
        int good = 0;
        while (true) {
            // The fragment's right answer and its ready flag only tell the test which button to press and when.
            waitFor("question", () -> !(Boolean) field(quiz, "answerBlocked") && text(main, R.id.b_answer_1).length() > 0, 10000);
            // A button whose text equals the right answer, ignoring case, becomes rightId; any
            // other becomes wrongId, and the last such button wins.
            int rightId = 0, wrongId = 0;
            for (int id : new int[]{R.id.b_answer_1, R.id.b_answer_2, R.id.b_answer_3}) {
                if (text(main, id).equalsIgnoreCase((String) field(quiz, "rightAnswer"))) rightId = id;
                else wrongId = id;
            }
            if (good > 0 && wrongId != 0) {
                main.findViewById(wrongId).performClick();
                break;
            }
            main.findViewById(rightId).performClick();
            good++;
        }
        // Four 600 ms steps move the main looper's clock past the delayed work that follows the
        // last answer, so the counters show it.
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("" + good, text(main, R.id.tv_good));
        assertEquals("1", text(main, R.id.tv_bad));

        // A request that waits keeps the tally sent at the pause queued until the quiz is back.
        CountDownLatch hold = new CountDownLatch(1);
        // This GET is queued in the data updater, and its listener blocks on hold in
        // threadComplete. That keeps the updater busy until the latch is released.
        NetworkTask waiting = new NetworkTask(null, RequestMethod.GET, "/quizes", new ArrayList<>(), null);
        waiting.addTaskListener(new TaskListener() {
            @Override
            public void taskMessage(Runnable task, String message) {
            }

            // threadComplete blocks on the latch; an interrupt is rethrown unchecked.
            @Override
            public void threadComplete(Runnable runner, int app_task, int status_code, String status_line, String message, Object objData) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        LovciVrcholu.instance.getDataUpdater().addNetworkTask(waiting, "");
        // pause sends the tally, but the held updater keeps that request queued until after
        // resume. countDown then releases it, so its answer arrives while the quiz is active
        // again.
        controller.pause().resume();
        hold.countDown();
        waitFor("tally sent", AppTestBase::requestsDone, 5000);
        waitFor("question", () -> !(Boolean) field(quiz, "answerBlocked") && text(main, R.id.b_answer_1).length() > 0, 10000);
        main.findViewById(R.id.b_answer_1).performClick();
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // One more answer after the resume must add to the counters: the earlier good + 1 answers
        // plus this one give good + 2.
        assertEquals(good + 2, Integer.parseInt(text(main, R.id.tv_good)) + Integer.parseInt(text(main, R.id.tv_bad)));

        // Leaving for the map sends the final tally. sent is read from tv_good right away, and the
        // server's BASIC_QUIZ board, fetched as another user, must list this user alone with
        // exactly those points.
        main.findViewById(R.id.ll_map).performClick();
        String me = LovciVrcholu.getDatabaseHelper().getLoggedUser().userName;
        int sent = Integer.parseInt(text(main, R.id.tv_good));
        waitFor("quiz tally on the server", () -> {
            JsonArray board = JsonParser.parseString(StubBackend.asUser("bob", "GET", "/stats?lng=en", null))
                    .getAsJsonObject().getAsJsonArray("BASIC_QUIZ");
            return board.size() == 1 && board.get(0).getAsJsonObject().get("player").getAsString().equals(me)
                    && board.get(0).getAsJsonObject().get("points").getAsInt() == sent;
        }, 10000);
    }

    /** A message with the diagnostic data reaches the team; an empty text message is refused. */
    @Test
    public void writeUsSendsDiagnosticDataAndRefusesAnEmptyMessage() {
        MainActivity main = startLoggedIn();
        long me = LovciVrcholu.getDatabaseHelper().getLoggedUser().id;
        main.findViewById(R.id.ll_writeus).performClick();
        // getLatestDialog returns the most recently shown dialog, which must be the message popup.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof SendMessagePopup);

        // Sending with the text empty shows the refusal toast, leaves the popup open and stores
        // nothing, so messagesFrom returns an empty JSON array.
        popup.findViewById(R.id.b_send).performClick();
        waitFor("refusal", () -> main.getString(R.string.messageNoSended).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(popup.isShowing());
        assertEquals("[]", StubBackend.messagesFrom(me));

        ((Spinner) popup.findViewById(R.id.sp_messageType)).setSelection(7);
        ((TextView) popup.findViewById(R.id.et_text)).setText("The map is slow");
        popup.findViewById(R.id.b_send).performClick();
        waitFor("sent", () -> main.getString(R.string.messageSended).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(popup.isShowing());
        // The stored message's text is itself JSON, so it is parsed a second time. It must carry
        // the typed text under message plus diagnostic keys.
        JsonObject sent = JsonParser.parseString(StubBackend.messagesFrom(me)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("DIAGNOSTIC_DATA", sent.get("messageType").getAsString());
        JsonObject diagnostic = JsonParser.parseString(sent.get("text").getAsString()).getAsJsonObject();
        assertEquals("The map is slow", diagnostic.get("message").getAsString());
        assertTrue(diagnostic.has("ACCESS_FINE_LOCATION") && diagnostic.has("cip_items"));
    }

    /** The page opens in the browser, or in the app when it is installed. */
    @Test
    public void facebookOpensTheWebPageOrTheApp() {
        MainActivity main = startLoggedIn();
        main.findViewById(R.id.ll_facebook).performClick();
        // With no app installed, the click starts an ACTION_VIEW intent with an https URI.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());

        // After a package with this name is installed in the shadow package manager, the same
        // click must start an app-scheme URI instead.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(app);
        main.findViewById(R.id.ll_facebook).performClick();
        assertEquals("fb://page/000000000000000", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /** The button of the type with the server's title. */
    private static Button type(List<Button> types, String title) {
        // get() throws NoSuchElementException when no button has the title, which fails the
        // calling test.
        return types.stream().filter(b -> title.contentEquals(b.getText())).findFirst().get();
    }

    /**
     * Reads a field declared directly on the object's runtime class, so inherited fields are not
     * found. Any reflective failure becomes an AssertionError, which fails the test.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.list);
    }

    /**
     * Builds every adapter row with no convertView and reads its title view, so the result covers
     * all rows and not only the visible ones.
     */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth-first in preorder. A matching ViewGroup is added and also searched, so
     * nested matches are included too.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /**
     * A blank 64x48 RGB image is encoded as JPEG and then Base64, giving the upload body above.
     */
    private static String jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
