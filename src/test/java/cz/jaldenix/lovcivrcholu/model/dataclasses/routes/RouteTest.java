/*
 * Checks how Route turns its GPX text into GPXRoadData and how a route travels as JSON. The first
 * test loads two GPX documents in turn into one route. The second parses received JSON, reads its
 * GPX back by route id, and sends a drawn road through getRouteJson and back through fromJson.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * How a route reads its GPX text, and the JSON it is sent and received in.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * Robolectric's application, passed wherever Route needs a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void roadIsReadFromTrackPointsWithHeightsElseFromRoutePoints() {
        Route route = new Route();
        // The waypoint and the route point are decoys: with a track present only trkpt elements
        // count, and the padded text " 1400.5 " must still parse to 1400.5.
        route.gpxData = "<?xml version=\"1.0\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1\" lon=\"1\"><ele>5</ele></wpt>"
                + "<rte><rtept lat=\"2\" lon=\"2\"/></rte><trk><trkseg><trkpt lat=\"50.1\" lon=\"15.1\"><ele> 1400.5 </ele><time>2024-01-01T00:00:00Z</time></trkpt>"
                + "<trkpt lat=\"50.2\" lon=\"15.2\"><ele>1500</ele></trkpt></trkseg></trk></gpx>";
        route.loadGPXData(context);
        assertEquals(Arrays.asList(new GeoPoint(50.1, 15.1, 1400.5), new GeoPoint(50.2, 15.2, 1500)), route.GPXRoadData);
        assertTrue(route.hasAltitudeGPXOk());

        // Reusing the same route checks that loading replaces GPXRoadData rather than appending to
        // the earlier track.
        route.gpxData = "<gpx><rte><rtept lat=\"49.1\" lon=\"18.1\"/><rtept lat=\"49.2\" lon=\"18.2\"/></rte></gpx>";
        route.loadGPXData(context);
        assertEquals(Arrays.asList(new GeoPoint(49.1, 18.1), new GeoPoint(49.2, 18.2)), route.GPXRoadData);
        assertFalse(route.hasAltitudeGPXOk());
    }

    @Test
    public void receivedGpxIsKeptInTheRouteFileAndARoadIsSentAsGpxTrack() throws Exception {
        Route received = Route.fromJson(context, new JSONObject("{\"id\":7,\"title\":\"Ridge\",\"isCircle\":true,"
                + "\"nodes\":[{\"id\":70,\"title\":\"Start\"}],\"gpxData\":\"<gpx><trk><trkseg><trkpt lat='50' lon='15'/></trkseg></trk></gpx>\"}"));
        // Each node gets the route's id as routeID, though its JSON carries only its own id.
        assertEquals(7, received.nodes.get(0).routeID);
        assertTrue(received.isCircle);
        // A fresh Route holding only id 7 reads the text that fromJson kept, so the GPX is kept
        // outside the parsed object, keyed by route id.
        Route stored = new Route();
        stored.id = 7;
        assertEquals(received.gpxData, stored.getGpxData(context));
        // A later JSON for id 7 without gpxData removes that kept text.
        Route.fromJson(context, new JSONObject("{\"id\":7,\"title\":\"Ridge\"}"));
        assertNull(stored.getGpxData(context));

        Route drawn = new Route();
        drawn.GPXRoadData = Arrays.asList(new GeoPoint(50.1, 15.1, 1400), new GeoPoint(50.2, 15.2, 1450.5));
        // The equality below also compares the heights 1400 and 1450.5.
        Route sent = Route.fromJson(context, new JSONObject(drawn.getRouteJson()));
        sent.loadGPXData(context);
        assertEquals(drawn.GPXRoadData, sent.GPXRoadData);
    }
}
