/*
 * Searches places by name as the user types and returns either the tapped result or a request to
 * show all places. Each text change normalizes the query and restarts a one-second timer; when the
 * timer fires, or when either switch is toggled, the searchData background task runs again. That
 * task collects matches from the local database and, unless only-peaks is on and other-countries
 * is off, also from CommonUpdater.findPoisByName. It sorts the matches by distance from the
 * MainActivity's last known position and hands them to the adapter on the UI thread. The caller
 * reads getMapPOISelected or isShowAllPlaces after dismissal, and the activity must be a
 * MainActivity because it is cast to one for positions.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Locality;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapPOI;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.network.updators.CommonUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.OrientationLocationTools;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

public class SearchPopup extends BaseDialog {

    Activity activity;
    Adapter adapter;
    ListView listView;
    EditText etFilter;
    TextView title;
    ProgressBar progressBar;
    Switch searchOtherCountries;
    Switch searchOnlyPeaks;
    Button showAll;
    /**
     * The result list of the latest search run; each run assigns a fresh list, and the remote
     * callback compares against that identity to drop stale results.
     */
    List<MapPOI> mapPOIsFounded;
    MapPOI mapPOISelected;
    /**
     * Debounce timer: on each keystroke the previous one is cancelled and replaced, so only the
     * last change in a one-second window starts a search.
     */
    Timer timer;
    /**
     * Normalized query shared between the text watcher and the background task; null until the
     * user types.
     */
    String filterString;
    boolean showAllPlaces = false;

    /**
     * Only this constructor stores the activity that the search task, the remote lookup and the
     * adapter rows read.
     */
    public SearchPopup(Activity activity) {
        super(activity);
        this.activity=activity;
    }

    public SearchPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SearchPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_search);

        listView = findViewById(R.id.content);
        etFilter = findViewById(R.id.etFilter);
        title = findViewById(R.id.title);
        progressBar = findViewById(R.id.progressBar);
        searchOtherCountries = findViewById(R.id.searchOtherCountries);
        searchOnlyPeaks = findViewById(R.id.searchOnlyPeaks);
        showAll = findViewById(R.id.showAll);

        showAll.setVisibility(View.GONE);


        title.setText(R.string.search);

        showAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllPlaces = true;
                dismiss();
            }
        });

        setupListFilter();

        newAdapter();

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

    private void setupListFilter() {
        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterString = s.toString();
                // All spaces are removed, the text is lowercased, then NFD splits accented letters
                // and every non-ASCII char is stripped; for example "Velká Deštná" becomes
                // "velkádeštná", then "velkadestna".
                filterString = filterString.replace(" ", "");
                filterString = filterString.toLowerCase();
                filterString = Normalizer.normalize(filterString, Normalizer.Form.NFD)
                        .replaceAll("[^\\p{ASCII}]", "");

                // Cancelling the pending timer drops the search queued by the previous keystroke.
                if (timer != null) {
                    timer.cancel();
                }

                timer=new Timer();

                // debounce: start the search one second after the last change
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the timer's own thread. The task is pointed at the stored
                        // activity, and a run still marked running gets its cancel flag raised so
                        // its remote callback will not publish, before a new run starts.
                        searchData.setParentActivity(activity);
                        if (searchData.running) {
                            searchData.cancel = true;
                        }
                        searchData.execute();
                    }
                }, 1000);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // If search_outside_country does not read as true, it is written as the string false, so
        // the key holds an explicit value.
        if (!CommonSettings.getCommonSettingsBoolean("search_outside_country")) {
            CommonSettings.putCommonSettingsString("search_outside_country","false");
        }

        // Whenever search_only_peaks does not read as true, it is rewritten as true, so the
        // peaks-only switch starts checked each time the dialog is created.
        if (!CommonSettings.getCommonSettingsBoolean("search_only_peaks")) {
            CommonSettings.putCommonSettingsString("search_only_peaks","true");
        }

        searchOtherCountries.setChecked(CommonSettings.getCommonSettingsBoolean("search_outside_country"));
        searchOnlyPeaks.setChecked(CommonSettings.getCommonSettingsBoolean("search_only_peaks"));

        searchOtherCountries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch state is saved as the string true or false, then the search reruns
                // with the current query.
                CommonSettings.putCommonSettingsString("search_outside_country",""+searchOtherCountries.isChecked());

                searchData.setParentActivity(activity);
                if (searchData.running) {
                    searchData.cancel = true;
                }
                searchData.execute();

            }
        });

        searchOnlyPeaks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the other switch: persist the state, cancel any running search
                // and start a new one.
                CommonSettings.putCommonSettingsString("search_only_peaks",""+searchOnlyPeaks.isChecked());

                searchData.setParentActivity(activity);
                if (searchData.running) {
                    searchData.cancel = true;
                }
                searchData.execute();

            }
        });
    }

    /**
     * Runs one search for the current filterString. running marks a search in progress, and cancel
     * tells a pending remote callback to discard its results.
     */
    private BackgroundTask searchData = new BackgroundTask(getOwnerActivity()) {
        @Override
        public void run() {
            // Progress is shown first and hidden again in each branch below, always through
            // runOnUiThread because views may only be touched on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            running=true;

            // Queries shorter than three characters, or no query at all, replace mapPOIsFounded
            // with an empty list without searching; for example "ab" runs no lookup and leaves the
            // adapter as it was.
            if (filterString != null && filterString.length()>=3) {
                // A new list for each run; the callback captures found, so each run fills only its
                // own list.
                final List<MapPOI> found = new ArrayList<>();
                mapPOIsFounded = found;

                boolean searchOutside =searchOtherCountries.isChecked();
                boolean onlyPeaks =searchOnlyPeaks.isChecked();

                Log.v("SearchPopup", "searching for:" + filterString);

                // Local database matches on the normalized name are added first.
                List<Place> places = LovciVrcholu.getDatabaseHelper().getAllPlacesByName(filterString, false);

                if (places != null) {
                    for (Place place : places) {
                        mapPOIsFounded.add(new MapPOI(place));
                    }
                }

                // The remote lookup runs when other countries are included or non-peak places are
                // wanted; with only-peaks on and other-countries off, the local matches alone are
                // used.
                if (searchOutside || !onlyPeaks) {
                    CommonUpdater.findPoisByName(activity, filterString, false, searchOtherCountries.isChecked(), new TaskListener() {
                        @Override
                        public void taskMessage(Runnable currentTask, String message) {

                        }

                        @Override
                        public void threadComplete(Runnable currentTask, int parameter, int nextTaskProgress, String nextTaskTitle, String taskMessage, Object object) {
                            // Remote results are appended to this run's list and the whole list is
                            // re-sorted by distance; if no list comes back, the local matches stay
                            // unsorted.
                            if (object!=null) {
                                found.addAll((List<MapPOI>)object);
                                Tools.sortMapPoiByDistance(((MainActivity)activity).getLastKnownPosition(), found);
                            }

                            // Results reach the adapter only if this run was not cancelled and no
                            // newer run has since replaced mapPOIsFounded, so a slow earlier
                            // lookup cannot overwrite newer results.
                            if (!cancel && found == mapPOIsFounded) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.setPlacesFiltered(found);
                                        adapter.notifyDataSetChanged();
                                    }
                                };
                                runOnUiThread(runnable);
                            }
                            // In the remote branch, running is cleared only inside this callback.
                            running=false;

                            Runnable runnable2 = new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            };
                            runOnUiThread(runnable2);
                        }

                    });
                } else {
                    // Local-only path: sort, then publish and hide progress in a single UI-thread
                    // step.
                    Tools.sortMapPoiByDistance(((MainActivity) activity).getLastKnownPosition(), mapPOIsFounded);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            adapter.setPlacesFiltered(mapPOIsFounded);
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                        }
                    };
                    runOnUiThread(runnable);
                }
            } else {
                mapPOIsFounded = new ArrayList<>();
                running=false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
            // cancel is reset at the end of each run so the next run starts uncancelled.
            Log.v("filterData", filterString + " : " + mapPOIsFounded.size());
            cancel=false;
        }

    };

    /**
     * Starts with one empty list shared by mapPOIsFounded and the adapter, so the list view can
     * count rows before any search.
     */
    private void newAdapter() {
        mapPOIsFounded = new ArrayList<>();
        adapter=new Adapter();
        adapter.setPlacesFiltered(mapPOIsFounded);
        adapter.checkBoxVisible=false;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is kept for getMapPOISelected and the dialog closes.
                mapPOISelected = adapter.getItem(position);
                dismiss();
            }
        });
    }

    public List<MapPOI> getMapPOIsFounded() {
        return mapPOIsFounded;
    }

    public void setMapPOIsFounded(List<MapPOI> mapPOIsFounded) {
        this.mapPOIsFounded = mapPOIsFounded;
    }

    public MapPOI getMapPOISelected() {
        return mapPOISelected;
    }

    public boolean isShowAllPlaces() {
        return showAllPlaces;
    }

    /**
     * Rows come from placesFiltered, which must be set before the list view asks for a count.
     */
    class Adapter extends BaseAdapter {
        List<MapPOI> placesFiltered;
        public boolean checkBoxVisible = false;

        public Adapter() {

        }

        public void setPlacesFiltered(List<MapPOI> placesFiltered) {
            this.placesFiltered=placesFiltered;
        }

        @Override
        public int getCount() {
            return placesFiltered.size();
        }

        @Override
        public long getItemId(int position) {
            // A null entry gets id -1 instead of failing on its id field.
            return placesFiltered.get(position)!=null?placesFiltered.get(position).id:-1;
        }

        @Override
        public MapPOI getItem(int position) {
            return placesFiltered.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View rowView;
            // A recycled row is reused when given; otherwise a new row is inflated.
            if (view == null) {
                rowView = getLayoutInflater().inflate(R.layout.list_item_map_poi, null);
            } else {
                rowView = view;
            }
            final MapPOI mapPOI = getItem(position);

            TextView text = rowView.findViewById(R.id.text);
            TextView type = rowView.findViewById(R.id.type);
            TextView distance = rowView.findViewById(R.id.distance);
            TextView countryTV = rowView.findViewById(R.id.country);
            TextView localityTV = rowView.findViewById(R.id.locality);

            text.setTag(mapPOI);
            text.setText(mapPOI.title);
            // The type PEAK is shown with a localized label, and any other type string is shown as
            // stored.
            if (mapPOI.type.compareTo("PEAK")==0) {
                type.setText(activity.getString(R.string.peak));
            } else {
                type.setText(mapPOI.type);
            }

            // Distance needs both the user's last known position and the POI's point; without
            // either, the field is hidden with INVISIBLE so the row keeps its layout.
            GeoPoint myPos = ((MainActivity)activity).getLastKnownPosition();
            GeoPoint mapPOIPos = mapPOI.getGeoPoint();

            if (myPos != null && mapPOIPos != null) {
                distance.setText(OrientationLocationTools.formatDistance((int) OrientationLocationTools.distance(mapPOIPos.getLatitude(), myPos.getLatitude(), mapPOIPos.getLongitude(), myPos.getLongitude(), 0, 0)));
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.INVISIBLE);
            }

            // A countryID of 0 means no country, and a nonzero id not found in the database also
            // hides the label.
            if (mapPOI.countryID!=0) {
                Country country = LovciVrcholu.getDatabaseHelper().getCountryById(mapPOI.countryID);
                if (country!=null) {
                    countryTV.setText(country.title);
                    countryTV.setVisibility(View.VISIBLE);
                } else {
                    countryTV.setVisibility(View.INVISIBLE);
                }
            } else {
                countryTV.setVisibility(View.INVISIBLE);
            }

            // Locality follows the same rules: 0 or an unknown id hides the label.
            if (mapPOI.localityID!=0) {
                Locality locality = LovciVrcholu.getDatabaseHelper().getLocalityById(mapPOI.localityID);
                if (locality!=null) {
                    localityTV.setText(locality.title);
                    localityTV.setVisibility(View.VISIBLE);
                } else {
                    localityTV.setVisibility(View.INVISIBLE);
                }
            } else {
                localityTV.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }

    }

}
