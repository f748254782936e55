/*
 * One day of a forecast, read by Gson from keys matching the field names, with nested Temp,
 * TempFeelsLike and a list of Weather entries. WeatherComplete picks today's entry from a list of
 * these.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class WeatherDaily {

    public long dt;
    public long sunrise;
    public long sunset;

    public long moonrise;
    public long moonset;
    public double moon_phase;

    public Temp temp;
    public TempFeelsLike feels_like;


    /**
     * These flat fields are filled only if the JSON has keys with these exact names. The nested
     * feels_like object does not populate them.
     */
    public double feels_like_day;
    public double feels_like_night;
    public double feels_like_eve;
    public double feels_like_morn;


    public int pressure;
    public int humidity;
    public double dew_point;
    public double wind_speed;
    public int clouds;
    public double uvi;

    public int id;
    public List<Weather> weather;

    public double wind_deg;
    public double wind_gust;
    public double pop;
    public double rain;
    public int visibility;

    public WeatherDaily() {
    }

    /**
     * Returns the first condition entry, or null when the list is null or empty.
     */
    public Weather getWeather(){
        if (this.weather != null && this.weather.size() > 0) {
            return this.weather.get(0);
        } else {
            return null;
        }
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static WeatherDaily fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), WeatherDaily.class);
    }
}
