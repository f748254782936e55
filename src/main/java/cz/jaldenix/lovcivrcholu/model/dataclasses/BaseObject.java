/*
 * Holds the columns shared by stored map objects: id, rev, lng, title, subtitle, coordinates and
 * icn. Subclasses such as Country inherit these annotated fields as part of their own tables.
 * Coordinates are kept as the double columns lat and log. The LatLng and GeoPoint views are built
 * lazily from them and cached in unannotated fields, so they are not stored as columns. Once a
 * cache is built it keeps the coordinates it was built with, because setLat and setLog do not
 * reset it.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.lovcivrcholu.utils.LatLng;

import org.osmdroid.util.GeoPoint;

/**
 * Base data object with id, revision, texts, location and icon, shared by the stored map objects.
 */
public class BaseObject {

    @ColumnAnnotation(
            columnName = "ID",
            dataType = ColumnAnnotation.DataType.LONG,
            modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;

    @ColumnAnnotation(
            columnName = "REV",
            dataType = ColumnAnnotation.DataType.INTEGER,
            modificators = {})
    public int rev;

    @ColumnAnnotation(
            columnName = "LNG",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String lng;

    @ColumnAnnotation(
            columnName = "TITLE",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String title;

    @ColumnAnnotation(
            columnName = "SUBTITLE",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String subtitle;

    /**
     * Latitude; the LatLng constructor copies location.getLatitude() into this field.
     */
    @ColumnAnnotation(
            columnName = "LAT",
            dataType = ColumnAnnotation.DataType.DOUBLE,
            modificators = {})
    public double lat;

    /**
     * Longitude; the LatLng constructor copies location.getLongitude() into this field.
     */
    @ColumnAnnotation(
            columnName = "LOG",
            dataType = ColumnAnnotation.DataType.DOUBLE,
            modificators = {})
    public double log;

    @ColumnAnnotation(
            columnName = "icn",
            dataType = ColumnAnnotation.DataType.STRING,
            modificators = {})
    public String icn;

    /**
     * Cached view of lat and log with no column annotation, filled by getLocation or the
     * coordinate constructor.
     */
    private LatLng location;
    /**
     * Cached view used for osmdroid map points, built on first call to getGeoPoint.
     */
    private GeoPoint geoPoint;


    /**
     * Used when a row is read back field by field; every field starts at its Java default.
     */
    public BaseObject()
    {}

    public BaseObject(long id, int rev, String lng, String title, String subtitle, LatLng location, String icn)
    {
        this.lng = lng;
        this.id = id;
        this.rev = rev;
        this.title = title;
        this.subtitle = subtitle;
        this.location = location;

        // With a null location, lat and log stay 0.0, location stays null, and a later getLocation
        // builds LatLng(0.0, 0.0).
        if (location!= null)
        {
            this.lat = location.getLatitude();
            this.log = location.getLongitude();
        }

        this.icn = icn;
    }

    /**
     * The parameters take log before lat, but the LatLng is built as (lat, log). For example,
     * log=14.4 and lat=50.1 give LatLng(50.1, 14.4).
     */
    public BaseObject(long id, int rev, String lng, String title, String subtitle, double log, double lat, String icn)
    {
        this.lng = lng;
        this.id = id;
        this.rev = rev;
        this.title = title;
        this.subtitle = subtitle;
        this.lat = lat;
        this.log = log;
        this.location = new LatLng(lat,log);

        this.icn = icn;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getRev() {
        return rev;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subTitle) {
        this.subtitle = subTitle;
    }


    public LatLng getLocation() {

        // Returns the cached object if there is one, even when lat or log has changed since it was
        // built.
        if (this.location != null)
            return  this.location;

        this.location = new LatLng(this.lat, this.log);
        return location;
    }

    public GeoPoint getGeoPoint()
    {
        if (this.geoPoint != null)
            return  this.geoPoint;

        // GeoPoint takes latitude first, so lat goes before log, in the same order as the LatLng.
        this.geoPoint = new GeoPoint(this.lat,this.log);
        return  this.geoPoint;
    }

    public double getLog() {
        return log;
    }

    public void setLog(double log) {
        this.log = log;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getIcn() {
        return icn;
    }

    public void setIcn(String icon) {
        this.icn = icon;
    }
}
