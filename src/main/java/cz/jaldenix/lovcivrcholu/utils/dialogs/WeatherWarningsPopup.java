/*
 * Dialog that lists weather alerts for the country remembered in settings, shown as simple HTML.
 * onCreate wires the OK button to dismiss and reads the country id stored under the "tv_countries"
 * setting. It loads that Country and asks the database helper for its WeatherAlert, passing the
 * MainActivity. Each place gets a bold title, then each of its alerts adds a bold event name, a
 * start–end date line and a description, and two breaks close the place. The built string is
 * parsed with Html.fromHtml into the text view.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.Alert;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherAlert;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherAlertPlace;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class WeatherWarningsPopup extends BaseDialog
{

    /**
     * Typed as MainActivity because getWeatherAlerts is given the activity.
     */
    MainActivity activity;

    public WeatherWarningsPopup(MainActivity a)
    {
        super(a);
        activity = a;
    }

    public WeatherWarningsPopup(MainActivity a, int themeResId)
    {
        super(a, themeResId);
        activity = a;
    }

    protected WeatherWarningsPopup(MainActivity a, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(a, cancelable, cancelListener);
        activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.popup_weather_warnings);

        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });


        StringBuilder description = new StringBuilder();

        CommonSettings rememberedCountryId = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
        Country country = LovciVrcholu.getDatabaseHelper().getCountryById(rememberedCountryId.getLongValue());



        WeatherAlert alerts = LovciVrcholu.getDatabaseHelper().getWeatherAlerts(this.activity, country);


        // A null result leaves description empty, so the dialog shows empty text.
        if(alerts!=null)
        {
            for(WeatherAlertPlace alertPlace: alerts.alerts)
            {
                description.append("<b>").append(alertPlace.placeTitle).append("</b><br>");

                for (Alert alert : alertPlace.alerts)
                {
                    description.append("<b>").append(alert.event).append("</b><br>");
                    // Both times are multiplied by 1000 before formatting, and the L literal makes
                    // the product a long; e.g. 1,700,000,000 becomes 1,700,000,000,000, which
                    // wouldn't fit in an int.
                    description.append(Tools.formatDate(alert.start * 1000L)).append(" - ").append(Tools.formatDate(alert.end * 1000L)).append("<br>");
                    description.append(alert.description).append("<br>");

                }

                description.append("<br>");
                description.append("<br>");

            }
        }

        // The fromHtml overload taking flags exists only from API 24, so older versions use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 24)
            ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(description.toString(), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        else
            ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(description.toString()));




    }
}
