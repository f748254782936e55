/*
 * Holds the numeric readings of a weather response, mapped by Gson from keys with the same
 * snake_case names. WeatherSimple holds it in its main field.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Main {

    public double pressure;

    public double temp_min;

    public double temp_max;

    public double feels_like;

    public double temp;
    /**
     * Every field is a primitive double, so a missing key reads as 0 rather than absent.
     */
    public double humidity;

    public Main() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Main fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Main.class);
    }

    @Override
    public String toString() {
        return "Main{" +
                "pressure=" + pressure +
                ", temp_min=" + temp_min +
                ", temp_max=" + temp_max +
                ", feels_like=" + feels_like +
                ", temp=" + temp +
                ", humidity=" + humidity +
                '}';
    }
}
