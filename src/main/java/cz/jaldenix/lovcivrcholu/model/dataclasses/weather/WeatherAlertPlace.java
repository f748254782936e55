/*
 * A place with its country, mountain range, position, border geometry text and current alerts.
 * Border points are parsed lazily from locationBorders by Tools.parseBorderGeoPoints and cached in
 * a transient field. getGeometryCollection parses the same text into a GeometryCollection on every
 * call.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.mapTools.GeometryCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Represents place instance with actual list of actual weather alerts.
 */
public class WeatherAlertPlace {

    public long countryID;
    public String countryTitle;
    public long mountainsID;
    public String mountainsTitle;
    public long placeID;
    public String placeTitle;
    /**
     * Longitude and latitude are stored separately from the border geometry.
     */
    public double log;
    public double lat;
    /**
     * Can contain both json definitions Feature and GeometryCollection.
     */
    public String locationBorders;
    public Alert[] alerts;

    /**
     * These are transient, so Gson skips them. They hold only values derived from locationBorders.
     */
    private transient GeometryCollection geomertyCollection;
    private transient List<GeoPoint> borderGeoPoints;

    public WeatherAlertPlace() {}

    /**
     * locationBorders and alerts stay null after this constructor, so they must be set before the
     * border methods are used.
     */
    public WeatherAlertPlace(long countryID, String countryTitle, long mountainsID, String mountainsTitle, long placeID, String placeTitle, double log, double lat) {
        this.countryTitle = countryTitle;
        this.mountainsTitle = mountainsTitle;
        this.placeTitle = placeTitle;
        this.log = log;
        this.lat = lat;
        this.countryID = countryID;
        this.mountainsID = mountainsID;
        this.placeID = placeID;
    }

    /**
     * This is a plain substring test on the raw text. It needs locationBorders to be non-null,
     * otherwise contains throws.
     */
    public boolean isGeometryCollection(){
        return locationBorders.contains("GeometryCollection");
    }

    /**
     * Parse borderGeoPoints from locationBorders.
     *
     * @return cached or freshly parsed border points
     */
    public List<GeoPoint> getBorderGeoPoints(){
        // An empty cached list counts as not cached, so a border that parses to no points is
        // parsed again on every call.
        if (this.borderGeoPoints != null && this.borderGeoPoints.size() != 0) {
            return this.borderGeoPoints;
        } else {
            this.borderGeoPoints = new ArrayList<>();
            this.borderGeoPoints = Tools.parseBorderGeoPoints(this.locationBorders);
            return this.borderGeoPoints;
        }
    }

    /**
     * The text is parsed anew on every call, and the field only keeps the last result. When the
     * JSON is invalid, the exception is printed and the previous value is returned, which is null
     * if nothing has parsed yet.
     */
    public GeometryCollection getGeometryCollection(){
        try {
            this.geomertyCollection = GeometryCollection.fromJson(new JSONObject(this.locationBorders));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this.geomertyCollection;
    }

    @Override
    public String toString() {
        return "WeatherAlertPlace{" +
                "countryID=" + countryID +
                ", countryTitle='" + countryTitle + '\'' +
                ", mountainsID=" + mountainsID +
                ", mountainsTitle='" + mountainsTitle + '\'' +
                ", placeID=" + placeID +
                ", placeTitle='" + placeTitle + '\'' +
                ", log=" + log +
                ", lat=" + lat +
                ", locationBorders='" + locationBorders + '\'' +
                ", alerts=" + Arrays.toString(alerts) +
                '}';
    }
}
