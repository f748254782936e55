/*
 * A map point of interest built from BaseObject fields plus country, locality and mountains ids, a
 * type, a wikidata value and a normalized title. It is built from a bare title and coordinates,
 * from a full set of values, or by copying a Place, and it turns into an osmdroid GeoPoint for map
 * display. It converts to JSON and back with Gson and has getters and setters for its fields.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class MapPOI extends BaseObject {

    /**
     * No ColumnAnnotation appears on these fields or on the class, unlike the stored records in
     * this package.
     */
    public long countryID;

    public long localityID;

    public long mountainsID;

    public String type;

    public String wikidata;

    /**
     * No constructor sets it; it is filled only through setTitleNormalized or fromJson.
     */
    public String titleNormalized;

    /**
     * Sets only the title and the two coordinates; the ids stay 0 and type and wikidata stay null.
     */
    public MapPOI(String title, double log, double lat) {
        this.title = title;
        this.log = log;
        this.lat = lat;
    }

    public MapPOI(long id, int rev, String title, double log, double lat, long countryID, long localityID, long mountainsID, String type, String wikidata) {
        this.id = id;
        this.rev = rev;
        this.title = title;
        this.log = log;
        this.lat = lat;
        this.countryID = countryID;
        this.localityID = localityID;
        this.mountainsID = mountainsID;
        this.type = type;
        this.wikidata = wikidata;
    }

    /**
     * Copies the Place field by field, mapping placeType to type and wikiURL to wikidata; place
     * must not be null.
     */
    public MapPOI(Place place) {
        this.id = place.id;
        this.rev = place.rev;
        this.title = place.title;
        this.log = place.log;
        this.lat = place.lat;
        this.countryID = place.countryID;
        this.localityID = place.localityID;
        this.mountainsID = place.mountainsID;
        this.type = place.placeType;
        this.wikidata = place.wikiURL;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static MapPOI fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), MapPOI.class);
    }

    /**
     * osmdroid's GeoPoint takes latitude, longitude and altitude, so getLat goes first, getLog
     * second, and altitude is fixed at 0.
     */
    @Override
    public GeoPoint getGeoPoint() {
        return new GeoPoint(getLat(), getLog(), 0);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getRev() {
        return rev;
    }

    @Override
    public void setRev(int rev) {
        this.rev = rev;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleNormalized() {
        return titleNormalized;
    }

    public void setTitleNormalized(String titleNormalized) {
        this.titleNormalized = titleNormalized;
    }

    @Override
    public double getLog() {
        return log;
    }

    @Override
    public void setLog(double log) {
        this.log = log;
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public void setLat(double lat) {
        this.lat = lat;
    }

    public long getCountryID() {
        return countryID;
    }

    public void setCountryID(long countryID) {
        this.countryID = countryID;
    }

    public long getLocalityID() {
        return localityID;
    }

    public void setLocalityID(long localityID) {
        this.localityID = localityID;
    }

    public long getMountainsID() {
        return mountainsID;
    }

    public void setMountainsID(long mountainsID) {
        this.mountainsID = mountainsID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWikidata() {
        return wikidata;
    }

    public void setWikidata(String wikidata) {
        this.wikidata = wikidata;
    }
}
