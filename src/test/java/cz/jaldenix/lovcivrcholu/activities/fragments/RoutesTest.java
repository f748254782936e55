/*
 * Exercises the routes screens of MainActivity against StubBackend under Robolectric. It covers
 * listing another hiker's route, its detail with track and elevation, creating and editing a route
 * again, the title and GPX file rules, and circular routes. publishHikersRoute seeds the backend
 * by posting HIKERS_ROUTE as user "hiker", and serverRoute reads back what the app saved. Creating
 * a route takes the steps openRoutes, openNewRoute, fillInfo and addStop in that order, since each
 * waits for the panel the next one uses. Between steps, settle waits for requests and advances the
 * main looper past the screen's delayed work.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.StubBackend;
import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;

public class RoutesTest extends AppTestBase {

    /** A route of another hiker in Krkonoše: two stops and a GPX track with heights. */
    static final String HIKERS_ROUTE = "{\"title\":\"Ridge walk\",\"subtitle\":\"Along the ridge\",\"lng\":\"cs\",\"countryID\":1,"
            + "\"mountainsID\":21,\"lat\":50.73,\"log\":15.70,\"distance\":\"3 KM\",\"time\":\"1 h 0 min\",\"pitch\":200,\"descent\":0,"
            + "\"nodes\":[{\"title\":\"Saddle\",\"lat\":50.73,\"log\":15.70,\"position\":0},{\"title\":\"Summit\",\"lat\":50.736,\"log\":15.74,\"position\":1}],"
            + "\"gpxData\":\"<gpx><trk><trkseg><trkpt lat='50.73' lon='15.70'><ele>1400</ele></trkpt><trkpt lat='50.733' lon='15.72'><ele>1500</ele></trkpt>"
            + "<trkpt lat='50.736' lon='15.74'><ele>1600</ele></trkpt></trkseg></trk></gpx>\"}";

    /** The drawer's trips item lists the country's routes with their range; others' routes have no edit icon. */
    @Test
    public void tripsListTheRoutesOfTheCountry() {
        // The route is published before the app starts, so the first refresh of the list already
        // contains it.
        long id = publishHikersRoute();
        MainActivity main = startLoggedIn();

        View row = openRoutes(main).getChildAt(0);
        assertEquals("Ridge walk", text(row, R.id.title));
        assertEquals("Krkonoše", text(row, R.id.mountain));
        // The route was posted by "hiker", not by the logged-in user, so the edit icon stays
        // hidden.
        assertFalse(row.findViewById(R.id.iv_editRoute).isShown());
        // The two stops are stored locally under the id the backend returned.
        assertEquals(2, LovciVrcholu.getDatabaseHelper().getRouteStops(id).size());
    }

    /** A route row shows the track, the stops and the elevation graph with climb and descent. */
    @Test
    public void routeRowShowsTheTrackAndItsElevation() {
        publishHikersRoute();
        MainActivity main = startLoggedIn();

        openRoutes(main).getChildAt(0).performClick();
        waitFor("route detail", () -> visible(main, R.id.route_info_bar), 5000);
        MapView map = main.findViewById(R.id.map);
        // The stops' clusterer being the last overlay shows that the stops were added after the
        // track.
        waitFor("track and stops on the map", () -> map.getOverlays().stream().anyMatch(o -> o instanceof Polyline)
                && map.getOverlays().get(map.getOverlays().size() - 1) instanceof RadiusMarkerClusterer, 10000);

        Polyline track = (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().get();
        assertEquals(3, track.getActualPoints().size());
        List<Marker> stops = ((RadiusMarkerClusterer) map.getOverlays().get(map.getOverlays().size() - 1)).getItems();
        assertEquals(Arrays.asList("Saddle", "Summit"), stops.stream().map(Marker::getTitle).collect(Collectors.toList()));
        View bar = main.findViewById(R.id.route_info_bar);
        assertEquals("Ridge walk", text(bar, R.id.title));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.directionGraph).getVisibility());
        // "200 m" is the route's stored pitch. The new-route summary shows its own figure as
        // "200.0m".
        assertEquals("200 m", text(bar, R.id.pitch));
    }

    /** Stops added on the map, reordered and removed, the way computed, saved; then edited again from the list. */
    @Test
    public void newRouteIsSavedAndEditedAgain() {
        // The controller is kept because pause and resume are played on it further down.
        ActivityController<MainActivity> app = startLoggedInController();
        MainActivity main = app.get();
        openRoutes(main);
        openNewRoute(main);
        fillInfo(main, "Three summits");
        addStop(main, 50.7297, 15.6844, "Lucni");
        addStop(main, 50.736, 15.74, "Snezka");
        addStop(main, 50.7276, 15.71, "Studnicni");
        ListView stops = main.findViewById(R.id.list);
        // The stops are Lucni, Snezka, Studnicni, and moving row 2 up gives Lucni, Studnicni,
        // Snezka.
        stops.getChildAt(2).findViewById(R.id.iv_up).performClick();
        settle();
        // Deleting row 0 leaves Studnicni, Snezka, which is the order the saved nodes must have,
        // with positions 0 and 1.
        stops.getChildAt(0).findViewById(R.id.delete).performClick();
        settle();
        // Opening the points summary computes the way. Its distance is read before saving so it
        // can be compared with the backend's copy.
        main.findViewById(R.id.tv_points_info).performClick();
        settle();
        String distance = text(main.findViewById(R.id.routePointsPanel), R.id.tv_distance);
        main.findViewById(R.id.b_save).performClick();

        // openedRoutes waits for the refreshed list, and the route just saved is expected as its
        // first row.
        View row = openedRoutes(main).getChildAt(0);
        assertEquals("Three summits", text(row, R.id.title));
        assertTrue(row.findViewById(R.id.iv_editRoute).isShown());
        long id = LovciVrcholu.getDatabaseHelper().getRoutes().get(0).id;
        // The checks below read the backend's copy, so they cover what the app sent.
        JsonObject sent = serverRoute(id);
        assertEquals(1, sent.get("countryID").getAsLong());
        assertEquals(distance, sent.get("distance").getAsString());
        assertEquals("Studnicni", sent.getAsJsonArray("nodes").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Snezka", sent.getAsJsonArray("nodes").get(1).getAsJsonObject().get("title").getAsString());
        assertEquals(1, sent.getAsJsonArray("nodes").get(1).getAsJsonObject().get("position").getAsInt());
        assertEquals(2, sent.getAsJsonArray("nodes").size());
        assertTrue(sent.get("gpxData").getAsString().contains("<trkpt"));

        row.findViewById(R.id.iv_editRoute).performClick();
        // Its stops come with the route's detail from the server; the user goes on once it has come.
        waitFor("route to edit", () -> visible(main, R.id.et_name) && requestsDone(), 5000);
        assertEquals("Three summits", text(main.findViewById(R.id.routeInfoPanel), R.id.et_name));
        ((EditText) main.findViewById(R.id.et_name)).setText("Two summits");
        main.findViewById(R.id.b_info_next).performClick();
        // The list reaching 2 rows shows that the stops of the saved route were loaded into the
        // editor.
        waitFor("stops of the route", () -> ((ListView) main.findViewById(R.id.list)).getChildCount() == 2, 5000);
        settle();
        addStop(main, 50.7297, 15.6844, "Lucni");
        // The app goes to the background and comes back: the added stop and the new title stay.
        app.pause().resume();
        settle();
        main.findViewById(R.id.tv_points_info).performClick();
        main.findViewById(R.id.b_save).performClick();
        openedRoutes(main);
        sent = serverRoute(id);
        assertEquals("Two summits", sent.get("title").getAsString());
        assertEquals(3, sent.getAsJsonArray("nodes").size());
        // The edit is saved under the same id, and the backend now reports revision 2.
        assertEquals(2, sent.get("rev").getAsInt());
    }

    /** The info step needs a title; the picker takes only a GPX file, whose track and heights the route then keeps. */
    @Test
    public void routeNeedsTitleAndTakesOnlyGpxFile() throws IOException {
        MainActivity main = startLoggedIn();
        openRoutes(main);
        openNewRoute(main);
        ((EditText) main.findViewById(R.id.et_description)).setText("A walk");
        main.findViewById(R.id.b_info_next).performClick();
        // Without a title the info step is refused, and the map panel stays hidden.
        assertEquals(main.getString(R.string.new_route_info_error), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(main, R.id.routeMapPanel));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A text file is refused, and the GPX label keeps its default text.
        pickFile(main, "notes.txt", "Not a track");
        assertEquals(main.getString(R.string.new_route_gpx_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.new_route_have_gpx_file), text(main.findViewById(R.id.routeInfoPanel), R.id.tv_gpx_file));
        // The GPX text is the one in HIKERS_ROUTE, so heights 1400 to 1600 give the 200.0m climb
        // checked below.
        String gpx = JsonParser.parseString(HIKERS_ROUTE).getAsJsonObject().get("gpxData").getAsString();
        pickFile(main, "ridge.gpx", gpx);
        assertEquals("ridge.gpx", text(main.findViewById(R.id.routeInfoPanel), R.id.tv_gpx_file));

        fillInfo(main, "Ridge");
        addStop(main, 50.73, 15.70, "Saddle");
        addStop(main, 50.736, 15.74, "Summit");
        main.findViewById(R.id.tv_points_info).performClick();
        settle();
        View summary = main.findViewById(R.id.routePointsPanel);
        assertEquals("200.0m", text(summary, R.id.pitch));
        // The altitude error row stays hidden because the picked track has heights.
        assertFalse(summary.findViewById(R.id.ll_altitude_error).isShown());
        main.findViewById(R.id.b_save).performClick();
        openedRoutes(main);
        long id = LovciVrcholu.getDatabaseHelper().getRoutes().get(0).id;
        // The backend holds the picked GPX text unchanged.
        assertEquals(gpx, serverRoute(id).get("gpxData").getAsString());
    }

    /** A circular route: the way goes on from the last stop back to the first. */
    @Test
    public void circularRouteWayReturnsToTheStart() {
        MainActivity main = startLoggedIn();
        openRoutes(main);
        openNewRoute(main);
        // The box is ticked before the info step, so the way is built as a closed loop.
        main.findViewById(R.id.cb_is_circle).performClick();
        fillInfo(main, "Round");
        addStop(main, 50.7297, 15.6844, "Lucni");
        addStop(main, 50.736, 15.74, "Snezka");
        addStop(main, 50.7276, 15.71, "Studnicni");

        MapView map = main.findViewById(R.id.map);
        Polyline way = (Polyline) map.getOverlays().stream().filter(o -> o instanceof Polyline).findFirst().get();
        List<GeoPoint> points = way.getActualPoints();
        // The first and last points of the way are equal, so the way ends where it started.
        assertEquals(points.get(0), points.get(points.size() - 1));
    }

    /** Another hiker's app posts HIKERS_ROUTE; returns its id. */
    static long publishHikersRoute() {
        // The stub answers as user "hiker" with JSON that holds the new route's id.
        return JsonParser.parseString(StubBackend.asUser("hiker", "POST", "/routePost", HIKERS_ROUTE)).getAsJsonObject().get("id").getAsLong();
    }

    /** The route as the server keeps it. */
    static JsonObject serverRoute(long id) {
        return JsonParser.parseString(StubBackend.asUser("hiker", "GET", "/routeDetail?routeID=" + id, null)).getAsJsonObject();
    }

    static ListView openRoutes(MainActivity main) {
        main.findViewById(R.id.ll_trips).performClick();
        return openedRoutes(main);
    }

    /** The routes list once it has been refreshed from the server. */
    static ListView openedRoutes(MainActivity main) {
        // All three conditions are needed: the new-route button exists, the progress bar is
        // hidden, and the list has an adapter. Otherwise a test could read a list that is still
        // loading.
        waitFor("routes", () -> main.findViewById(R.id.ll_b_newRoute) != null && !visible(main, R.id.progressBar)
                && ((ListView) main.findViewById(R.id.list)).getAdapter() != null, 10000);
        return main.findViewById(R.id.list);
    }

    static void openNewRoute(MainActivity main) {
        main.findViewById(R.id.ll_b_newRoute).performClick();
        // The name field showing marks the info panel of the new route as ready.
        waitFor("new route", () -> visible(main, R.id.et_name), 5000);
    }

    /** Fills the name and description and goes on to the map. */
    static void fillInfo(MainActivity main, String title) {
        ((EditText) main.findViewById(R.id.et_name)).setText(title);
        ((EditText) main.findViewById(R.id.et_description)).setText("A walk");
        main.findViewById(R.id.b_info_next).performClick();
        waitFor("map of the new route", () -> visible(main, R.id.routeMapPanel), 5000);
    }

    /** Picks the file, written with the given text, in the file picker the select button opens. */
    static void pickFile(MainActivity main, String name, String text) throws IOException {
        File file = new File(main.getCacheDir(), name);
        // The file is written as UTF-8 into the cache directory, so the picked Uri points at real
        // content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        main.findViewById(R.id.b_select_gpx).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The select button starts a chooser, and the ACTION_GET_CONTENT intent sits inside it
        // under EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling the main looper runs the handling of the picked file before the caller checks the
        // toast and the label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Zooms the map in on the point and adds a stop there with the add button. */
    static void addStop(MainActivity main, double lat, double lon, String title) {
        MapView map = main.findViewById(R.id.map);
        // The map is zoomed to 15 and then centred on the point, so the add button puts the stop
        // at lat, lon.
        map.getController().setZoom(15.0);
        map.getController().setCenter(new GeoPoint(lat, lon));
        main.findViewById(R.id.b_add_point).performClick();
        // The latest dialog showing is taken as the stop popup opened by the add button.
        waitFor("stop popup", () -> ShadowDialog.getLatestDialog().isShowing(), 1000);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.et_title)).setText(title);
        ((EditText) popup.findViewById(R.id.et_dsc)).setText("A stop");
        popup.findViewById(R.id.b_save).performClick();
        settle();
    }

    /** Lets requests answer, and the screen's delayed work (the map move 1 s after the map shows) run. */
    static void settle() {
        long start = System.currentTimeMillis();
        // At least 1000 of wall time must pass and every request must have answered, within a
        // limit of 20000. Then the looper moves 1100 ms ahead, just past the map move that is
        // delayed by 1 s.
        waitFor("requests", () -> System.currentTimeMillis() - start > 1000 && requestsDone(), 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
