/*
 * A map filter bar restores the chosen country and mountain ranges from stored common settings,
 * lets the user change them through popup dialogs, and builds the list of peaks shown on the map.
 * It keeps its state in the MapFilterData read from the data cache when it is built. The host
 * calls setActivity before the popups or filtering run, because filterData casts that activity to
 * MainActivity to get the last known position. loadInitialData then fills the height bounds and
 * the range list and runs the first filter. When a dialog closes with a change, the bar resets the
 * filters that depend on it, saves the new choice under "tv_countries" or "tv_mountains", and
 * calls performFiltering, which rebuilds the peaks and notifies the registered listener.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.MapFilterData;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapCountryFilterPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapMountainsFilterPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapPlacesFilterPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.SearchPopup;
import cz.jaldenix.lovcivrcholu.utils.listeners.MapFilterBarListener;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class MapFilterBarSmall extends LinearLayout {

    /**
     * Host activity passed to the popups and cast to MainActivity in filterData; it is assigned
     * only through setActivity.
     */
    private Activity activity;


    /**
     * Keeps the last opened mountains popup so its dismiss listener and getMapMountainsFilterPopup
     * can read its result; it is null until the first click.
     */
    private MapMountainsFilterPopup mapMountainsFilterPopup;
    private MapCountryFilterPopup mapCountryFilterPopup;
    TextView mountains;
    AsyncImageView flag;
    ImageView search;
    private MapPlacesFilterPopup mapPlacesFilterPopup;
    private LinearLayout filerLayout;
    private LinearLayout filerLayoutContent;

    /**
     * Set by filterData when a mountain selection or a distance limit narrows the results, and
     * cleared at the start of every filterData run.
     */
    boolean isFilterActive = false;

    private MapFilterBarListener mapFilterBarListener;
    private MapFilterData mapFilterData;

    /**
     * Range names parsed from the stored "tv_mountains" value; it stays null when that value
     * equals the localized "all" text, and loadInitialData turns the names into Mountains objects.
     */
    private String[] mount;

    /**
     * Every constructor runs initView before createEvents, because the click listeners are
     * attached to views that initView looks up.
     */
    public MapFilterBarSmall(Context context) {
        super(context);

        initView();
        createEvents();
    }

    public MapFilterBarSmall(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        createEvents();
    }

    public MapFilterBarSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
        createEvents();
    }

    public MapFilterBarSmall(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        initView();
        createEvents();
    }

    /**
     * The layout is inflated first so the findViewById calls below resolve; in edit mode the
     * method stops right after inflating, so the preview never reaches the database or the cache.
     */
    private void initView() {
        inflate(getContext(), R.layout.map_osm_filter_small, this);

        if (isInEditMode()) {
            return;
        }

        mapFilterData = LovciVrcholu.getDatabaseHelper().getDataCache().mapFragmentDataCache.getMapFilterData();
        filerLayoutContent = (LinearLayout) findViewById(R.id.mof_filerLayoutContent);
        filerLayout = (LinearLayout) findViewById(R.id.mof_filerLayout);
        flag = (AsyncImageView) findViewById(R.id.mof_flag);
        mountains = (TextView) findViewById(R.id.mof_mountains);
        search = (ImageView) findViewById(R.id.mof_search);

        initCountriesPart();
        initMountainsPart();

        // Distance filtering starts switched off; Integer.MAX_VALUE is the value filterData treats
        // as no distance limit.
        mapFilterData.maxDistance = Integer.MAX_VALUE;

    }

    /**
     * Reads the "tv_mountains" setting and creates it with the localized "all" text when it is
     * absent. Any other value is split on commas into mount, so "A,B" gives two names and "A"
     * gives one.
     */
    private void initMountainsPart() {
        CommonSettings mountainSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_mountains");
        if (mountainSettings == null) {
            mountainSettings = new CommonSettings("tv_mountains", getContext().getString(R.string.all));
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(mountainSettings.KEY, mountainSettings.VALUE);
        } else {
            if (mountainSettings.VALUE.compareToIgnoreCase(getContext().getString(R.string.all)) != 0) {
                if (mountainSettings.VALUE.contains(",")) {
                    mount = mountainSettings.VALUE.split(",");
                } else {
                    mount = new String[1];
                    mount[0] = mountainSettings.VALUE;
                }
            }
        }

        String mountainsText = mountainSettings.VALUE;
        // Only the "all" value gets the mountain label in front of it; a concrete list is shown as
        // stored.
        if (mountainsText.contentEquals(getContext().getString(R.string.all))) {
            mountainsText = getContext().getString(R.string.mountain) + " : " + mountainsText;
        }
        mountains.setText(mountainsText);
    }

    /**
     * Resolves the selected country from "tv_countries". When the setting is missing or equals the
     * "all" text, the first country from getAllCountries with at least one peak is chosen and its
     * id is saved, and "1" is stored if no country has peaks.
     */
    private void initCountriesPart() {
        CommonSettings countrySettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
        if (countrySettings == null || countrySettings.VALUE.compareTo(getContext().getString(R.string.all)) == 0) {

            List<Country> countries = LovciVrcholu.getDatabaseHelper().getAllCountries();
            for (Country c : countries) {
                if (LovciVrcholu.getDatabaseHelper().getCountVrcholekByCountry(c) > 0) {
                    mapFilterData.selectedCountry = c;
                    break;
                }
            }

            String val = "1";
            if (mapFilterData.selectedCountry != null) {
                val = mapFilterData.selectedCountry.id + "";
            }

            countrySettings = new CommonSettings("tv_countries", val);
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(countrySettings.KEY, countrySettings.VALUE);
        }

        // The stored value is read as a long id. Ids 1, 2, 4 and 5 use bundled flag drawables, and
        // other icons are looked up as drawable resource names. Icons containing "http" are
        // downloaded under a name such as "country_7_icn.jpg".
        Country co = LovciVrcholu.getDatabaseHelper().getCountryById(countrySettings.getLongValue());
        if (co != null) {
            if (co.id == 1) {
                this.flag.setImage(activity, R.drawable.flag_cr);
            } else if (co.id == 2) {
                this.flag.setImage(activity, R.drawable.flag_sk);
            } else if (co.id == 4) {
                this.flag.setImage(activity, R.drawable.flag_au);
            } else if (co.id == 5) {
                this.flag.setImage(activity, R.drawable.flag_de);
            } else if (!co.icn.contains("http")) {
                int drawableId = getResources().getIdentifier(co.icn, "drawable", getContext().getPackageName());
                Log.v("initCountriesPart", drawableId + " " + co.icn);
                this.flag.setImage(activity, drawableId);
            } else {

                Log.v("initCountriesPart", "from url : " + co.icn);
                this.flag.loadImage((MainActivity) getContext(), co.icn, "country_" + co.id + "_icn" + ".jpg", false);
            }
        }
        // Assigned even when the lookup returns null, so loadInitialData and filterData see an
        // unset country and resolve it again.
        mapFilterData.selectedCountry = co;
    }


    private void createEvents() {
        if (isInEditMode())
            return;

        // The mountains popup opens on the current selectedPohoriList. When it closes with a
        // change, the distance limit is dropped before the new ranges are saved and filtered.
        mountains.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapMountainsFilterPopup = new MapMountainsFilterPopup(activity, mapFilterData.selectedPohoriList);
                mapMountainsFilterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mapMountainsFilterPopup.isAnythingChanged()) {
                            resetDistanceFilter();
                            filterMultipleMountains(mapMountainsFilterPopup);
                            performFiltering();
                        }
                    }
                });
                mapMountainsFilterPopup.show();
            }
        });

        // When the country changes, the mountain selection and the distance limit are cleared
        // before the new country is applied, so filtering uses every range of that country.
        this.flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapCountryFilterPopup = new MapCountryFilterPopup(activity);
                mapCountryFilterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mapCountryFilterPopup.isAnythingChanged()) {
                            resetMountainsFilter();
                            resetDistanceFilter();
                            filterMultipleCountries(mapCountryFilterPopup);
                            performFiltering();
                        }
                    }
                });
                mapCountryFilterPopup.show();
            }
        });

        // setSearchListener can replace this default handler later.
        search.setOnClickListener(searchListener);

    }

    /**
     * Opens the search popup. Closing it, whether or not anything was searched, only drops the
     * distance limit and does not filter again.
     */
    OnClickListener searchListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SearchPopup pp = new SearchPopup(activity);
            pp.show();
            pp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resetDistanceFilter();
                }
            });
        }
    };


    /**
     * Rebuilds the peak list synchronously and then notifies the listener, so filteringComplete
     * already sees the new results through getFilteredPeaks.
     */
    public void performFiltering() {
        Log.v("MapFilterBar", "performFiltering");
        filterData();
        fireListener();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * setActivity must be called first, because filterData casts the activity. The height bounds
     * come from the whole database, and the country is resolved again if it is still unset.
     */
    public void loadInitialData() {
        mapFilterData.minPlaceHeight = LovciVrcholu.getDatabaseHelper().getMinPlaceHeight();
        mapFilterData.maxPlaceHeight = LovciVrcholu.getDatabaseHelper().getMaxPlaceHeight();

        if (mapFilterData.selectedCountry == null) {
            initCountriesPart();
        }

        Log.v("selectedCountry", mapFilterData.selectedCountry.toString());


        // Stored names become Mountains only while selectedPohoriList is null, so an existing
        // selection is kept. Empty names are skipped. An entry equal to "all" in any case adds
        // every range of the selected country and stops reading further names.
        if (mount != null) {
            if (mapFilterData.selectedPohoriList == null) {

                mapFilterData.selectedPohoriList = new ArrayList<>();
                for (String m : mount) {
                    if (m != null && !m.isEmpty()) {
                        if (m.compareToIgnoreCase("all") == 0) {
                            List<Mountains> mountainsList = LovciVrcholu.getDatabaseHelper().getAllPohori(mapFilterData.selectedCountry);
                            mapFilterData.selectedPohoriList.addAll(mountainsList);
                            break;
                        }
                        Mountains mountains = LovciVrcholu.getDatabaseHelper().getPohoriByName(m);
                        mapFilterData.selectedPohoriList.add(mountains);
                    }

                }
            }

        }


        filterData();
        // inited is set only after the first filtering, and isInited reports it.
        mapFilterData.inited = true;
    }

    /**
     * Builds the peak list in three steps: make sure a country is set (falling back to id 1 and
     * saving it), choose the ranges, then fetch peaks filtered by height and, when a limit is set,
     * by distance.
     */
    private void filterData() {
        isFilterActive = false;

        if (mapFilterData.selectedCountry == null) {
            String s;
            CommonSettings countrySettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
            if (countrySettings == null || countrySettings.VALUE.compareTo(getContext().getString(R.string.all)) == 0) {
                s = "1";
                countrySettings = new CommonSettings("tv_countries", s);
                LovciVrcholu.getDatabaseHelper().updateCommonSettings(countrySettings.KEY, countrySettings.VALUE);
            }

            mapFilterData.selectedCountry = LovciVrcholu.getDatabaseHelper().getCountryById(countrySettings.getLongValue());
        }

        // No explicit selection means all ranges of the country. An explicit selection is copied,
        // so later changes to selectedPohoriList do not alter pohoris.
        if (mapFilterData.selectedPohoriList == null) {
            mapFilterData.pohoris = LovciVrcholu.getDatabaseHelper().getAllPohori(mapFilterData.selectedCountry);
        } else {
            isFilterActive = true;
            mapFilterData.pohoris = new ArrayList<>(mapFilterData.selectedPohoriList);
        }

        GeoPoint pos = ((MainActivity) activity).getLastKnownPosition();

        mapFilterData.vrcholky = new ArrayList<Place>();

        if (pos != null) {
            //filtrovat vrcholky po mensich radiusech
            List<Place> allVrcholky = LovciVrcholu.getDatabaseHelper().getAllVrcholekByPohori(mapFilterData.pohoris, true, mapFilterData.minHeight, mapFilterData.maxHeight);
            // A null result from the query leaves the empty list created above.
            if (allVrcholky != null) {
                // Distances are in metres from distanceToAsDouble, cut down to an int, and a peak
                // exactly at the limit is left out. With setDistance(5) the limit is 5000, so a
                // peak 4999.7 m away (4999) stays and one 5000.2 m away is dropped.
                if (mapFilterData.maxDistance != Integer.MAX_VALUE) {
                    isFilterActive = true;
                    for (Place place : allVrcholky) {
                        int distance = (int) pos.distanceToAsDouble(place.getGeoPoint());
                        if (distance >= mapFilterData.maxDistance) {
                            continue;
                        }

                        mapFilterData.vrcholky.add(place);
                    }
                } else {
                    //bez filtrování podle vzdáenosti
                    mapFilterData.vrcholky = allVrcholky;
                }
            }
        } else { // pozice je null vyber vsechny vrcholky
            // Without a position no distance can be measured, so the limit is also cleared for
            // later runs.
            mapFilterData.vrcholky = LovciVrcholu.getDatabaseHelper().getAllVrcholekByPohori(mapFilterData.pohoris, true, mapFilterData.minHeight, mapFilterData.maxHeight);
            resetDistanceFilter();
        }
    }

    private void fireListener() {
        if (this.mapFilterBarListener != null) this.mapFilterBarListener.filteringComplete();
    }


    public List<Place> getFilteredPeaks() {
        // Returns the list held in MapFilterData itself, not a copy.
        return mapFilterData.vrcholky;
    }

    public List<Place> getSearchedPeaks() {
        return mapFilterData.searchedPlaces;
    }

    /**
     * Sets an empty list rather than null, so callers of getSearchedPeaks can iterate over it.
     */
    public void resetSearchedPeaks() {
        mapFilterData.searchedPlaces = new ArrayList<Place>();
    }


    /**
     * Returns a new empty list before the first filterData run, while pohoris is still null.
     */
    public List<Mountains> getSelectedPohoris() {
        if (mapFilterData.pohoris != null)
            return mapFilterData.pohoris;
        else
            return new ArrayList<>();
    }

    public Country getSelectedCountry() {
        return mapFilterData.selectedCountry;
    }


    /**
     * filterData reads a null selectedPohoriList as all ranges; the stored setting and the label
     * are set to the "all" text to match.
     */
    private void resetMountainsFilter() {
        mapFilterData.selectedPohoriList = null;
        String pohorisString = getContext().getString(R.string.all);
        LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_mountains", pohorisString);
        this.mountains.setText(pohorisString);
    }

    /**
     * Joins the selected titles with commas: the loop builds ",,A,B" and substring(2) removes the
     * leading pair, giving "A,B". An empty selection leaves "," and becomes "". That empty string,
     * or a result equal to the "all" text, resets the filter to all ranges.
     */
    private void filterMultipleMountains(MapMountainsFilterPopup mapMountainsFilterPopup) {
        mapFilterData.selectedPohoriList = mapMountainsFilterPopup.getSelectedMountains();
        String pohorisStringTemp = "";
        if (mapFilterData.selectedPohoriList != null) {
            pohorisStringTemp += ",";
            for (Mountains m : mapFilterData.selectedPohoriList) {
                pohorisStringTemp += "," + m.title;
            }
            pohorisStringTemp = pohorisStringTemp.length() > 1 ? pohorisStringTemp.substring(2) : "";

        }
        Log.v("MapFilterBar", "pohorisStringTemp:" + pohorisStringTemp);
        if (pohorisStringTemp.compareToIgnoreCase(getContext().getString(R.string.all)) == 0 || pohorisStringTemp.isEmpty()) {
            mapFilterData.selectedPohoriList = null;
            pohorisStringTemp = getContext().getString(R.string.all);
            Log.v("MapFilterBar", "selecting VSE");
        }
        LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_mountains", pohorisStringTemp);
        this.mountains.setText(pohorisStringTemp);
    }

    /**
     * Saves the chosen id only when a country was picked; otherwise initCountriesPart reloads the
     * country from the old setting.
     */
    private void filterMultipleCountries(MapCountryFilterPopup mapCountryFilterPopup) {
        mapFilterData.selectedCountry = mapCountryFilterPopup.getSelectedCountry();
        if (mapFilterData.selectedCountry != null) {
            LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_countries", mapFilterData.selectedCountry.id + "");
        }
        // Reloads the country from the stored setting and updates the flag. The mountain selection
        // is then cleared so every mountain of the new country is used.
        initCountriesPart();
        mapFilterData.selectedPohoriList = null;
        // mount is cleared so loadInitialData builds no ranges from the old stored names, and
        // loadInitialData then runs filterData for the new country.
        mount = null;
        loadInitialData();
    }

    /**
     * Makes the search selection the displayed peaks and copies it, so the two lists stay
     * separate.
     */
    private void filterMultiplePlaces(MapPlacesFilterPopup mapPlacesFilterPopup) {
        mapFilterData.searchedPlaces = mapPlacesFilterPopup.getSelectedPlaces();
        mapFilterData.vrcholky = new ArrayList<>(mapFilterData.searchedPlaces);
    }

    /**
     * Only one listener is kept: a later call replaces it, and null turns notification off.
     */
    public void setMapFilterBarListener(MapFilterBarListener mapFilterBarListener) {
        this.mapFilterBarListener = mapFilterBarListener;
    }

    public boolean isInited() {
        return mapFilterData.inited;
    }

    /**
     * Returns a position only for an explicit selection of exactly one non-null range; all ranges
     * or several ranges give null.
     */
    public GeoPoint getSingleSelectedPohoriPosition() {
        if (mapFilterData.selectedPohoriList != null && mapFilterData.selectedPohoriList.size() == 1) {
            Mountains mountains = mapFilterData.selectedPohoriList.get(0);
            if (mountains != null) return mountains.getGeoPoint();
        }

        return null;
    }

    public MapMountainsFilterPopup getMapMountainsFilterPopup() {
        return mapMountainsFilterPopup;
    }

    /**
     * Saves the default settings, drops the range and distance filters and clears both result
     * lists before filtering again.
     */
    public void resetFilter() {
        resetMountainsFilter();
        resetDistanceFilter();
        // The stored distance setting goes back to "100", while the active limit stays unlimited
        // until setDistance is called.
        LovciVrcholu.getDatabaseHelper().updateCommonSettings("distanceFilterValue", "100");
        LovciVrcholu.getDatabaseHelper().updateCommonSettings("cb_visited", Boolean.TRUE.toString());
        mapFilterData.searchedPlaces = new ArrayList<>();
        mapFilterData.vrcholky = new ArrayList<>();
        performFiltering();
    }

    /**
     * Replaces the default searchListener that createEvents attached.
     */
    public void setSearchListener(OnClickListener onClickListener) {
        search.setOnClickListener(onClickListener);
    }

    private void resetDistanceFilter() {
        mapFilterData.maxDistance = Integer.MAX_VALUE;
    }

    /**
     * Takes kilometres and stores metres, so 3 becomes 3000, then filters again right away.
     */
    public void setDistance(int i) {
        mapFilterData.maxDistance = i * 1000;
        performFiltering();
    }

}
