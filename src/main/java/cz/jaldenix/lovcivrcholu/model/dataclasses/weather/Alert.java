/*
 * A weather alert deserialized by Gson from a JSON object whose keys match the field names,
 * including sender_name.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONObject;

public class Alert {

    /**
     * WeatherComplete compares start and end with new Date().getTime(), so in that code they are
     * treated as epoch milliseconds.
     */
    public long start;
    public long end;
    public String sender_name;
    public String description;
    public String event;
    public String[] tags;

    public Alert() {}

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Alert fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Alert.class);
    }

    @Override
    public String toString() {
        return "Alert{" +
                "start=" + start +
                ", end=" + end +
                ", sender_name='" + sender_name + '\'' +
                ", description='" + description + '\'' +
                ", event='" + event + '\'' +
                ", tags=" + Arrays.toString(tags) +
                '}';
    }
}
