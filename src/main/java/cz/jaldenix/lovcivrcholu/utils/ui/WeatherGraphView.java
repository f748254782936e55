/*
 * Draws line graphs of temperature, pressure, wind and cloud cover, plus rain bars, from the
 * hourly list returned by getHourly24Hours, and lets the user pick an hour by touch. setData must
 * be called first: it stores the data and computes a padded min/max range for each quantity, which
 * the draw methods use to scale values to the canvas height. onDraw paints the borders, each
 * series and a vertical marker at selectedHour. The touch listener maps an x position to an hour
 * slot, updates selectedHour, notifies the listener and redraws. All series share one x scale, the
 * width divided by the number of hours, offset by pading.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherComplete;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherHourly;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnWeatherHourSelectedListener;

import java.util.List;

/**
 * Graph of weather info
 */
public class WeatherGraphView extends View {

    private static final String TAG = WeatherGraphView.class.getSimpleName();
    /**
     * Axis ranges for each quantity (temperature, rain, pressure, wind, clouds). setData resets
     * and recomputes them, and the draw methods read them as scale bounds.
     */
    double tMin = Double.MAX_VALUE;
    double tMax = Double.MIN_VALUE;

    double rMin = Double.MAX_VALUE;
    double rMax = Double.MIN_VALUE;

    double pMin = Double.MAX_VALUE;
    double pMax = Double.MIN_VALUE;

    double wMin = Double.MAX_VALUE;
    double wMax = Double.MIN_VALUE;

    double cMin = Double.MAX_VALUE;
    double cMax = Double.MIN_VALUE;

    private Activity mainActivity;
    private WeatherComplete weatherComplete;
    private Paint paintTemp;
    private Paint paintTempMinus;
    private Paint paintPressure;
    private Paint paintRain;
    private Paint paintBorders;
    private Paint paintWind;
    private Paint paintClouds;

    /**
     * Inset in pixels, set to 8 dp in init. It is applied to every drawn coordinate and to the
     * touch hit test.
     */
    int pading = 0;
    /**
     * Scratch points shared by all draw loops. Every method assigns both x and y before drawing,
     * so no value carries over between series.
     */
    Point start = new Point();
    Point end = new Point();
    /**
     * Index into getData() of the marked hour. It starts at 0 and only touch changes it.
     */
    int selectedHour = 0;
    private OnWeatherHourSelectedListener hourSelectedListener;

    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches that arrive before setData are consumed and ignored.
            if (weatherComplete == null) {
                return true;
            }
            float shift = ((float) v.getWidth()) / ((float) getData().size());
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < getData().size(); i++) {
                    // Slot i spans from half a slot left of its x to half a slot right, so a touch
                    // selects the nearest plotted hour. With width 240, 24 hours and pading 8,
                    // shift is 10, hour 0 covers x from 3 up to 13, and hour 1 covers 13 up to 23.
                    // Both up and move events select, so dragging moves the marker.
                    if (event.getX() >= (pading + (int) (i * shift) - ((int) (shift / 2))) && event.getX() < (pading + (int) ((i + 1) * shift) - ((int) (shift / 2)))) {
                        selectedHour = i;
                        fireHourSelectedListener();
                        invalidate();
                        break;
                    }
                }
            }
            return true;
        }
    };

    public WeatherGraphView(Context context) {
        super(context);
        init();
    }

    public WeatherGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeatherGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WeatherGraphView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        setOnTouchListener(onTouchListener);
        pading = Tools.convertDpToPx(getContext(), 8);
        paintBorders = new Paint();
        paintBorders.setColor(Color.GRAY);
        paintBorders.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

        paintTemp = new Paint();
        paintTemp.setColor(getContext().getResources().getColor(R.color.weather_temp));
        paintTemp.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

        paintTempMinus = new Paint();
        paintTempMinus.setColor(getContext().getResources().getColor(R.color.weather_temp_minus));
        paintTempMinus.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

        paintPressure = new Paint();
        paintPressure.setColor(getContext().getResources().getColor(R.color.weather_pressure));
        paintPressure.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

        paintRain = new Paint();
        paintRain.setColor(getContext().getResources().getColor(R.color.weather_rain));
        paintRain.setStrokeWidth(Tools.convertDpToPx(getContext(), 5));

        paintWind = new Paint();
        paintWind.setColor(getContext().getResources().getColor(R.color.weather_wind));
        paintWind.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

        paintClouds = new Paint();
        paintClouds.setColor(getContext().getResources().getColor(R.color.weather_clouds));
        paintClouds.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

    }

    /**
     * Resets all ranges before the scan, so repeated calls keep no extremes from earlier data.
     * After the scan each range gets a fixed margin: temperatures 2 to 15 give tMin -3 and tMax
     * 25, and pressures 1010 to 1020 give 1005 to 1025. The wind max grows by 3 and the rain max
     * by 5, while clouds are set to 0 to 110 regardless of the data.
     */
    public void setData(Activity mainActivity, WeatherComplete weatherComplete) {
        this.mainActivity = mainActivity;
        this.weatherComplete = weatherComplete;
        tMin = rMin = pMin = wMin = cMin = Double.MAX_VALUE;
        tMax = rMax = pMax = wMax = cMax = Double.MIN_VALUE;

        for (WeatherHourly weatherHourly : getData()) {
            if (weatherHourly.temp > tMax) {
                tMax = weatherHourly.temp;
            }
            if (weatherHourly.temp < tMin) {
                tMin = weatherHourly.temp;
            }
            if (weatherHourly.pressure > pMax) {
                pMax = weatherHourly.pressure;
            }
            if (weatherHourly.pressure < pMin) {
                pMin = weatherHourly.pressure;
            }
            if (weatherHourly.rain_ > rMax) {
                rMax = weatherHourly.rain_;
            }
            if (weatherHourly.rain_ < rMin) {
                rMin = weatherHourly.rain_;
            }
            if (weatherHourly.wind_speed > wMax) {
                wMax = weatherHourly.wind_speed;
            }
            if (weatherHourly.wind_speed < wMin) {
                wMin = weatherHourly.wind_speed;
            }
            if (weatherHourly.clouds > cMax) {
                cMax = weatherHourly.clouds;
            }
            if (weatherHourly.clouds < cMin) {
                cMin = weatherHourly.clouds;
            }
        }
        tMax += 10;
        tMin -= 5;
        pMax += 5;
        pMin -= 5;
        rMax += 5;
        wMax += 3;
        cMax = 110;
        cMin = 0;
        Log.v(TAG, "tMax:" + tMax + ", tMin:" + tMin + ", pMax:" + pMax + ", pMin:" + pMin + ", rMax:" + rMax + ", rMin:" + rMin + ", wMax:" + wMax + ", wMin:" + wMin + ", cMax:" + cMax + ", cMin:" + cMin);
    }

    /**
     * Fetches the list on every call. The ranges and selectedHour computed from one call are used
     * to index later calls, so the list is expected to keep the same contents between setData,
     * drawing and touches.
     */
    private List<WeatherHourly> getData() {
        return weatherComplete.getHourly24Hours();
    }

    public void setHourSelectedListener(OnWeatherHourSelectedListener onWeatherHourSelectedListener) {
        this.hourSelectedListener = onWeatherHourSelectedListener;
    }

    /**
     * Passes the hourly entry at selectedHour; in WeatherDetail this refills the hourly text
     * views.
     */
    private void fireHourSelectedListener() {
        if (hourSelectedListener != null) {
            hourSelectedListener.onHourSelected(getData().get(selectedHour));
        } else {
            Log.v(TAG, "hourSelectedListener is null");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setData has supplied both an activity and data. The series are
        // painted in this order, so later ones, the rain bars and then the selection marker, cover
        // earlier ones where they overlap.
        if (mainActivity == null || weatherComplete == null) {
            super.onDraw(canvas);
            return;
        }
        drawBorders(canvas);
        drawTempLine(canvas);
        drawPressureLine(canvas);
        drawWindLine(canvas);
        drawCloudsLine(canvas);
        drawRainLines(canvas);
        drawSelectedHour(canvas);
    }

    /**
     * Draws the x axis along the bottom and the y axis at the left, both inset by pading.
     */
    private void drawBorders(Canvas canvas) {
        // bottom line
        canvas.drawLine(0 + pading, canvas.getHeight() - pading, canvas.getWidth() - pading, canvas.getHeight() - pading, paintBorders);
        // left line
        canvas.drawLine(0 + pading, 0 + pading, 0 + pading, canvas.getHeight() - pading, paintBorders);
    }

    /**
     * Temperature is scaled by tMax alone, which puts 0 degrees at the bottom axis. When any hour
     * is below zero, the whole line is lifted so the lowest value sits pading above the axis. For
     * example, with height 300, tMax 20 and a lowest value of -4, the scale is 15 px per degree
     * and shiftTemp is 60 + 8 = 68 px. Segments use paintTemp above zero and paintTempMinus below.
     */
    private void drawTempLine(Canvas canvas) {
        // Starts at 100, so minTemp ends as the lowest hourly temperature whenever any value is
        // below 100.
        double minTemp = 100d;
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).temp < minTemp) {
                minTemp = getData().get(i).temp;
            }
        }
        int shiftTemp = -(int) (((float) canvas.getHeight() / (float) tMax) * minTemp) + pading;
        for (int i = 0; i < getData().size() - 1; i++) {
            WeatherHourly hourStart = getData().get(i);
            WeatherHourly hourEnd = getData().get(i + 1);
            start.x = pading + (int) ((((float) (canvas.getWidth()) / getData().size())) * i);
            start.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight()) / (float) (tMax)) * hourStart.temp);
            end.x = pading + (int) ((((float) (canvas.getWidth()) / getData().size())) * (i + 1));
            end.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight()) / (float) (tMax)) * hourEnd.temp);
            if (minTemp < 0) {
                start.y -= shiftTemp;
                end.y -= shiftTemp;
            }
            // A segment that crosses zero is split where it crosses. percent is the start's share
            // of the total distance from zero, so 2 to -2 gives 0.5 and each colour covers half
            // the segment.
            if (hourStart.temp >= 0 && hourEnd.temp < 0 || hourStart.temp < 0 && hourEnd.temp >= 0) {
                double percent = Math.abs(hourStart.temp) / (Math.abs(hourStart.temp) + Math.abs(hourEnd.temp));
                int shiftX = (int) ((end.x - start.x) * percent);
                int shiftY = (int) ((end.y - start.y) * percent);
                if (hourStart.temp >= 0 && hourEnd.temp < 0) {
                    canvas.drawLine(start.x, start.y, start.x + shiftX, start.y + shiftY, paintTemp);
                    canvas.drawLine(start.x + shiftX, start.y + shiftY, end.x, end.y, paintTempMinus);
                } else if (hourStart.temp < 0 && hourEnd.temp >= 0) {
                    canvas.drawLine(start.x, start.y, start.x + shiftX, start.y + shiftY, paintTempMinus);
                    canvas.drawLine(start.x + shiftX, start.y + shiftY, end.x, end.y, paintTemp);
                }
            } else {
                // Segments that do not cross zero use the below-zero paint only when both ends are
                // negative, so a segment from 0 to 3 uses paintTemp.
                Paint usedPaint = paintTemp;
                if (hourStart.temp < 0 && hourEnd.temp < 0) {
                    usedPaint = paintTempMinus;
                }
                canvas.drawLine(start.x, start.y, end.x, end.y, usedPaint);
            }
        }
    }


    /**
     * Pressure is scaled into pMin..pMax. With pMin 1005, pMax 1025 and height 300, each unit is
     * 15 px, so 1015 is drawn 150 px above the bottom edge minus pading.
     */
    private void drawPressureLine(Canvas canvas) {
        for (int i = 0; i < getData().size() - 1; i++) {
            WeatherHourly hourStart = getData().get(i);
            WeatherHourly hourEnd = getData().get(i + 1);
            start.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * i);
            start.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight() / (float) (pMax - pMin))) * (hourStart.pressure - pMin));
            end.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * (i + 1));
            end.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight() / (float) (pMax - pMin))) * (hourEnd.pressure - pMin));
            canvas.drawLine(start.x, start.y, end.x, end.y, paintPressure);
        }
    }

    /**
     * Uses the same mapping as pressure, with the wind range wMin..wMax.
     */
    private void drawWindLine(Canvas canvas) {
        for (int i = 0; i < getData().size() - 1; i++) {
            WeatherHourly hourStart = getData().get(i);
            WeatherHourly hourEnd = getData().get(i + 1);
            start.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * i);
            start.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight() / (float) (wMax - wMin))) * (hourStart.wind_speed - wMin));
            end.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * (i + 1));
            end.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight() / (float) (wMax - wMin))) * (hourEnd.wind_speed - wMin));
            canvas.drawLine(start.x, start.y, end.x, end.y, paintWind);
        }
    }

    /**
     * Cloud values are scaled against the fixed cMax of 110, with zero at the axis, so a value of
     * 100 reaches about 91% of the height.
     */
    private void drawCloudsLine(Canvas canvas) {
        for (int i = 0; i < getData().size() - 1; i++) {
            WeatherHourly hourStart = getData().get(i);
            WeatherHourly hourEnd = getData().get(i + 1);
            start.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * i);
            start.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight() / (float) (cMax))) * (hourStart.clouds));
            end.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * (i + 1));
            end.y = canvas.getHeight() - pading - (int) ((((float) canvas.getHeight() / (float) (cMax))) * (hourEnd.clouds));
            canvas.drawLine(start.x, start.y, end.x, end.y, paintClouds);
        }
    }

    /**
     * Draws one vertical bar per hour, from the bottom axis up to the rain amount scaled by rMax.
     * Start and end share the same x, and the paint uses a 5 dp stroke.
     */
    private void drawRainLines(Canvas canvas) {
        for (int i = 0; i < getData().size() - 1; i++) {
            WeatherHourly hourStart = getData().get(i);
            start.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * i);
            start.y = canvas.getHeight() - (int) ((((float) canvas.getHeight() / (float) rMax)) * (hourStart.rain_)) - pading;
            end.x = pading + (int) ((((float) canvas.getWidth() / getData().size())) * (i));
            end.y = canvas.getHeight() - pading;
            canvas.drawLine(start.x, start.y, end.x, end.y, paintRain);
        }
    }

    /**
     * Vertical marker at the selected hour's x. It uses the same x formula as the series, so it
     * lands on that hour's points.
     */
    private void drawSelectedHour(Canvas canvas) {
        float selectedX = pading + (int) ((((float) canvas.getWidth() / getData().size())) * selectedHour);
        canvas.drawLine(selectedX, pading, selectedX, canvas.getHeight() - pading, paintTemp);
    }

}
