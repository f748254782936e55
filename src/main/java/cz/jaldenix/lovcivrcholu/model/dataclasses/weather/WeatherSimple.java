/*
 * A single current-weather response parsed by Gson, with nested Sys, Wind, Clouds, Main and a list
 * of Weather entries. getWeather exposes the first entry for display.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class WeatherSimple {

    public long id;
    public int cod;
    public int timezone;
    public long dt;
    public String base;

    public int visibility;
    public String name;
    public Sys sys;
    public List<Weather> weather;
    public Wind wind;
    public Clouds clouds;
    public Main main;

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

    public WeatherSimple() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static WeatherSimple fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), WeatherSimple.class);
    }

    @Override
    public String toString() {
        // Calls toString directly on sys, weather, wind, clouds and main. Every one of them must
        // be non-null, otherwise this throws a NullPointerException.
        return "WeatherSimple{" +
                "id=" + id +
                ", cod=" + cod +
                ", timezone=" + timezone +
                ", dt=" + dt +
                ", visibility=" + visibility +
                ", base='" + base + '\'' +
                ", name='" + name + '\'' +
                ", sys=" + sys.toString() +
                ", weather=" + weather.toString() +
                ", wind=" + wind.toString() +
                ", clouds=" + clouds.toString() +
                ", main=" + main.toString() +
                '}';
    }
}
