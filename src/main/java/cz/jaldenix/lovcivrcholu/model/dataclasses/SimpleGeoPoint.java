/*
 * Gson fills this plain holder of one route point field by field; the getters only return the
 * fields, and a key missing from the JSON leaves its value at 0.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

/**
 * A route point as Gson reads it from the directions JSON: "latitude", "longitude" (degrees) and
 * "altitude" (metres).
 */
public class SimpleGeoPoint {
    public double latitude;
    public double longitude;
    public double altitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
