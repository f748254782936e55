/*
 * Dialog for creating a new peak at a map point: it fills a height spinner, country, mountains and
 * locality spinners and a points label, then stores and uploads the place. When shown,
 * initInternal either uses the point's altitude or starts altitudeTask to fetch one, loads the
 * three lists from the database, and asks PlaceUpdater for the point's geographic position. That
 * reply drives guessCountry, whose spinner selection reloads the mountains and locality lists for
 * that country and preselects entries in them. The shared lists countries, mountains and
 * localities back the three inner adapters, so replacing a list and notifying its adapter
 * refreshes its spinner. The save button inserts the place locally, then sends it, and isSaved
 * reports whether the server accepted it.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.GeoPosition;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Locality;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.PlaceType;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.NoEmojiEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class NewPlacePopup extends BaseDialog {

    NoEmojiEditText et_peak_title, et_peak_dsc;
    
    Spinner sp_height;
    TextView tv_points;

    private Boolean canceled = true;
    private boolean editMode = false;
    /**
     * Place being built; initInternal replaces the one made in the constructor, and the height
     * listeners, altitudeTask and the save handler all write into this object.
     */
    private Place newPlace;

    Button b_save;

    /**
     * Used for UI-thread callbacks and as the context of network calls; only the (Activity,
     * Country, GeoPoint) constructor sets activity, geoPoint and user, and initInternal and the
     * save handler read all three.
     */
    private Activity activity;
    private GeoPoint geoPoint;
    private User user;

    /**
     * Current contents of the three spinners; the adapters read these fields on every call, so the
     * country listener can swap mountains and localities for new lists and then notify the
     * adapters.
     */
    List<Country> countries = new ArrayList<>();
    List<Mountains> mountains = new ArrayList<>();
    List<Locality> localities = new ArrayList<>();

    Spinner sp_country, sp_mountains, sp_locality;

    CountriesAdapter countriesAdapter;
    MountainsAdapter mountainsAdapter;
    LocalitiesAdapter localitiesAdapter;

    /**
     * True only after the server answered the upload with 200; a place that is stored locally but
     * not accepted leaves it false.
     */
    private boolean saved = false;

    private Country country;
    Country selectedCountry;
    Mountains selectedMountains;
    Locality selectedLocality;
    /**
     * Set from the position lookup reply and null until then, in which case the guess methods
     * return without changing any selection.
     */
    GeoPosition geoPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_new_place);

        et_peak_title = (NoEmojiEditText) findViewById(R.id.et_peak_title);
        et_peak_dsc = (NoEmojiEditText) findViewById(R.id.et_peak_dsc);

        sp_height = (Spinner) findViewById(R.id.sp_height);
        tv_points = (TextView) findViewById(R.id.tv_points);

        sp_country = (Spinner) findViewById(R.id.sp_country);
        sp_mountains = (Spinner) findViewById(R.id.sp_mountains);
        sp_locality = (Spinner) findViewById(R.id.sp_locality);

        b_save = (Button) findViewById(R.id.b_save);
        b_save.setOnClickListener(saveClickListener);

        // Setup runs from the show listener, so it runs each time the dialog is shown rather than
        // once in onCreate.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                initInternal();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Tools.showView(view);
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }

    /**
     * The only constructor that sets activity, geoPoint and user, which initInternal and the save
     * handler need; the other constructors leave them null.
     */
    public NewPlacePopup(Activity context, Country country, GeoPoint geoPoint) {
        super(context);
        this.activity = context;
        this.geoPoint = geoPoint;
        this.country = country;
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        newPlace = new Place();
    }

    public NewPlacePopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    public NewPlacePopup(Context context, boolean editMode) {
        super(context);
        this.editMode = editMode;
    }

    protected NewPlacePopup(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Copies the point's coordinates into a fresh Place and resolves its height, then fills the
     * spinners and starts the position lookup whose reply selects the country.
     */
    private void initInternal() {
        newPlace = new Place();
        newPlace.lat = geoPoint.getLatitude();
        newPlace.log = geoPoint.getLongitude();

        // Altitude is truncated to whole metres, and a result of zero is treated as unknown.
        newPlace.height = (int) geoPoint.getAltitude();
        if (newPlace.height == 0) { // have to find altitude via online service
            // The 0 to 9998 m list is shown first so a height can be picked while the lookup runs;
            // altitudeTask later replaces it with a list centred on the fetched height.
            setHeightSpinnerDefault();
            altitudeTask.setParentActivity(activity);
            altitudeTask.execute();
        } else {
            // Points are whole hundreds of metres by integer division, e.g. 1603 m gives 16
            // points.
            newPlace.points = newPlace.height / 100;
            setHeightSpinner();
            tv_points.setText("" + newPlace.points);
        }

        // Unfiltered lists at first; the country listener narrows mountains and localities once a
        // country is selected.
        countries = LovciVrcholu.getDatabaseHelper().getAllCountriesOrderByTitle();
        mountains = LovciVrcholu.getDatabaseHelper().getAllMountainsOrderByTitle();
        localities = LovciVrcholu.getDatabaseHelper().getAllLocalitiesOrderByTitle();

        countriesAdapter = new CountriesAdapter(getContext());
        mountainsAdapter = new MountainsAdapter(getContext());
        localitiesAdapter = new LocalitiesAdapter(getContext());

        sp_country.setAdapter(countriesAdapter);
        sp_mountains.setAdapter(mountainsAdapter);
        sp_locality.setAdapter(localitiesAdapter);

        sp_country.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        sp_mountains.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        sp_locality.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

        // Selecting a country, whether the user does it or guessCountry does, reloads both
        // dependent lists for that country and guesses their selections again from the stored
        // position.
        sp_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Local variable, separate from the selectedCountry field.
                Country selectedCountry = countries.get(position);
                mountains = LovciVrcholu.getDatabaseHelper().getAllPohoriOrderByTitle(selectedCountry);
                localities = LovciVrcholu.getDatabaseHelper().getAllLocalitiesOrderByTitle(selectedCountry);
                mountainsAdapter.notifyDataSetChanged();
                localitiesAdapter.notifyDataSetChanged();
                guessMountains(geoPosition);
                guessLocality(geoPosition);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Reverse lookup of the point: only requestID 200 is handled, and the JSON is parsed on
        // the UI thread because guessCountry changes spinners; a parse error leaves geoPosition
        // null and the spinners at their defaults.
        PlaceUpdater.findGeographicPosition(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runner, int what, int requestID, String response, String baseUrl, Object object) {
                if (requestID == 200) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                geoPosition = GeoPosition.fromJson(new JSONObject(response));
                                guessCountry(geoPosition);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void taskMessage(Runnable runner, String message) {

            }
        }, geoPoint);


        // In offline mode saving is disabled from the start; countryNotFound can also disable it
        // later.
        b_save.setEnabled(!CommonSettings.isOfflineModeOn());
    }

    /**
     * Fetches the altitude in the background; a null, empty or non-numeric reply sets height to 0.
     * Points and the spinner around the result are then rebuilt through runOnUiThread, so a failed
     * lookup centres the spinner on 0 m.
     */
    BackgroundTask altitudeTask = new BackgroundTask(null) {
        @Override
        public void run() {
            PlaceUpdater.findAltitude(activity, new TaskListener() {
                @Override
                public void threadComplete(Runnable runner, int what, int requestID, String response, String baseUrl, Object object) {
                    if ((response != null && !response.isEmpty())) {
                        try {
                            // Parsed as a double and then truncated, e.g. "1603.7" gives 1603.
                            double d = Double.parseDouble(response);
                            newPlace.height = (int) d;
                        } catch (NumberFormatException e) {
                            newPlace.height = 0;
                        }
                    } else {
                        newPlace.height = 0;
                    }

                    Runnable ui = new Runnable() {
                        public void run() {
                            newPlace.points = newPlace.height / 100;
                            setHeightSpinner();
                            tv_points.setText("" + newPlace.points);
                        }
                    };

                    runOnUiThread(ui);
                }

                @Override
                public void taskMessage(Runnable runner, String message) {

                }
            }, geoPoint);
        }
    };

    // offers heights up to 100 m above and below the known height
    private void setHeightSpinner() {
        // Index i holds height + 100 - i, so for 1200 m index 0 is 1300m, index 100 is 1200m and
        // index 199 is 1101m; selecting index 100 keeps the known height.
        CharSequence[] vysky = new CharSequence[200];
        for (int i = 0; i < vysky.length; i++) {
            vysky[i] = (newPlace.height - (i - 100)) + "m";
        }
        ArrayAdapter vyskaAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.list_item_spinner_popup, vysky);
        vyskaAdapter.setDropDownViewResource(R.layout.list_item_spinner_popup);
        sp_height.setAdapter(vyskaAdapter);
        sp_height.setSelection(vysky.length / 2);
        sp_height.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each entry ends in a single "m", which is cut off before the text is parsed back
                // to metres.
                String s = adapterView.getItemAtPosition(position).toString();
                s = s.substring(0, s.length() - 1);
                newPlace.height = Integer.parseInt(s);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setHeightSpinnerDefault() {
        // Heights 0 to 9998 m, where the index equals the height, so selecting 500 starts the
        // spinner at 500 m.
        CharSequence[] heights = new CharSequence[9999];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = (i) + "m";
        }
        ArrayAdapter vyskaAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.list_item_spinner_popup, heights);
        vyskaAdapter.setDropDownViewResource(R.layout.list_item_spinner_popup);
        sp_height.setAdapter(vyskaAdapter);
        sp_height.setSelection(500);
        sp_height.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String s = adapterView.getItemAtPosition(position).toString();
                s = s.substring(0, s.length() - 1);
                newPlace.height = Integer.parseInt(s);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps the position's country ID to its index in countries, with index 0 when it is not in the
     * list; an ID the database doesn't know ends the dialog through countryNotFound.
     */
    private void guessCountry(GeoPosition geopos) {
        if (geopos == null) return;

        Country country = LovciVrcholu.getDatabaseHelper().getCountryById(geopos.countryID);
        int position = 0;
        if (country != null) {
            Log.v("guessCountry", country.title);
            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).id == country.id) {
                    position = i;
                    break;
                }
            }
        } else {
            countryNotFound();
        }

        // A changed selection fires the country listener, which loads that country's mountains and
        // localities.
        sp_country.setSelection(position);
    }

    /**
     * Disables saving, shows a long message and closes the dialog.
     */
    private void countryNotFound() {
        b_save.setEnabled(false);
        Toast.makeText(getContext(), R.string.countryNotFound, Toast.LENGTH_LONG).show();
        dismiss();
    }

    /**
     * Same matching as guessCountry against the current, country-filtered mountains list, but an
     * unknown ID only selects index 0 and leaves the dialog open.
     */
    private void guessMountains(GeoPosition geopo) {
        if (geopo == null) return;

        Mountains mountain = LovciVrcholu.getDatabaseHelper().getPohoriByID(geopo.mountainsID);
        int position = 0;
        if (mountain != null) {
            Log.v("guessMountains", mountain.title);
            for (int i = 0; i < mountains.size(); i++) {
                if (mountains.get(i).id == mountain.id) {
                    position = i;
                    break;
                }
            }
        }

        sp_mountains.setSelection(position);
    }

    /**
     * Same matching as guessMountains, over the localities list.
     */
    private void guessLocality(GeoPosition geopo) {
        if (geopo == null) return;

        Locality locality = LovciVrcholu.getDatabaseHelper().getLocalityById(geopo.localityID);

        int position = 0;
        if (locality != null) {
            Log.v("guessLocality", locality.title);
            for (int i = 0; i < localities.size(); i++) {
                if (localities.get(i).id == locality.id) {
                    position = i;
                    break;
                }
            }
        }

        sp_locality.setSelection(position);
    }

    /**
     * Requires a non-empty title; the place then takes the selected country, locality and
     * mountains by position in the current lists, the logged user as creator and the PEAK type.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (et_peak_title.getText().toString() != null && !et_peak_title.getText().toString().isEmpty()) {
                canceled = false;

                // Double quotes are removed before trimming, e.g. "\"Big Peak\" " becomes Big
                // Peak.
                newPlace.title = et_peak_title.getText().toString().replace("\"", "").trim();
                newPlace.subtitle = et_peak_dsc.getText().toString();
                // Marked as waiting to send and stored before the request starts.
                newPlace.waitingToSend = true;
                // Positions index the current lists, so they match what the adapters show; an
                // empty list yields position -1 and get throws.
                newPlace.countryID = countries.get(sp_country.getSelectedItemPosition()).id;
                newPlace.localityID = localities.get(sp_locality.getSelectedItemPosition()).id;
                newPlace.mountainsID = mountains.get(sp_mountains.getSelectedItemPosition()).id;
                newPlace.createdBy = user.id;
                newPlace.placeType = PlaceType.PEAK.name();
                // Stored as waiting, so the timed upload sends it if this request cannot.
                LovciVrcholu.getDatabaseHelper().insertPeak(newPlace);
                    
                Toast.makeText(activity, R.string.saveNewSending, Toast.LENGTH_SHORT).show();
                // On 200 the dialog closes with saved set to true; any other result keeps it open
                // with a failure message.
                PlaceUpdater.sendUserPeak(activity, new TaskListener() {
                    @Override
                    public void threadComplete(Runnable runner, int what, int requestID, String response, String baseUrl, Object object) {
                        if (requestID == 200) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saved = true;
                                    Toast.makeText(activity, R.string.saveNewSendingOk, Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saved = false;
                                    Toast.makeText(activity, R.string.saveNewSendingKo, Toast.LENGTH_SHORT).show();

                                }
                            });
                        }
                    }

                    @Override
                    public void taskMessage(Runnable runner, String message) {

                    }
                }, newPlace);
            } else {
                Toast.makeText(getContext(), R.string.placeTitleError, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public boolean isSaved() {
        return saved;
    }

    /**
     * Spinner adapter over the shared countries field: the item ID is the country's id, and each
     * row shows its title in text1 of the popup spinner layout.
     */
    class CountriesAdapter extends BaseAdapter {
        private Context mContext;

        public CountriesAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return countries.size();
        }

        public long getItemId(int position) {
            return countries.get(position).id;
        }

        public Country getItem(int position) {
            return countries.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when the spinner passes no recycled view.
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_spinner_popup, null);
            }

            Country country = getItem(position);
            TextView txt = (TextView) convertView.findViewById(android.R.id.text1);
            txt.setText(country.title);

            return convertView;
        }
    }

    /**
     * Same pattern as CountriesAdapter, over the mountains field that the country listener
     * replaces.
     */
    class MountainsAdapter extends BaseAdapter {
        private Context mContext;

        public MountainsAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mountains.size();
        }

        public long getItemId(int position) {
            return mountains.get(position).id;
        }

        public Mountains getItem(int position) {
            return mountains.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_spinner_popup, null);
            }

            Mountains mountain = getItem(position);
            TextView txt = (TextView) convertView.findViewById(android.R.id.text1);
            txt.setText(mountain.title);

            return convertView;
        }
    }

    /**
     * Same pattern as CountriesAdapter, over the localities field that the country listener
     * replaces.
     */
    class LocalitiesAdapter extends BaseAdapter {
        private Context mContext;

        public LocalitiesAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return localities.size();
        }

        public long getItemId(int position) {
            return localities.get(position).id;
        }

        public Locality getItem(int position) {
            return localities.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.list_item_spinner_popup, null);
            }

            Locality locality = getItem(position);
            TextView txt = (TextView) convertView.findViewById(android.R.id.text1);
            txt.setText(locality.title);

            return convertView;
        }
    }
}
