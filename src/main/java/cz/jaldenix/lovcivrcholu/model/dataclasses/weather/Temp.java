/*
 * Daily temperatures by part of day, read by Gson into WeatherDaily.temp.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Temp {

    public double morn;
    public double day;
    public double min;
    public double max;

    public double night;
    public double eve;

    public Temp() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Temp fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Temp.class);
    }
}
