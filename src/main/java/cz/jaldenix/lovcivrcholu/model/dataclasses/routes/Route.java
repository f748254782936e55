/*
 * Holds a route's columns, its stops and its road, and moves the road between three forms: GPX
 * text (the field or a per-route file), a list of GeoPoints for the map, and JSON for the server.
 * fromJson writes the received GPX text to a file named by id, and getGpxData reads it back for a
 * route loaded from the database. loadGPXData must run before the road-based methods, which
 * otherwise see an empty list. getRouteJson goes the other way and turns a road that has no GPX
 * text into a GPX track.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.routes;

import android.content.Context;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.lovcivrcholu.model.dataclasses.BaseObject;
import cz.jaldenix.lovcivrcholu.utils.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A hiking route, stored in the table "ROUTE". id, rev, lng, title, subtitle, lat and log (the
 * first stop) come from BaseObject. The stops are kept in their own table (RouteStop.routeID) and
 * the GPX text of a route received from the server is kept in the file route_<id>.gpx in the app's
 * files folder, not in a column.
 */
@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = "ROUTE")
public class Route extends BaseObject {

    @ColumnAnnotation(columnName = "countryID", dataType = ColumnAnnotation.DataType.LONG)
    public long countryID;
    @ColumnAnnotation(columnName = "mountainsID", dataType = ColumnAnnotation.DataType.LONG)
    public long mountainsID;
    @ColumnAnnotation(columnName = "localityID", dataType = ColumnAnnotation.DataType.LONG)
    public long localityID;
    @ColumnAnnotation(columnName = "createdBy", dataType = ColumnAnnotation.DataType.LONG)
    public long createdBy;
    @ColumnAnnotation(columnName = "isCircle", dataType = ColumnAnnotation.DataType.BOOLEAN)
    public boolean isCircle;
    /**
     * Formatted duration and distance, shown as they are.
     */
    @ColumnAnnotation(columnName = "time", dataType = ColumnAnnotation.DataType.STRING)
    public String time;
    @ColumnAnnotation(columnName = "distance", dataType = ColumnAnnotation.DataType.STRING)
    public String distance;
    /**
     * Total climb and descent in metres.
     */
    @ColumnAnnotation(columnName = "pitch", dataType = ColumnAnnotation.DataType.DOUBLE)
    public double pitch;
    @ColumnAnnotation(columnName = "descent", dataType = ColumnAnnotation.DataType.DOUBLE)
    public double descent;

    /**
     * Not a column: the stops are stored in RouteStop rows.
     */
    public List<RouteStop> nodes;
    /**
     * GPX text: the imported file, or the text received from the server. Not a column; a route
     * read from the database gets it through getGpxData.
     */
    public String gpxData;
    /**
     * Points of the road (from the GPX or from the directions), with altitude. Not sent.
     */
    public transient List<GeoPoint> GPXRoadData = new ArrayList<>();
    /**
     * Working totals while the route is edited: metres and seconds.
     */
    public transient double distanceTemp;
    public transient double timeTemp;

    /**
     * Returns the GPX text of the route: gpxData when set, else the stored file, else null.
     */
    public String getGpxData(Context context) {
        if (gpxData != null) return gpxData;
        File file = getGpxFile(context);
        if (!file.exists()) return null;
        // The whole file is read at once into an array sized from its length; readFully fails if
        // the file ends before that many bytes.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            Log.e("Route", "cannot read " + file, e);
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Parses the GPX text into GPXRoadData: the track points (trkpt) with their altitude (ele), or
     * the route points (rtept) when the file has no track. Waypoints are not part of the road.
     */
    public void loadGPXData(Context context) {
        // Track points and route points are collected apart, so a file with both keeps only its
        // track; with neither, or with no GPX text, the road becomes empty.
        List<GeoPoint> trackPoints = new ArrayList<>();
        List<GeoPoint> routePoints = new ArrayList<>();
        String gpx = getGpxData(context);
        if (gpx != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(gpx));
                GeoPoint point = null;
                // getName is used only for START_TAG and END_TAG events, where it is never null,
                // because the event test comes first in each condition.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && (name.equals("trkpt") || name.equals("rtept"))) {
                        point = new GeoPoint(Double.parseDouble(parser.getAttributeValue(null, "lat")), Double.parseDouble(parser.getAttributeValue(null, "lon")));
                        (name.equals("trkpt") ? trackPoints : routePoints).add(point);
                    } else if (event == XmlPullParser.START_TAG && point != null && name.equals("ele")) {
                        // nextText moves the parser to the closing ele tag, so the loop goes on
                        // after it; point is null outside a trkpt or rtept, so an ele elsewhere,
                        // such as a waypoint's, is skipped.
                        point.setAltitude(Double.parseDouble(parser.nextText().trim()));
                    } else if (event == XmlPullParser.END_TAG && (name.equals("trkpt") || name.equals("rtept"))) {
                        point = null;
                    }
                }
            } catch (XmlPullParserException | IOException | RuntimeException e) {
                // Malformed XML or a bad number ends the parse, but points added before the error
                // stay in the lists and still become the road.
                Log.e("Route", "cannot parse GPX", e);
            }
        }
        // The assignment happens after the parse, so the previous road is replaced even when
        // parsing failed or found nothing.
        GPXRoadData = trackPoints.isEmpty() ? routePoints : trackPoints;
    }

    /**
     * Like Direction.hasAltitudeOk: false when any road point has altitude 0; an empty road passes.
     */
    public boolean hasAltitudeGPXOk() {
        for (GeoPoint geoPoint : GPXRoadData) {
            // An exact 0 counts as missing, so a point really at sea level also fails the check.
            if (geoPoint.getAltitude() == 0) return false;
        }
        return true;
    }

    /**
     * Centre of the box around the road, or null when there is no road.
     */
    public GeoPoint getCenterOfTheGPXroute() {
        if (GPXRoadData.isEmpty()) return null;
        // The box spans the extreme latitudes and longitudes of all points, so its centre can lie
        // off the road, e.g. inside a circle route.
        return BoundingBox.fromGeoPoints(GPXRoadData).getCenterWithDateLine();
    }

    /**
     * The route as sent to the server, stops included. A route without GPX text of its own (its
     * road came from the directions) sends its road as a GPX track, so it can be shown later.
     */
    public String getRouteJson() {
        // Gson leaves out the transient fields (the road and the working totals) and, by default,
        // null fields, so gpxData is added below only when a road has to be sent.
        JsonObject json = new Gson().toJsonTree(this).getAsJsonObject();
        if (gpxData == null && !GPXRoadData.isEmpty()) {
            // Each road point becomes one trkpt with its altitude as ele, the form that
            // loadGPXData reads back as a track.
            StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"route editor\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><trkseg>\n");
            for (GeoPoint p : GPXRoadData) {
                gpx.append("<trkpt lat=\"").append(p.getLatitude()).append("\" lon=\"").append(p.getLongitude()).append("\"><ele>").append(p.getAltitude()).append("</ele></trkpt>\n");
            }
            json.addProperty("gpxData", gpx.append("</trkseg></trk>\n</gpx>\n").toString());
        }
        return json.toString();
    }

    /**
     * Reads a route sent by the server. Its stops get this route's id, and its GPX text is written
     * to the route's file (the file is removed when the route has none).
     */
    public static Route fromJson(Context context, JSONObject json) {
        // Gson sets id from the JSON before the stops and the file use it.
        Route route = new Gson().fromJson(json.toString(), Route.class);
        if (route.nodes != null) {
            // Each stop's routeID is overwritten with the route's id, whatever the JSON held, so
            // the stored RouteStop rows point to this route.
            for (RouteStop stop : route.nodes) stop.routeID = route.id;
        }
        File file = route.getGpxFile(context);
        // A missing or empty GPX text removes any file left from an earlier copy of this route, so
        // getGpxData then returns null instead of old text.
        if (route.gpxData == null || route.gpxData.isEmpty()) {
            file.delete();
        } else {
            // A failed write is only logged: the returned route still holds gpxData, but a copy
            // loaded later from the database finds no file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(route.gpxData.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("Route", "cannot write " + file, e);
            }
        }
        return route;
    }

    /**
     * The name depends only on id, so id must be set before the file is read or written.
     */
    private File getGpxFile(Context context) {
        return new File(context.getFilesDir(), "route_" + id + ".gpx");
    }
}
