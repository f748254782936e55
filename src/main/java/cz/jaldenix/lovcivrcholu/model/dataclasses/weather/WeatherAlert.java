/*
 * Gson wrapper of the alerts answer; fromJson leaves alerts null when the JSON has no alerts key.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Answer of the weather alerts request: the places of a country that have active alerts. It has
 * no table; the raw JSON is cached in CommonSettings.
 */
public class WeatherAlert {

    public WeatherAlertPlace[] alerts;

    public static WeatherAlert fromJson(JSONObject json) {
        return new Gson().fromJson(json.toString(), WeatherAlert.class);
    }
}
