/*
 * Runs the map screen's rules through a MainActivity opened on the map, using the static helpers
 * of MapFragmentOSMTest to pick from filter lists, set a position, tap map points and let time
 * pass. Results are read from the fragment's filtered peaks, the latest toast or dialog, and the
 * stored settings.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSMTest.*;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NoPeakWarningPopup;

/** Rules the map jobs rest on: filters, search, new peaks, clustering, directions. */
public class MapRulesTest extends AppTestBase {

    /** A country pick drops the range filter; leaving "my sight" far from all peaks leaves none, and the warning's reset brings them back. */
    @Test
    public void filterCombinations() {
        MainActivity main = startOnMap();
        pick(openList(main, R.id.mof_mountains), 1);
        // The range at index 1 leaves 5 of the 9 peaks; a country pick afterwards brings back all
        // 9 and stores "All" as the range setting.
        assertEquals(5, mapFragment(main).getFilteredPeaks().size());
        pick(openList(main, R.id.mof_flag), 0);
        assertEquals(9, mapFragment(main).getFilteredPeaks().size());
        assertEquals("All", LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_mountains").VALUE);

        pick(openList(main, R.id.mof_mountains), 1);
        // With the range filter on again and the position far from every peak, the sight filter
        // leaves none, which opens NoPeakWarningPopup.
        locate(main, 50.08, 14.42);
        main.findViewById(R.id.mySight).performClick();
        main.findViewById(R.id.mySight).performClick();
        pass(500);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof NoPeakWarningPopup && warning.isShowing());
        warning.findViewById(R.id.b_resetFilter).performClick();
        pass(1000);
        assertEquals(9, mapFragment(main).getFilteredPeaks().size());
        // Still the latest dialog: the reset opened no other one, and the small filter bar shows
        // "All" again.
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertEquals("All", text(main.findViewById(R.id.map_osm_filter_small), R.id.mof_mountains));
    }

    /** A search without a match, or with under three letters, lists nothing, locally nor from /mapPOIs. */
    @Test
    public void searchWithoutMatchListsNothing() {
        MainActivity main = startOnMap();
        assertEquals(0, search(main, true, "xyzq").getChildCount());
        // The first search's results dialog is dismissed, so the second search opens its own.
        ShadowDialog.getLatestDialog().dismiss();
        // "sn" is under three letters, so nothing is listed whatever it would match.
        assertEquals(0, search(main, true, "sn").getChildCount());
    }

    /** A new peak needs a name: an empty one is refused at once, one of blanks by the server; the popup stays open. */
    @Test
    public void newPeakNeedsAName() {
        MainActivity main = startOnMap();
        Dialog popup = newPeakPopup(main.findViewById(R.id.map), MEADOW);
        // An empty title is refused locally with placeTitleError, read at once without waiting.
        popup.findViewById(R.id.b_save).performClick();
        assertEquals(main.getString(R.string.placeTitleError), ShadowToast.getTextOfLatestToast());
        ((EditText) popup.findViewById(R.id.et_peak_title)).setText("  ");
        popup.findViewById(R.id.b_save).performClick();
        // Blanks pass the local check and go to the server, whose refusal comes back later, hence
        // the wait.
        waitFor("refusal", () -> main.getString(R.string.saveNewSendingKo).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(popup.isShowing());
    }

    /** Markers within the radius on screen show as one cluster marker; a far one shows as itself. */
    @Test
    public void clusteringGroupsMarkersWithinTheRadius() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        MyRadiusMarkerClusterer clusterer = new MyRadiusMarkerClusterer(main);
        List<Object> tapped = new ArrayList<>();
        clusterer.setOnMarkerClusterClickListener((m, v) -> tapped.add(m.getRelatedObject()));
        // 50 dp in pixels: the second marker, 0.8 of the radius away, must join the first; the
        // third, 2.5 of it away, must stay alone.
        float radius = 50 * main.getResources().getDisplayMetrics().density;
        List<GeoPoint> points = new ArrayList<>();
        for (float dx : new float[]{0, radius * 0.8f, radius * 2.5f}) {
            Marker marker = new Marker(map);
            // Points come from pixels along one screen row, so their on-screen gaps are the dx
            // values whatever the zoom.
            points.add((GeoPoint) map.getProjection().fromPixels((int) (map.getWidth() / 4 + dx), map.getHeight() / 2));
            marker.setPosition(points.get(points.size() - 1));
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setRelatedObject("peak " + dx);
            marker.setOnMarkerClickListener((m, v) -> tapped.add(m.getRelatedObject()));
            clusterer.add(marker);
        }
        map.getOverlays().add(clusterer);
        tap(map, points.get(0));
        tap(map, points.get(2));
        // The first tap hits the cluster marker, whose related object is a StaticCluster of the
        // two near markers; the second hits the lone marker, whose own listener gives its related
        // object.
        assertEquals(2, ((StaticCluster) tapped.get(0)).getSize());
        assertEquals("peak " + radius * 2.5f, tapped.get(1));
    }

    /** Directions need a GPS fix and a target under 50 km. */
    @Test
    public void directionsNeedFixAndNearTarget() {
        MainActivity main = startOnMap();
        MapView map = main.findViewById(R.id.map);
        lookAt(map, SNEZKA);
        tap(map, SNEZKA);
        map.findViewById(R.id.directions).performClick();
        // No position fix is set yet, so directions stop at location_error.
        assertEquals(main.getString(R.string.location_error), ShadowToast.getTextOfLatestToast());
        // With this fix the location check passes, and the distance to SNEZKA must exceed the 50
        // km limit.
        locate(main, 49.5461, 18.40);
        lookAt(map, SNEZKA);
        tap(map, SNEZKA);
        map.findViewById(R.id.directions).performClick();
        assertEquals(main.getString(R.string.direction_too_far), ShadowToast.getTextOfLatestToast());
        // Time is let pass so that a direction view opened late would show before the check.
        pass(1000);
        assertFalse(visible(main, R.id.directionInfoView));
    }
}
