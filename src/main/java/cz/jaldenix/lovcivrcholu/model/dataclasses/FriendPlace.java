/*
 * Maps one visited-place object from a friend's JSON onto public fields through Gson;
 * Tools.sortFriendPlaces orders lists of these by date.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * A place a friend has visited, as sent inside the Friend JSON (fromPlaces, toPlaces and the
 * favourite, lowest and highest place objects). It has no table; Friend keeps the raw JSON.
 */
public class FriendPlace {

    public long placeID;
    public String title;
    /**
     * Height above sea level in metres.
     */
    public int height;
    public int points;
    /**
     * Date of the visit in milliseconds.
     */
    public long date;

    public static FriendPlace fromJson(JSONObject json) {
        // Gson matches JSON keys to field names, so a key missing from the JSON leaves its field
        // at 0 or null.
        return new Gson().fromJson(json.toString(), FriendPlace.class);
    }
}
