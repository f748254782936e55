/*
 * Daily felt temperatures by part of day, read by Gson into WeatherDaily.feels_like.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

public class TempFeelsLike {

    public double morn;
    public double day;
    public double eve;
    public double night;

    public TempFeelsLike() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static TempFeelsLike fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), TempFeelsLike.class);
    }
}
