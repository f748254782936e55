/*
 * Cloud data read by Gson from a JSON object with an "all" key.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Clouds {

    /**
     * Stays 0 when the key is missing.
     */
    public double all;

    public Clouds() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Clouds fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Clouds.class);
    }

    @Override
    public String toString() {
        return "Clouds{" +
                "all=" + all +
                '}';
    }
}
