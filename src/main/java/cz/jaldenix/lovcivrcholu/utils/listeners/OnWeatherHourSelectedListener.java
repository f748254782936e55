/*
 * Callback that receives the hourly weather entry the user selected.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners;

import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherHourly;

public interface OnWeatherHourSelectedListener {
    void onHourSelected(WeatherHourly weatherHourly);
}
