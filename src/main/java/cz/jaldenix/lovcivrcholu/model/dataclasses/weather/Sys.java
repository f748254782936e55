/*
 * Auxiliary block of a simple weather response, read by Gson from keys that match the field names.
 * WeatherSimple keeps it in its sys field.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Sys {

    public long id;
    public long sunset;
    public long sunrise;
    /**
     * The only reference field here, so it is the only one that can be null after parsing.
     */
    public String country;
    public int type;

    public Sys() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Sys fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Sys.class);
    }

    @Override
    public String toString() {
        return "Sys{" +
                "id=" + id +
                ", sunset=" + sunset +
                ", sunrise=" + sunrise +
                ", country='" + country + '\'' +
                ", type=" + type +
                '}';
    }
}
