/*
 * Wind speed, direction and gusts, read by Gson from keys matching the field names. WeatherSimple
 * keeps it in its wind field.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Wind {

    public double speed;
    public double deg;
    public double gust;

    public Wind() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Wind fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Wind.class);
    }

    @Override
    public String toString() {
        // Prints deg before speed, which differs from the order the fields are declared in.
        return "Wind{" +
                "deg=" + deg +
                ", speed=" + speed +
                ", gust=" + gust +
                '}';
    }
}
