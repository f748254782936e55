/*
 * Shows weather for one place. setData stores the activity and place and starts a download through
 * WeatherUpdator. On a 200 result the callback multiplies the returned timestamps by 1000 and then
 * fills the view on the UI thread; any other result hides the view. fillView writes the day's
 * min/max temperature, sunrise, sunset and alerts, fills the hourly values from the current hour,
 * and hands the data to the embedded WeatherGraphView. Touching the graph reports an hour back
 * through a listener that refills the same hourly text views.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.Alert;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherComplete;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherDaily;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherHourly;
import cz.jaldenix.lovcivrcholu.network.updators.WeatherUpdator;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnWeatherHourSelectedListener;

/**
 * Detail of weather info - graph & hourly values
 */
public class WeatherDetail extends RelativeLayout {

    private static final String TAG = WeatherDetail.class.getSimpleName();
    TextView tv_clouds;
    TextView tv_pressure;
    TextView tv_wind;
    TextView tv_alert;
    TextView tv_rain;
    TextView tv_max_temp;
    TextView tv_min_temp;
    TextView tv_sun_rise;
    TextView tv_sun_set;
    TextView tv_temp;
    TextView tv_time;
    WeatherGraphView weather_graph;
    /**
     * Set only by the download callback, and it can be null even on a 200 result. fillView reads
     * it and hides the whole view when it is null.
     */
    WeatherComplete weatherComplete;
    /**
     * Comes from setData. It is used to post work with runOnUiThread and is passed on to the
     * graph, which draws nothing until it has a non-null activity.
     */
    Activity activity;
    Place place;

    public WeatherDetail(Context context) {
        super(context);
        initView();
    }

    public WeatherDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WeatherDetail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public WeatherDetail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflates the layout with this view as its parent, so the lookups below search the
        // inflated children. Each id must exist in that layout, or its field stays null.
        inflate(getContext(), R.layout.weather_detail, this);

        tv_min_temp = (TextView) findViewById(R.id.tv_min_temp);
        tv_max_temp = (TextView) findViewById(R.id.tv_max_temp);
        tv_sun_rise = (TextView) findViewById(R.id.tv_sun_rise);
        tv_sun_set = (TextView) findViewById(R.id.tv_sun_set);

        tv_temp = (TextView) findViewById(R.id.tv_temp);
        tv_clouds = (TextView) findViewById(R.id.tv_clouds);
        tv_wind = (TextView) findViewById(R.id.tv_wind);
        tv_alert = (TextView) findViewById(R.id.tv_alert);
        tv_pressure = (TextView) findViewById(R.id.tv_pressure);
        tv_rain = (TextView) findViewById(R.id.tv_rain);

        weather_graph = (WeatherGraphView) findViewById(R.id.weather_graph);

        tv_time = (TextView) findViewById(R.id.tv_time);

    }

    /**
     * Runs on the UI thread after a successful download. Each section is guarded on its own, so a
     * missing current hour, day or alert list leaves only that part unchanged while the rest is
     * still filled.
     */
    private void fillView() {
        if (weatherComplete == null) {
            setVisibility(GONE);
            Log.v(TAG, "weatherComplete is null");
            return;
        }
        Log.v(TAG, "fillgin view");
        if (weatherComplete.getCurrentHour() != null) {
            setFillSelectedHour(weatherComplete.getCurrentHour());
        } else {
            Log.v(TAG, "current is null");
        }
        if (weatherComplete.getCurrentDay() != null && weatherComplete.getCurrentDay().temp != null) {
            // Keeps one decimal by truncating toward zero, not rounding: a minimum of 12.37 shows
            // as 12.3 and -3.78 as -3.7. The result replaces the # placeholder of the temp string.
            tv_min_temp.setText(getContext().getString(R.string.temp).replace("#", (((int) (weatherComplete.getCurrentDay().temp.min * 10)) / 10f) + ""));
            tv_max_temp.setText(getContext().getString(R.string.temp).replace("#", (((int) (weatherComplete.getCurrentDay().temp.max * 10)) / 10f) + ""));
            tv_sun_rise.setText(Tools.formatDate(weatherComplete.getCurrentDay().sunrise, "HH:mm"));
            tv_sun_set.setText(Tools.formatDate(weatherComplete.getCurrentDay().sunset, "HH:mm"));
        } else {
            Log.v(TAG, "getCurrentDay is null");
        }
        // Alert text is shown only when there are alerts and their combined warning text is
        // non-empty. Otherwise the alert view is collapsed with GONE.
        if (weatherComplete.alerts != null && weatherComplete.getAllWarnings() != null && !weatherComplete.getAllWarnings().isEmpty()) {
            tv_alert.setVisibility(VISIBLE);
            tv_alert.setText(weatherComplete.getAllWarnings());
        } else {
            tv_alert.setVisibility(GONE);
            Log.v(TAG, "alerts is null");
        }
        // The graph recomputes its axis ranges from this data. It ignores touches until it has
        // data, so the listener below can only fire afterwards.
        weather_graph.setData(activity, weatherComplete);
        weather_graph.setHourSelectedListener(new OnWeatherHourSelectedListener() {
            @Override
            public void onHourSelected(WeatherHourly weatherHourly) {
                setFillSelectedHour(weatherHourly);
            }
        });
    }

    /**
     * Fills the per-hour text views from one hourly entry. fillView calls it with the current
     * hour, and the graph listener calls it with the touched hour. A null entry only logs, which
     * leaves the previous values on screen.
     */
    private void setFillSelectedHour(WeatherHourly weatherHourly) {
        if (weatherHourly != null) {
            tv_temp.setText(getContext().getString(R.string.temp).replace("#", (((int) (weatherHourly.temp * 10)) / 10f) + ""));
            tv_clouds.setText(getContext().getString(R.string.clouds_short).replace("#", weatherHourly.clouds + ""));
            tv_wind.setText(getContext().getString(R.string.wind_short).replace("#", weatherHourly.wind_speed + ""));
            tv_pressure.setText(getContext().getString(R.string.pressure_short).replace("#", weatherHourly.pressure + ""));
            tv_rain.setText(getContext().getString(R.string.rain_short).replace("#", weatherHourly.rain_ + ""));
            tv_time.setText(Tools.formatDate(weatherHourly.dt, "dd.MM. HH:mm"));
        } else {
            Log.v(TAG, "setFillSelectedHour weatherHourly is null");
        }

    }

    /**
     * The place must be non-null, because downloadWeather reads its geo point at once. Each call
     * starts a new download whose result replaces weatherComplete.
     */
    public void setData(Activity activity, Place place) {
        this.activity = activity;
        this.place = place;
        downloadWeather();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    private void downloadWeather() {
        WeatherUpdator.getCompleteWeather(activity, place.getGeoPoint(), new TaskListener() {
            @Override
            public void taskMessage(Runnable r, String msg) {

            }

            @Override
            public void threadComplete(Runnable r, int id, int result, String desc, String command, final Object dataObject) {
                // Only a 200 result is treated as data; any other result hides the whole view.
                if (result == 200) {
                    weatherComplete = (WeatherComplete) dataObject;
                    if (weatherComplete != null) {
                        // Every timestamp in the response, including the timezone offset, is
                        // multiplied by 1000 before display, so 1600000000 becomes 1600000000000.
                        // The per-item offset is zero, so it adds nothing.
                        weatherComplete.timezone_offset = weatherComplete.timezone_offset * 1000;
                        if (weatherComplete.hourly != null) {
                            for (WeatherHourly weatherHourly : weatherComplete.hourly) {
                                long offset = 0;
                                weatherHourly.dt = offset + (1000 * weatherHourly.dt);
                            }
                        }
                        if (weatherComplete.alerts != null) {
                            for (Alert alert : weatherComplete.alerts) {
                                long offset = 0;
                                alert.start = offset + (1000 * alert.start);
                                alert.end = offset + (1000 * alert.end);
                            }
                        }
                        if (weatherComplete.daily != null) {
                            for (WeatherDaily weatherDaily : weatherComplete.daily) {
                                long offset = 0;
                                weatherDaily.dt = offset + (1000 * weatherDaily.dt);
                                weatherDaily.moonset = offset + (1000 * weatherDaily.moonset);
                                weatherDaily.sunset = offset + (1000 * weatherDaily.sunset);
                                weatherDaily.sunrise = offset + (1000 * weatherDaily.sunrise);
                                weatherDaily.moonrise = offset + (1000 * weatherDaily.moonrise);
                            }
                        }
                        if (weatherComplete.current != null) {
                            long offset = 0;
                            weatherComplete.current.dt = offset + (1000 * weatherComplete.current.dt);
                        }
                    }
                    // runOnUiThread makes the view changes happen on the UI thread, whichever
                    // thread delivers the callback. This path also runs when the data object was
                    // null; fillView then hides the view.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fillView();
                        }
                    });

                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(GONE);
                        }
                    });
                }
            }
        });
    }
}
