/*
 * The constructor sets the pair once and the getters only read it; no range checks are made, and
 * nothing changes the values afterwards.
 */
package cz.jaldenix.lovcivrcholu.utils;

/**
 * A latitude/longitude pair in degrees. Plain fields, so Gson can serialise it inside BaseObject.
 */
public class LatLng {

    private double latitude;
    private double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
