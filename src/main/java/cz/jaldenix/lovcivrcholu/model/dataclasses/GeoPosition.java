/*
 * Holds three numeric IDs, each set to -1 by the constructor, and converts them to and from JSON
 * with Gson by field name.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import org.json.JSONObject;

public class GeoPosition {

    public long countryID;
    public long localityID;
    public long mountainsID;

    /**
     * GeoPosition constructor
     */
    public GeoPosition() {
        this.countryID = -1;
        this.localityID = -1;
        this.mountainsID = -1;
    }


    /**
     * Converts instance to Json string
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    /**
     * Returns instance initialized from JSON object
     */
    public static GeoPosition fromJson(JSONObject responseObject) {
        Gson gson = new Gson();
        // Gson calls the no-arg constructor first, so any ID key missing from the JSON keeps -1.
        GeoPosition newGeoPosition = gson.fromJson(responseObject.toString(), GeoPosition.class);
        return newGeoPosition;
    }
}
