/*
 * One hour of a forecast, read by Gson from keys matching the field names.
 * WeatherComplete.fromJson fills rain_ afterwards from the raw JSON.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class WeatherHourly {

    public long dt;
    public double temp;
    public double feels_like;
    public int pressure;
    public int humidity;
    public double dew_point;
    public double uvi;
    public int clouds;
    public int visibility;
    public double wind_speed;
    public double wind_deg;
    public double wind_gust;

    public int id;
    public List<Weather> weather;

    public double pop;
    /**
     * Set only by WeatherComplete.fromJson from the nested rain "1h" value. It stays 0 when the
     * hour has no rain key or when this class's own fromJson is used.
     */
    public double rain_;

    public WeatherHourly() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static WeatherHourly fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), WeatherHourly.class);
    }

}
