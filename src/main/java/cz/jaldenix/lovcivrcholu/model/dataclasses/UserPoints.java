/*
 * Carries a points and places pair to and from JSON with Gson; a key absent from the JSON leaves
 * that count at 0.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import org.json.JSONObject;

public class UserPoints {
    public int points;
    public int places;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static UserPoints fromJson(JSONObject object) {
        return new Gson().fromJson(object.toString(), UserPoints.class);
    }
}
