/*
 * A single weather condition entry, parsed by Gson from keys matching the field names. It maps its
 * numeric id to one of the app's drawable resources for display. WeatherDaily, WeatherHourly and
 * WeatherSimple keep these entries in lists and expose the first one.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses.weather;

import com.google.gson.Gson;

import cz.jaldenix.lovcivrcholu.R;

import org.json.JSONObject;

public class Weather {

    /**
     * The only input to getWeatherIcon. A missing key leaves it 0, which falls to the default
     * icon.
     */
    public int id;

    public String description;
    public String main; //nazev skupiny pocasi napr. Clouds, Showers
    public String icon;

    public Weather() {
    }

    public String toJsonString(){
        return new Gson().toJson(this);
    }

    public static Weather fromJson(JSONObject json){
        return new Gson().fromJson(json.toString(), Weather.class);
    }

    /**
     * A fixed switch on id returns a drawable resource id, with groups of ids sharing one icon.
     * Any id not listed, such as 0 or 999, returns weather_sprinkles.
     */
    public int getWeatherIcon(){
        switch (this.id){
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
                return R.drawable.weather_storm;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
                return R.drawable.weather_rain;
            // 511 is the only id in the 5xx range that maps to the snow icon.
            case 511:
                return R.drawable.weather_snow;
            case 520:
            case 521:
            case 522:
            case 531:
                return R.drawable.weather_rain_light;
            case 600:
            case 601:
            case 602:
            case 611:
            case 612:
            case 615:
            case 616:
            case 620:
            case 621:
            case 622:
                return R.drawable.weather_snow;
            // Every listed 7xx id shares the weather_clouds_50 icon.
            case 701:
            case 711:
            case 721:
            case 731:
            case 741:
            case 751:
            case 761:
            case 762:
            case 771:
            case 781:
                return R.drawable.weather_clouds_50;
            case 800:
                return R.drawable.weather_sunny;
            case 801:
            case 802:
            case 803:
            case 804:
                return R.drawable.weather_clouds;
            // The 9xx ids are split among storm, snow, sunny and weather_cloudy_qusts.
            case 900:
            case 901:
            case 902:
                return R.drawable.weather_storm;
            case 903:
                return R.drawable.weather_snow;
            case 904:
            case 905:
            case 906:
                return R.drawable.weather_sunny;
            case 951:
                return R.drawable.weather_sunny;
            case 952:
            case 953:
            case 954:
            case 955:
            case 956:
            case 957:
            case 958:
            case 959:
                return R.drawable.weather_cloudy_qusts;
            case 960:
            case 961:
            case 962:
                return R.drawable.weather_storm;
            default:
                return R.drawable.weather_sprinkles;
        }
    }

    @Override
    public String toString() {
        return "Weather{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", main='" + main + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }
}
