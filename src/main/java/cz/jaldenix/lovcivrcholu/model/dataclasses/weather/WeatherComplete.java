/*
 * Holds a full forecast response: the current reading, hourly and daily lists, and alerts. Gson
 * fills it in fromJson, and a second pass over the raw JSON then copies each hour's nested rain
 * "1h" value into WeatherHourly.rain_. Helper methods select today's entries by comparing each dt,
 * read as epoch milliseconds, with the device's current local date. The results of
 * getCurrentDayHours and getHourly24Hours are cached on the first call, so later changes to hourly
 * are not reflected.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherComplete {

    public String timezone;
    /**
     * Stored as received. The getter returns it multiplied by 1000.
     */
    public long timezone_offset;

    public WeatherHourly current;
    public List<WeatherHourly> hourly;
    public List<WeatherDaily> daily;
    public List<Alert> alerts;

    /**
     * These are private but not transient, so once they are filled, toJsonString includes them in
     * the output.
     */
    private List<WeatherHourly> weatherHourliesTodayFiltered;
    private List<WeatherHourly> weather24HoursFiltered;

    public long getTimezone_offset(){
        // For example, 3600 becomes 3600000.
        return this.timezone_offset*1000;
    }

    /**
     * Returns the first daily entry whose dt falls on today's day, month and year in the default
     * time zone. It returns null when no entry matches or the list is null or empty.
     */
    public WeatherDaily getCurrentDay(){

        if (this.daily != null && this.daily.size() != 0) {
            for (WeatherDaily actDaily : this.daily) {
                GregorianCalendar dailyCalendar = new GregorianCalendar();
                // new Date(long) reads dt as milliseconds since the epoch.
                dailyCalendar.setTime(new Date(actDaily.dt));

                GregorianCalendar todayCalendar = new GregorianCalendar();
                todayCalendar.setTime(new Date());

                if (dailyCalendar.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH) && dailyCalendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && dailyCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                    return actDaily;
                }
            }
        } else {
            Log.v("WeatherComplete", "daily is null or empty");
            return null;
        }

        return null;
    }

    public WeatherHourly getCurrentHour(){
        return this.current;
    }

    /**
     * The first call keeps every hourly entry whose dt falls on today's local date and caches the
     * list. The list is cached even when it is empty, so the filter never runs again on this
     * instance.
     */
    public List<WeatherHourly> getCurrentDayHours(){

        if (this.weatherHourliesTodayFiltered != null) {
            return this.weatherHourliesTodayFiltered;
        } else {
            this.weatherHourliesTodayFiltered = new ArrayList<>();

            if (this.hourly != null && this.hourly.size() != 0) {
                for (WeatherHourly actHourly : this.hourly) {
                    GregorianCalendar dailyCalendar = new GregorianCalendar();
                    dailyCalendar.setTime(new Date(actHourly.dt));

                    GregorianCalendar todayCalendar = new GregorianCalendar();
                    todayCalendar.setTime(new Date());

                    if (dailyCalendar.get(Calendar.DAY_OF_MONTH) == todayCalendar.get(Calendar.DAY_OF_MONTH) && dailyCalendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && dailyCalendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                        this.weatherHourliesTodayFiltered.add(actHourly);
                    }
                }
            } else {
                Log.v("WeatherComplete", "hourly is null or empty");
                return this.weatherHourliesTodayFiltered;
            }

            return this.weatherHourliesTodayFiltered;
        }
    }

    /**
     * Takes the first 24 hourly entries in list order, or fewer if the list is shorter. The list
     * is cached after the first call.
     */
    public List<WeatherHourly> getHourly24Hours(){
        if (this.weather24HoursFiltered != null) {
            return this.weather24HoursFiltered;
        } else {
            this.weather24HoursFiltered = new ArrayList<>();

            if (this.hourly != null && this.hourly.size() != 0) {

                for (WeatherHourly actHourly : this.hourly) {
                    this.weather24HoursFiltered.add(actHourly);

                    // The check comes after the add, so the loop stops when exactly 24 entries are
                    // present.
                    if (this.weather24HoursFiltered.size() == 24) break;
                }
            } else {
                Log.v("WeatherComplete", "hourly is null or empty");
                return this.weather24HoursFiltered;
            }

            return this.weather24HoursFiltered;
        }
    }

    /**
     * Returns the first alert in list order whose start and end, both inclusive, contain the
     * current time in milliseconds. It returns null when none is active.
     */
    public Alert getActualWarning(){

        if (this.alerts != null && this.alerts.size() != 0) {

            for (Alert actAlert : this.alerts) {

                if (actAlert.start <= new Date().getTime() && actAlert.end >= new Date().getTime()) {
                    return actAlert;
                }
            }
        } else {
            Log.v("WeatherComplete", "alerts is null or empty");
            return null;
        }

        return null;
    }

    /**
     * Builds one line per active alert: the start from Tools.formatDate in its default format,
     * then "-", the end as HH:mm, then ":", the description and a line separator. It returns an
     * empty string when no alert is active or the list is null or empty.
     */
    public String getAllWarnings(){

        StringBuilder sb = new StringBuilder();

        if (this.alerts != null && this.alerts.size() != 0) {

            for (Alert actAlert : this.alerts) {
                // The current time is read again for each alert, so the boundary can shift
                // slightly during a long loop.
                long time = new Date().getTime();

                if (actAlert.start <= time && time <= actAlert.end) {
                    sb.append(Tools.formatDate(actAlert.start));
                    sb.append("-");
                    sb.append(Tools.formatDate(actAlert.end, "HH:mm"));
                    sb.append(":");
                    sb.append(actAlert.description);
                    sb.append(System.lineSeparator());
                }
            }
        } else {
            Log.v("WeatherComplete", "alerts is null or empty");
        }

        return sb.toString();
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static WeatherComplete fromJson(JSONObject json){

        // Gson fills the declared fields. The rain_ field matches no key, so it needs the pass
        // below.
        WeatherComplete weatherComplete = new Gson().fromJson(json.toString(), WeatherComplete.class);

        try {

            if (json.has("hourly")) {
                JSONArray hourlyJsonArray = json.getJSONArray("hourly");

                // For each raw hourly object, the first parsed entry with an equal dt gets rain
                // "1h". A JSONException, such as a "rain" object without "1h", stops the whole
                // pass, and hours already processed keep their values.
                for (int i = 0; i < hourlyJsonArray.length(); i++) {
                    JSONObject actHourlyJsonObject = hourlyJsonArray.getJSONObject(i);
                    //exists rain field in JSON?

                    for (WeatherHourly actHourly : weatherComplete.hourly) {

                        // dt is compared as a double against the long field, so the matching
                        // relies on whole-number timestamps being exact.
                        if (actHourlyJsonObject.getDouble("dt") == actHourly.dt && actHourlyJsonObject.has("rain")) {
                            actHourly.rain_ = actHourlyJsonObject.getJSONObject("rain").getDouble("1h");
                            break;
                        }
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return weatherComplete;
    }
}
