/*
 * An Image that also carries the country, locality, district and place names, for exchange as JSON
 * with those names included.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import org.json.JSONObject;

public class ImagePlace extends Image {


    public String countryName;
    public String localityName;
    public String districtName;
    public String placeName;


    /**
     * Gives the same output as the inherited method, which already serializes the runtime class.
     */
    @Override
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static ImagePlace fromJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), ImagePlace.class);
    }
}
