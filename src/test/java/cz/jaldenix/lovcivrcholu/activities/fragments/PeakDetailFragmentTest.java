/*
 * Exercises the peak detail screen from end to end and provides static helpers that other tests in
 * the package reuse. standAt fakes GPS fixes, openPeak shows a peak's detail, checkInAtPeak checks
 * in at Sněžka and uploadPhoto posts a photo as some user. Data posted through StubBackend.asUser
 * sits on the server as if other users had sent it, and the app sees it when it syncs after
 * startLoggedIn. Location permission is granted before every test so the simulated fixes and
 * check-ins reach the app. The static fixes counter is shared state that keeps every simulated fix
 * newer than the one before.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.DatabaseHelper;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DeletePhotoPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.FirstCheckPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NewBadgePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.PeakRatingsPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.PhotoSourcePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.RatingPopup;
import cz.jaldenix.lovcivrcholu.utils.ui.Gallery;

/**
 * Its static helpers are public or package-visible so other tests can set up check-ins, peak
 * details and photos the same way.
 */
public class PeakDetailFragmentTest extends AppTestBase {

    /** Sněžka (peak 101) in Krkonoše, one of the ranges startLoggedIn chooses. */
    static final long PEAK = 101;

    @Before
    public void grantLocation() {
        // Granted before each test because the check-ins and the simulated fixes from standAt
        // depend on location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Counts every simulated fix and is never reset in this class, so fix times keep rising even
     * across tests in one run.
     */
    static int fixes;

    /** The device's GPS reports a fix at the given point (a minute after the one before). */
    public static void standAt(double lat, double lon) {
        // Passes false, so the fix is not flagged as a mock location.
        standAt(lat, lon, false);
    }

    public static void standAt(double lat, double lon, boolean mock) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setMock(mock);
        // Each fix is stamped fixes minutes ahead of now; for example the third fix is 180000 ms
        // ahead, so it is newer than earlier fixes even if the clock has not moved.
        l.setTime(System.currentTimeMillis() + 60000L * ++fixes);
        // The elapsed time uses the same offset, since 60000000000 ns is one minute, so both
        // clocks of the fix agree.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 60000000000L * fixes);
        // The provider is enabled first so the simulated fix is delivered to listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(l);
        // Idling delivers the location to the app's listeners before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the peak's detail as the info window, a places row or a friend's peak row does. */
    public static void openPeak(MainActivity main, long peakId) {
        main.showFragment(MainActivity.PeakDetailFragment_ID, peakId);
        // The weather block showing is taken as the sign that the detail has loaded.
        waitFor("peak detail with its weather", () -> visible(main, R.id.ll_weather), 10000);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static Dialog shown(Class<?> type) {
        // Returns the first dialog of the type that is still showing, or null; dismissed dialogs
        // stay in the shown list, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return d;
        return null;
    }

    /** Checks in at Sněžka from its detail, standing some 30 m from the summit. */
    public static void checkInAtPeak(MainActivity main) {
        // Stands near the summit before opening the detail, so the check-in button finds the user
        // close enough.
        standAt(50.7358, 15.7397);
        openPeak(main, PEAK);
        main.findViewById(R.id.ll_b_checkin).performClick();
        waitFor("check-in sent", () -> {
            List<CheckInPoint> mine = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven();
            // Waits until the first stored check-in is marked sent and every request has finished.
            return !mine.isEmpty() && mine.get(0).sended && requestsDone();
        }, 10000);
        // the answer's work on the screen (points, celebration) runs before the user goes on
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user's photo of Sněžka (a 64x48 JPEG) uploaded as that user's app does. */
    static void uploadPhoto(String userName, String fileName) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64x48 image encoded as JPEG; the rotate test later expects its width to become
        // 48.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // placeId 101 matches PEAK, and the date is the current time in milliseconds.
        String json = "{\"placeId\":101,\"fileName\":\"" + fileName + "\",\"date\":" + System.currentTimeMillis() + "}";
        // The metadata JSON goes URL-encoded in the query, and the image goes Base64-encoded as
        // the body.
        StubBackend.asUser(userName, "POST", "/image?imageJson=" + URLEncoder.encode(json, "UTF-8"),
                Base64.getEncoder().encodeToString(jpeg.toByteArray()));
    }

    static List<Image> peakPhotos() {
        // Read from the local database, so this holds only what the app has stored or synced.
        return LovciVrcholu.getDatabaseHelper().getAllImages(LovciVrcholu.getDatabaseHelper().getVrcholekById(PEAK));
    }

    static String myName() {
        return LovciVrcholu.getDatabaseHelper().getLoggedUser().getUserName();
    }

    /** Header, heights, overall rating with the first ascent, others' photo and the weather strip. */
    @Test
    public void peakDetailShowsHeaderRatingGalleryAndWeather() throws Exception {
        // Another user's check-in, rating and photo are put on the server before the app starts,
        // so the first sync brings all three in.
        StubBackend.asUser("eva", "POST", "/userCheckPeak", "{\"peakID\":101,\"date\":1700000000000,\"lat\":50.736,\"log\":15.74}");
        StubBackend.asUser("eva", "POST", "/rating", "{\"placeId\":101,\"text\":\"Windy top\",\"rating\":4.0}");
        uploadPhoto("eva", "JPEG_20240101_120000_1.jpg");
        MainActivity main = startLoggedIn();

        openPeak(main, PEAK);
        View header = main.findViewById(R.id.ll_header);
        // The first-ascent line names the user who checked in first; it appears only after the
        // check-ins are synced.
        waitFor("first ascent", () -> text(header, R.id.expandable_tv).contains("First ascent: eva"), 10000);
        Gallery gallery = main.findViewById(R.id.gallery);
        // One image counted and the progress bar hidden together mean the photo has loaded.
        waitFor("photo", () -> gallery.getImagesCount() == 1 && !gallery.findViewById(R.id.progressBar).isShown(), 10000);

        assertEquals("Sněžka", text(header, R.id.title));
        assertEquals("Krkonoše", text(header, R.id.mountains));
        assertTrue(text(header, R.id.points).startsWith("1603 m n.m."));
        // The overall rating equals the only rating, 4.0.
        assertEquals(4f, ((RatingBar) header.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertTrue(text(header, R.id.ll_weather_temp).endsWith("°C"));
        assertNotNull(((ImageView) gallery.findViewById(R.id.image)).getDrawable());
    }

    /** Check-in at the summit: first-check popup, celebration, new badge, header and points, sent and synced. */
    @Test
    public void checkInAtPeakIsStoredSentAndEarnsABadge() {
        MainActivity main = startLoggedIn();

        // Leaves the first-check popup open and starts the celebration, which are checked below.
        checkInAtPeak(main);

        assertTrue(shown(FirstCheckPopup.class) != null);
        ViewGroup gallery = main.findViewById(R.id.gallery);
        waitFor("celebration", () -> {
            for (int i = 0; i < gallery.getChildCount(); i++)
                if (gallery.getChildAt(i) instanceof ImageView && ((ImageView) gallery.getChildAt(i)).getDrawable() instanceof GifDrawable) return true;
            return false;
        }, 10000);
        waitFor("new badge popup", () -> shown(NewBadgePopup.class) != null, 10000);
        // The header background turns to the visited mask colour once the peak is checked in.
        assertEquals(main.getColor(R.color.peak_header_visited_mask), ((ColorDrawable) main.findViewById(R.id.ll_header).getBackground()).getColor());
        assertEquals("First peak", text(shown(NewBadgePopup.class).findViewById(R.id.badgeComponent), R.id.tv_title));
        assertTrue(text(main.findViewById(R.id.ll_header), R.id.points).endsWith("Conquered 1 x!"));
        // An update request with an empty list returns the user's check-ins from the server, so
        // finding peak 101 proves the check-in was sent.
        String synced = StubBackend.asUser(myName(), "POST", "/userCheckPeakUpdate", "{\"itm\":[]}");
        assertTrue(synced, synced.contains("\"peakID\":101"));
    }

    /**
     * Check-ins across a restart: a check-in made after the app opened its database again gets a new id,
     * so the earlier visit stays; the sync's clean-up of two identical check-ins keeps one of them.
     */
    @Test
    public void checkInsAfterARestartAndTheDuplicateCleanUpKeepEveryVisit() {
        MainActivity main = startLoggedIn();
        checkInAtPeak(main);
        LovciVrcholu app = (LovciVrcholu) main.getApplication();
        // Closing and recreating the helper acts as an app restart that opens the database again.
        app.closeDB();
        app.createDatabaseHelper();

        DatabaseHelper db = LovciVrcholu.getDatabaseHelper();
        User me = db.getLoggedUser();
        Place peak = db.getVrcholekById(PEAK);
        // The call takes longitude before latitude, in that order.
        CheckInPoint again = db.setVrcholekNavstiven(me, peak, System.currentTimeMillis(), 15.7397, 50.7358);
        assertEquals(2, db.getAllVrcholekNavstiven().size());

        // Adds a copy with the next id and the same user, peak, date and coordinates, unsent, so
        // the count is 3 before the clean-up; removing one of the pair leaves 2.
        db.insertUserVrcholek(new CheckInPoint(again.id + 1, me, peak, again.date, again.log, again.lat, false));
        db.getDeleteDuplCheckInPoints(me);
        assertEquals(2, db.getAllVrcholekNavstiven().size());
    }

    /** Read others' comments, rate the visited peak; no stars or no words are refused first. */
    @Test
    public void rateAVisitedPeak() {
        StubBackend.asUser("eva", "POST", "/rating", "{\"placeId\":101,\"text\":\"Windy top\",\"rating\":4.0}");
        MainActivity main = startLoggedIn();
        checkInAtPeak(main);
        // The other user's rating must be synced before the comments list is opened, or the list
        // would be empty.
        waitFor("eva's rating", () -> LovciVrcholu.getDatabaseHelper().getAllRatings(
                LovciVrcholu.getDatabaseHelper().getVrcholekById(PEAK)).size() == 1, 10000);

        main.findViewById(R.id.ll_b_rating_comments).performClick();
        Dialog list = shown(PeakRatingsPopup.class);
        assertEquals("Windy top", ((TextView) list.findViewById(R.id.text)).getText().toString());
        list.findViewById(R.id.b_rate).performClick();
        waitFor("rating popup", () -> shown(RatingPopup.class) != null, 5000);
        Dialog rate = shown(RatingPopup.class);

        ((TextView) rate.findViewById(R.id.editTextTextMultiLine)).setText("Clear sky");
        // Text with no stars is refused with the ratingError toast.
        rate.findViewById(R.id.b_save).performClick();
        assertEquals(main.getString(R.string.ratingError), ShadowToast.getTextOfLatestToast());
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        ((TextView) rate.findViewById(R.id.editTextTextMultiLine)).setText("");
        // Stars with empty text are refused with the textError toast.
        rate.findViewById(R.id.b_save).performClick();
        assertEquals(main.getString(R.string.textError), ShadowToast.getTextOfLatestToast());
        ((TextView) rate.findViewById(R.id.editTextTextMultiLine)).setText("Clear sky");
        // Stars and text both set, so this save is sent.
        rate.findViewById(R.id.b_save).performClick();

        waitFor("rating sent", () -> main.getString(R.string.ratingSended).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The overall rating becomes 4.5, the mean of the other user's 4 and this 5.
        waitFor("overall rating", () -> ((RatingBar) main.findViewById(R.id.ratingBar)).getRating() == 4.5f, 10000);
        Rating mine = LovciVrcholu.getDatabaseHelper().getMyRating(LovciVrcholu.getDatabaseHelper().getVrcholekById(PEAK));
        assertEquals("Clear sky", mine.text);
        assertEquals(5.0, mine.rating, 0.01);
        // Another user's update for the peak contains the new text, so the rating reached the
        // server.
        String server = StubBackend.asUser("eva", "POST", "/ratingsPlaceUpdate?placeId=101", "{\"itm\":[]}");
        assertTrue(server, server.contains("Clear sky"));
    }

    /** The own photo in full screen with its author, turned on the server, then deleted there and here. */
    @Test
    public void ownPhotoFullScreenRotateAndDelete() throws Exception {
        MainActivity main = startLoggedIn();
        uploadPhoto(myName(), "JPEG_20240101_120000_2.jpg");
        openPeak(main, PEAK);
        Gallery gallery = main.findViewById(R.id.gallery);
        waitFor("photo", () -> gallery.getImagesCount() == 1 && !gallery.findViewById(R.id.progressBar).isShown(), 10000);

        main.findViewById(R.id.ll_b_gallery).performClick();
        // Full screen hides the header, which shows the gallery switched mode.
        waitFor("full screen", () -> !visible(main, R.id.ll_header), 3000);
        assertTrue(text(gallery, R.id.author).startsWith(myName()));
        gallery.findViewById(R.id.ll_b_rotate).performClick();
        File local = peakPhotos().get(0).getPath(main);
        // The rotation happens on the server and the turned file is downloaded again; the 64x48
        // photo then reads 48 wide.
        waitFor("turned photo downloaded", () -> width(local) == 48 && requestsDone(), 10000);

        gallery.findViewById(R.id.ll_b_delete).performClick();
        shown(DeletePhotoPopup.class).findViewById(R.id.b_delete).performClick();
        // Deleting the photo leaves full screen, which brings the header back.
        waitFor("back from full screen", () -> visible(main, R.id.ll_header), 10000);
        // After the delete the server returns an empty list for the peak's images.
        assertEquals("[]", StubBackend.asUser("eva", "POST", "/imagesPlaceUpdate?placeId=101", "{\"itm\":[]}"));
        assertEquals(0, gallery.getImagesCount());
    }

    static int width(File jpeg) {
        try {
            // Returns -1 when the file is missing or cannot be read, so polling just retries while
            // the file is being replaced.
            return jpeg.exists() ? ImageIO.read(jpeg).getWidth() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A photo taken with the camera app at a visited peak is scaled, stored, shown and uploaded;
     * one whose upload fails, here with the server gone, stays stored as unsent for the timed send.
     */
    @Test
    public void addPhotoFromCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the photo source popup has a
        // camera to list.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        camera.nonLocalizedLabel = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity main = startLoggedIn();
        checkInAtPeak(main);
        // The add button shows only in the gallery's full-screen mode, and only after the
        // check-in.
        main.findViewById(R.id.ll_b_gallery).performClick();
        Gallery gallery = main.findViewById(R.id.gallery);
        waitFor("add photo button", () -> gallery.findViewById(R.id.ll_b_addImage).isShown(), 3000);

        shootPhoto(main, gallery);
        // An id of 1000000 or more marks a photo the server has accepted; the loop at the end
        // relies on the same limit.
        waitFor("photo uploaded", () -> !peakPhotos().isEmpty() && peakPhotos().get(0).id >= 1000000, 10000);
        assertEquals(1, gallery.getImagesCount());
        String server = StubBackend.asUser("eva", "POST", "/imagesPlaceUpdate?placeId=101", "{\"itm\":[]}");
        assertTrue(server, server.contains("\"fileName\":\"" + peakPhotos().get(0).fileName + "\",\"authorName\":\"" + myName() + "\""));

        StubBackend.stop();
        shootPhoto(main, gallery);
        // With the server stopped the second photo is stored, but its upload fails.
        waitFor("upload tried", () -> peakPhotos().size() == 2 && requestsDone(), 10000);
        for (Image photo : peakPhotos())
            assertEquals(photo.id >= 1000000, photo.sended);
    }

    /** Takes a 64x48 photo with the camera app, picked from the gallery's add button. */
    static void shootPhoto(MainActivity main, Gallery gallery) throws IOException {
        gallery.findViewById(R.id.ll_b_addImage).performClick();
        ListView sources = shown(PhotoSourcePopup.class).findViewById(R.id.content);
        // The first entry is the registered camera, shown by its label.
        assertEquals("Camera", text(sources.getAdapter().getView(0, null, sources), R.id.text));
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        // Waits until the app has started the capture intent for a result.
        waitFor("camera started", () -> shadowOf(main).peekNextStartedActivityForResult() != null, 3000);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        // Acts as the camera by writing a JPEG to the URI the app gave in EXTRA_OUTPUT.
        try (OutputStream out = main.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK hands the shot back to the app, which then scales, stores and uploads it.
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
    }

    /** The weather strip opens the detail with current values and the hourly graph. */
    @Test
    public void weatherDetailWithHourlyGraph() {
        MainActivity main = startLoggedIn();
        openPeak(main, PEAK);

        main.findViewById(R.id.ll_weather).performClick();
        View detail = main.findViewById(R.id.rl_weather_detail);
        // The time field being filled shows the forecast has loaded into the detail.
        waitFor("forecast", () -> detail.isShown() && !text(detail, R.id.tv_time).isEmpty(), 10000);
        assertTrue(text(detail, R.id.tv_max_temp).endsWith("°C"));
        String now = text(detail, R.id.tv_time);

        View graph = detail.findViewById(R.id.weather_graph);
        // Touching the middle of the graph picks another hour, so the time shown must change.
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, graph.getWidth() / 2f, 5, 0));
        assertTrue(!now.equals(text(detail, R.id.tv_time)));

        main.onBackPressed();
        // Back closes the weather detail first, not the whole peak detail.
        waitFor("detail closed", () -> !detail.isShown(), 3000);
    }
}
