/*
 * Tests the osmdroid map screen by acting as its user would. GPS fixes go through the shadow
 * LocationManager, compass readings through the shadow SensorManager, and finger touches are
 * dispatched as MotionEvents. Time passes by idling the main looper for a set span. startOnMap
 * must come first in each test: it grants permissions, adds an orientation sensor, starts logged
 * in, waits for the markers and declines the guide. The public static helpers return views from
 * the map, the latest dialog or the activity, and the tests assert on their texts and on the map's
 * overlays.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.MapFragmentDataCache;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NewBadgePopup;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRadiusMarkerClusterer;

public class MapFragmentOSMTest extends AppTestBase {

    /**
     * The point used to tap the peak's marker and as the route's end, where only its latitude is
     * compared.
     */
    public static final GeoPoint SNEZKA = new GeoPoint(50.736, 15.74);
    /** A spot in Krkonoše more than 150 m from every known peak. */
    public static final GeoPoint MEADOW = new GeoPoint(50.745, 15.70);

    /** A range's peaks are one cluster at country zoom; zoom bar, my location; a tapped peak's info window; a visit marks it. */
    @Test
    public void browsePeaksOnTheMap() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        SeekBar zoomBar = main.findViewById(R.id.verticalSeekBar);
        // With no fix yet, my-location only shows a warning toast.
        main.findViewById(R.id.myLocation).performClick();
        assertEquals(main.getString(R.string.no_position_warning), ShadowToast.getTextOfLatestToast());
        locate(main, 50.7357, 15.7395);
        main.findViewById(R.id.myLocation).performClick();
        // After the fix, my-location centres on it and the zoom bar reads 150, which is zoom 15 at
        // ten bar steps per level.
        pass(1000);
        assertEquals(150, zoomBar.getProgress());
        // A touch low on the vertical bar lowers the zoom; the map must follow the bar as progress
        // / 10, so progress 70 would give zoom 7.0.
        touch(zoomBar, zoomBar.getWidth() / 2, zoomBar.getHeight() - zoomBar.getPaddingLeft() - zoomBar.getHeight() / 3);
        assertEquals(zoomBar.getProgress() / 10.0, map.getZoomLevelDouble(), 0.01);
        // At this zoom each range is one clusterer overlay: two of them, one holding five peaks.
        assertTrue(map.getZoomLevelDouble() < 8);
        List<MyRadiusMarkerClusterer> ranges = clusterers(map);
        assertEquals(2, ranges.size());
        MyRadiusMarkerClusterer krkonose = ranges.stream().filter(c -> c.getItems().size() == 5).findFirst().get();
        double zoom = map.getZoomLevelDouble();
        // Tapping a cluster zooms in by two levels, checked after 600 ms of animation time.
        tap(map, krkonose.getItems().get(0).getPosition());
        pass(600);
        assertEquals(zoom + 2, map.getZoomLevelDouble(), 0.01);

        // Recentres on my position at zoom 15, so the peak's own marker can be tapped.
        main.findViewById(R.id.myLocation).performClick();
        pass(1000);
        tap(map, SNEZKA);
        assertEquals("Sněžka", text(map, R.id.title));
        // The info window shows title, height and points in exactly these formats.
        assertEquals("1603 m n.m.", text(map, R.id.height));
        assertEquals("16 points", text(map, R.id.points));
        // hunt_down sends the visit, and a NewBadgePopup is the sign that it went through.
        map.findViewById(R.id.hunt_down).performClick();
        waitFor("visit sent", () -> ShadowDialog.getLatestDialog() instanceof NewBadgePopup, 5000);
        MapFragmentDataCache cache = LovciVrcholu.getDatabaseHelper().getDataCache().mapFragmentDataCache;
        // In the shared cache, the visited peak's marker now uses the visited icon while another
        // peak keeps the unvisited one; assertSame checks the very same Drawable object.
        assertSame(cache.poiIconNavstivena, cache.markers.get(101L).getIcon());
        assertSame(cache.poiIconNeNavstivena, cache.markers.get(102L).getIcon());
        // A tap away from the markers closes the info window, so its title view is gone.
        tapBeside(map);
        assertNull(map.findViewById(R.id.title));
    }

    /** The flag lists "all" and the countries with peaks; the range label narrows the map to one range. */
    @Test
    public void filterByCountryAndRange() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        // The country popup has "all" in row 0 and the one country with peaks in row 1, whose
        // counts read "9/0".
        ListView countries = openList(main, R.id.mof_flag);
        assertEquals(2, countries.getChildCount());
        assertEquals(main.getString(R.string.all), text(countries.getChildAt(0), R.id.text));
        assertEquals("Česká republika", text(countries.getChildAt(1), R.id.text));
        assertEquals("9/0", text(countries.getChildAt(1), R.id.numbers));
        pick(countries, 1);
        // Picking that country keeps all nine peaks in the filter.
        assertEquals(9, mapFragment(main).getFilteredPeaks().size());

        ListView ranges = openList(main, R.id.mof_mountains);
        assertEquals("Krkonoše", text(ranges.getChildAt(1), R.id.text));
        assertEquals("5/0", text(ranges.getChildAt(1), R.id.numbers));
        pick(ranges, 1);
        // The range pick shows on the small filter bar and is saved in common settings under
        // tv_mountains. It leaves a single clusterer of five peaks at zoom 10.
        assertEquals("Krkonoše", text(main.findViewById(R.id.map_osm_filter_small), R.id.mof_mountains));
        assertEquals("Krkonoše", LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_mountains").VALUE);
        waitFor("one range on the map", () -> clusterers(map).size() == 1, 5000);
        assertEquals(5, clusterers(map).get(0).getItems().size());
        assertEquals(10, map.getZoomLevelDouble(), 0.01);
    }

    /** A local search picks a peak, the map centres on it and opens its marker; other countries come from /mapPOIs. */
    @Test
    public void searchOpensThePickedPeak() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        // "snez" finds Sněžka, so the local search ignores diacritics.
        ListView rows = search(main, false, "snez");
        assertEquals(1, rows.getChildCount());
        assertEquals("Sněžka", text(rows.getChildAt(0), R.id.text));
        assertEquals("Peak", text(rows.getChildAt(0), R.id.type));
        pick(rows, 0);
        // The centre is compared to about three decimals. Picking also opens the marker's info
        // window, which tapBeside closes before the next search.
        assertEquals(SNEZKA.getLatitude(), map.getMapCenter().getLatitude(), 1e-3);
        assertEquals("Sněžka", text(map, R.id.title));
        tapBeside(map);

        // With other countries switched on, the two results include a Slovak peak whose name ends
        // in "štít", listed first.
        rows = search(main, true, "stit");
        assertEquals(2, rows.getChildCount());
        assertEquals("Slovensko", text(rows.getChildAt(0), R.id.country));
        assertTrue(text(rows.getChildAt(0), R.id.text).endsWith("štít"));
    }

    /** Directions from a peak's info window, then by bike, then to a long-pressed map point. */
    @Test
    public void hikingDirectionsToPeakAndMapPoint() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        // A starting fix about 3 km from the peak, so that a route is computed from it.
        locate(main, 50.72, 15.70);
        lookAt(map, SNEZKA);
        tap(map, SNEZKA);
        // The info window's directions button asks for a route from the GPS fix to this peak.
        map.findViewById(R.id.directions).performClick();
        View info = main.findViewById(R.id.directionInfoView);
        waitFor("directions", info::isShown, 5000);
        assertEquals("Directions to Sněžka", text(info, R.id.directionTitle));
        assertTrue(info.findViewById(R.id.directionGraph).isShown());
        // pitch reads as a number followed by " m"; with the suffix stripped, the integer must be
        // positive.
        assertTrue(Integer.parseInt(text(info, R.id.pitch).replace(" m", "")) > 0);
        // The route is the third overlay, and its last point must lie at the peak's latitude
        // within 1e-6.
        List<GeoPoint> way = ((Polyline) map.getOverlays().get(2)).getActualPoints();
        assertEquals(SNEZKA.getLatitude(), way.get(way.size() - 1).getLatitude(), 1e-6);
        String onFoot = text(info, R.id.directionDistanceTime);
        // Switching to bike must change the distance-and-time text, so the on-foot text is kept
        // for comparison.
        info.findViewById(R.id.type_bike).performClick();
        waitFor("way by bike", () -> !text(info, R.id.directionDistanceTime).equals(onFoot), 5000);
        // Deleting the directions removes every Polyline overlay.
        info.findViewById(R.id.directionDelete).performClick();
        assertFalse(map.getOverlays().stream().anyMatch(o -> o instanceof Polyline));

        // A long press on a bare point opens a dialog whose navigation entry routes to the point
        // itself.
        longPress(map, MEADOW);
        ShadowDialog.getLatestDialog().findViewById(R.id.navigation).performClick();
        // Waiting for "N, " tells the new title apart from the previous one that named the peak.
        // The point is shown as latitude and longitude to three decimals with hemisphere letters.
        waitFor("directions", () -> info.isShown() && text(info, R.id.directionTitle).contains("N, "), 5000);
        assertEquals("Directions to 50.745N, 15.700E", text(info, R.id.directionTitle));
    }

    /** A long press away from known peaks proposes a new peak; it reaches the backend and the map. */
    @Test
    public void proposeNewPeak() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        // The popup is returned only once its height and place are filled in; see newPeakPopup.
        Dialog popup = newPeakPopup(map, MEADOW);
        ((EditText) popup.findViewById(R.id.et_peak_title)).setText("Nova hora");
        ((EditText) popup.findViewById(R.id.et_peak_dsc)).setText("Above the valley");
        popup.findViewById(R.id.b_save).performClick();
        waitFor("peak sent", () -> !popup.isShowing(), 5000);
        assertEquals(main.getString(R.string.saveNewSendingOk), ShadowToast.getTextOfLatestToast());
        // Read back as another user, with the title lowercased and its space removed. The stored
        // peak must carry mountainsID 21, the range id that newPeakPopup waited for.
        String stored = StubBackend.asUser("someone", "GET", "/mapPOIs?title=novahora&exactMatch=true", null);
        assertTrue(stored, stored.contains("\"mountainsID\":21"));
        // The new peak must also show as a marker in one of the clusterers.
        waitFor("new marker", () -> clusterers(map).stream().anyMatch(c -> c.getItems().stream()
                .anyMatch(m -> "Nova hora".equals(m.getTitle()))), 5000);
    }

    /** "My sight" lists the peaks within 25° of the heading, also across north, and turns the map; a second tap leaves. */
    @Test
    public void mySightListsPeaksInTheHeading() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        main.findViewById(R.id.mySight).performClick();
        // The mode needs a fix; without one it only shows a toast.
        assertEquals(main.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
        locate(main, 50.63, 15.60);
        turn(35);
        main.findViewById(R.id.mySight).performClick();
        // Heading 35 turns the map to orientation -35, so the heading points up the screen.
        assertEquals(-35, map.getMapOrientation(), 0.01);
        // Sends the heading again now that the mode is on; the list then holds three peaks, with
        // Luční hora first.
        turn(35);
        LinearLayout list = main.findViewById(R.id.ll_mySight);
        assertTrue(list.isShown());
        assertEquals(3, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Luční hora "));
        // across north: at 50.70 N facing 10°, Vysoké kolo (352°) is the one peak within 25°
        locate(main, 50.70, 15.60);
        turn(10);
        assertEquals(1, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Vysoké kolo "));
        // A second tap leaves the mode, hides the list and turns the map back to orientation 0.
        main.findViewById(R.id.mySight).performClick();
        assertFalse(list.isShown());
        assertEquals(0, map.getMapOrientation(), 0.01);
    }

    // ---- the user's means ----

    /** The app from the launcher to the map with its peaks, on a phone with GPS and compass; the guide declined. */
    public static MainActivity startOnMap() {
        // The permission and the sensor are set up before the activity starts, so the map finds
        // both when it starts.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        MainActivity main = startLoggedIn();
        // loaded is the fragment's flag that the markers are in place. The extra 1.5 s lets the
        // guide dialog show before b_no declines it.
        waitFor("markers", () -> mapFragment(main).loaded, 10000);
        pass(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_no).performClick();
        return main;
    }

    /**
     * Casts whatever fragment is in the frame; throws ClassCastException when the map is not the
     * one shown.
     */
    public static MapFragmentOSM mapFragment(MainActivity main) {
        return (MapFragmentOSM) main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The phone's GPS reports this position. */
    public static void locate(MainActivity main, double lat, double lon) {
        // A fix accurate to 5 m, with both its wall-clock time and its elapsed-realtime stamp set
        // to now. The 100 ms pass lets the listeners run.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        pass(100);
    }

    /** The phone points to this heading (the compass sends a couple of readings). */
    public static void turn(float heading) {
        // Two orientation events, each with values[0] as the azimuth in degrees and stamped now,
        // then half a second for the app to react.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[]{heading, 0f, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        pass(500);
    }

    /** The user pans the map to the point at peak zoom. */
    public static void lookAt(MapView map, GeoPoint point) {
        // Zoom 15 is the same zoom that my-location gives.
        map.getController().setZoom(15.0);
        map.getController().setCenter(point);
        pass(100);
    }

    /** A finger taps the map just above the point (markers stand on their point); the screen is drawn first. */
    public static void tap(MapView map, GeoPoint point) {
        // Drawing into an off-screen bitmap first brings the projection up to date, so the pixel
        // computed next matches where markers are hit. The touch lands 10 px above the point,
        // since marker icons stand above their point.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(point, null);
        touch(map, p.x, p.y - 10);
        pass(400);
    }

    /** A tap on the map's corner, away from the markers (it closes the info window and so its distance timer). */
    public static void tapBeside(MapView map) {
        // 5 px in from the map's bottom-left corner.
        touch(map, 5, map.getHeight() - 5);
        pass(400);
    }

    /**
     * Holds the finger down for one second of looper time so that the long press fires, then lifts
     * with the same down time.
     */
    public static void longPress(MapView map, GeoPoint point) {
        Point p = map.getProjection().toPixels(point, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        pass(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        pass(500);
    }

    /**
     * Down and up 50 ms apart in event time, with no looper time passing between them, which the
     * view reads as a tap.
     */
    static void touch(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(100);
    }

    /** Long press at the point (in Krkonoše), "new peak", and the new-peak popup once its height and place are guessed. */
    public static Dialog newPeakPopup(MapView map, GeoPoint point) {
        // Zooming to 15 over the point first makes the long press land on it at a zoom where
        // single peaks are shown.
        lookAt(map, point);
        longPress(map, point);
        ShadowDialog.getLatestDialog().findViewById(R.id.new_peak).performClick();
        pass(100);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup is ready when tv_points has text and the spinners have selected country id 1
        // and range id 21, which the propose test then expects to find on the server.
        waitFor("height and place", () -> !text(popup.getWindow().getDecorView(), R.id.tv_points).isEmpty()
                && ((Spinner) popup.findViewById(R.id.sp_country)).getSelectedItemId() == 1
                && ((Spinner) popup.findViewById(R.id.sp_mountains)).getSelectedItemId() == 21, 5000);
        return popup;
    }

    /** Taps the filter bar's view and returns the list of the popup it opens. */
    public static ListView openList(MainActivity main, int barView) {
        main.findViewById(barView).performClick();
        pass(100);
        // The popup's list is the view with id content in the latest dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.content);
    }

    /** The search popup with the query typed and its results (if any) listed. */
    public static ListView search(MainActivity main, boolean otherCountries, String query) {
        main.findViewById(R.id.mof_search).performClick();
        pass(100);
        Dialog popup = ShadowDialog.getLatestDialog();
        // Other countries are toggled before the query is typed, so the search runs against the
        // chosen source.
        if (otherCountries) popup.findViewById(R.id.searchOtherCountries).performClick();
        ((EditText) popup.findViewById(R.id.etFilter)).setText(query);
        ListView rows = popup.findViewById(R.id.content);
        waitFor("results", () -> rows.getChildCount() > 0, 4000, true);
        return rows;
    }

    /**
     * Clicks the row through the shadow ListView, then lets time pass so the map can move to the
     * pick and open it.
     */
    public static void pick(ListView list, int row) {
        shadowOf(list).performItemClick(row);
        pass(1000);
        waitFor("map", () -> false, 1000, true);
    }

    /**
     * The overlays that are clusterers, kept in overlay order.
     */
    public static List<MyRadiusMarkerClusterer> clusterers(MapView map) {
        return map.getOverlays().stream().filter(o -> o instanceof MyRadiusMarkerClusterer)
                .map(o -> (MyRadiusMarkerClusterer) o).collect(Collectors.toList());
    }

    /** Time passes on the phone. */
    public static void pass(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time, including posted
        // delays and animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
