/*
 * Shows the map filter controls (country flag, range list, visited switch, distance slider and
 * place search), saves each choice as a common setting and keeps the live filter state in a
 * MapFilterData object taken from the data cache. The constructors inflate the layout, restore the
 * saved settings into the views and MapFilterData, then wire the listeners. The host passes its
 * activity through setActivity and calls loadInitialData to build the first list. After that, each
 * user change updates MapFilterData, writes its setting, rebuilds the place list in filterData and
 * calls filteringComplete on the listener. showHideFilter slides the content panel by animating
 * its negative bottom margin, which onMeasure sizes once.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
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
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapCountryFilterPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapMountainsFilterPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapPlacesFilterPopup;
import cz.jaldenix.lovcivrcholu.utils.listeners.MapFilterBarListener;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class MapFilterBar extends LinearLayout {

    /**
     * Not created here: initView takes it from the map fragment data cache, and every filter step
     * reads and writes this shared object.
     */
    private MapFilterData mapFilterData;

    private Activity activity;
    /**
     * Recomputed on each filterData run and shown through filterIndicator; true when a range
     * selection exists, a distance limit is set or the visited box is unchecked.
     */
    boolean isFilterActive = false;

    private ImageButton openFilter;
    public PopupWindow filterListPW;
    private LinearLayout filerLayout;
    private LinearLayout filerLayoutContent;
    private LinearLayout ll_flag, ll_mountains, ll_visited,ll_search;
    private View filterIndicator;

    AsyncImageView flag;
    TextView tv_mountains;
    CheckBox cb_visited;
    private TextView tv_distance;
    private SeekBar sb_distance;
    /**
     * Range names parsed from the saved tv_mountains setting; stays null when that setting is the
     * "all" string or was just created. It is turned into Mountains objects by loadInitialData.
     */
    private String[] mount;

    /**
     * Kept in fields so each dismiss listener can read the popup's result; the mountains popup is
     * also handed out by getMapMountainsFilterPopup.
     */
    private MapPlacesFilterPopup mapPlacesFilterPopup;
    private MapMountainsFilterPopup mapMountainsFilterPopup;
    private MapCountryFilterPopup mapCountryFilterPopup;

    private MapFilterBarListener mapFilterBarListener;

    /**
     * Every constructor runs initView and then createEvents, because the listeners are attached to
     * views that initView looks up.
     */
    public MapFilterBar(Context context) {
        super(context);

        initView();
        createEvents();
    }

    public MapFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        createEvents();
    }

    public MapFilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
        createEvents();
    }

    public MapFilterBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
        createEvents();
    }

    private void initView() {
        inflate(getContext(), R.layout.map_osm_filter, this);

        // In the layout editor, stop after inflating so no database or cache is touched;
        // createEvents makes the same check, because the view fields stay null here.
        if (isInEditMode()) return;

        mapFilterData = LovciVrcholu.getDatabaseHelper().getDataCache().mapFragmentDataCache.getMapFilterData();

        openFilter = (ImageButton) findViewById(R.id.openFilter);
        filerLayoutContent = (LinearLayout) findViewById(R.id.filerLayoutContent);
        filerLayout = (LinearLayout) findViewById(R.id.filerLayout);
        ll_flag = (LinearLayout) findViewById(R.id.ll_flag);
        ll_mountains = (LinearLayout) findViewById(R.id.ll_mountains);
        ll_visited = (LinearLayout) findViewById(R.id.ll_visited);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        flag = (AsyncImageView) findViewById(R.id.flag);
        tv_mountains = (TextView) findViewById(R.id.mountains);
        cb_visited = (CheckBox) findViewById(R.id.visited);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        sb_distance = (SeekBar) findViewById(R.id.sb_distance);
        filterIndicator = findViewById(R.id.filterIndicator);

        // Each part reads its saved setting and inserts a default when the setting is missing. The
        // country part may set selectedCountry, and the distance part sets maxDistance.
        initVisitedPart();
        initCountriesPart();
        initMountainsPart();
        initDistancePart();
    }

    public void setVisiblePlacesVisibility(boolean visibleState) {
        // GONE also removes the row's space. The checkbox state still applies in filterData while
        // the row is hidden.
        ll_visited.setVisibility(visibleState ? VISIBLE : GONE);
    }

    private void initDistancePart() {
        // The setting holds the slider progress as text, in kilometres, and 100 means no limit.
        // For example, "25" gives maxDistance 25000 and the label "25 km".
        CommonSettings distanceFilterValue = LovciVrcholu.getDatabaseHelper().getCommonSettings("distanceFilterValue");

        if (distanceFilterValue == null) {
            // On first run only the default "100" is stored; the slider, label and maxDistance
            // keep whatever state they already had.
            distanceFilterValue = new CommonSettings("distanceFilterValue", "100");
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(distanceFilterValue.KEY, distanceFilterValue.VALUE);
        } else {
            Log.v("tv_distanceValue", distanceFilterValue.toString());

            int progress = Integer.parseInt(distanceFilterValue.VALUE);

            if (progress == 100) {
                mapFilterData.maxDistance = Integer.MAX_VALUE;
                tv_distance.setText(getContext().getString(R.string.unlimited_distance));
            } else {
                mapFilterData.maxDistance = progress * 1000;
                tv_distance.setText(progress + " km");
            }

            sb_distance.setProgress(progress);
        }
    }

    private void initVisitedPart() {
        // Stored as "true" or "false"; the default "true" means visited places are included and
        // the filter counts as inactive.
        CommonSettings tv_visitedValue = LovciVrcholu.getDatabaseHelper().getCommonSettings("cb_visited");

        if (tv_visitedValue == null) {
            tv_visitedValue = new CommonSettings("cb_visited", "true");
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(tv_visitedValue.KEY, tv_visitedValue.VALUE);
        }

        cb_visited.setChecked(tv_visitedValue.getBooleanValue());
        // The box itself ignores taps so that the whole ll_visited row handles them. Its listener
        // flips the box and saves the new state.
        cb_visited.setClickable(false);
        ll_visited.setClickable(true);
    }

    private void initMountainsPart() {
        // The setting holds the label text: the "all" string, or range titles joined by commas.
        // Case is ignored when comparing it with "all".
        CommonSettings tv_mountainsValue = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_mountains");

        if (tv_mountainsValue == null) {
            tv_mountainsValue = new CommonSettings("tv_mountains", getContext().getString(R.string.all));
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(tv_mountainsValue.KEY, tv_mountainsValue.VALUE);
        } else if (tv_mountainsValue.VALUE.compareToIgnoreCase(getContext().getString(R.string.all)) != 0) {
            if (tv_mountainsValue.VALUE.contains(",")) {
                // For example, "A,B" becomes {"A","B"}, and a single title "A" becomes {"A"}.
                mount = tv_mountainsValue.VALUE.split(",");
            } else {
                mount = new String[1];
                mount[0] = tv_mountainsValue.VALUE;
            }
        }

        tv_mountains.setText(tv_mountainsValue.VALUE);

    }

    private void initCountriesPart() {
        // The setting holds a country id as text. When it is missing or equals the "all" string,
        // the first country from getAllCountries with a positive count is chosen and its id
        // stored, or "1" if none has a positive count.
        CommonSettings tv_countriesValue = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");

        if (tv_countriesValue == null || tv_countriesValue.VALUE.compareTo(getContext().getString(R.string.all)) == 0) {
            List<Country> allCountries = LovciVrcholu.getDatabaseHelper().getAllCountries();
            for (Country comparableCountry : allCountries) {
                if (LovciVrcholu.getDatabaseHelper().getCountVrcholekByCountry(comparableCountry) > 0) {
                    mapFilterData.selectedCountry = comparableCountry;
                    break;
                }
            }

            tv_countriesValue = new CommonSettings("tv_countries", mapFilterData.selectedCountry != null ? "" + mapFilterData.selectedCountry.id : "1");
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(tv_countriesValue.KEY, tv_countriesValue.VALUE);
        }

        // Ids 1, 2, 4 and 5 use bundled flag drawables. Other icons without "http" are looked up
        // as drawable names, and getIdentifier yields 0 when no drawable matches. Icons containing
        // "http" are loaded from that address and cached under the name "country_<id>_icn.jpg".
        Country country = LovciVrcholu.getDatabaseHelper().getCountryById(tv_countriesValue.getLongValue());
        if (country != null) {
            if (country.id == 1) {
                flag.setImage(activity, R.drawable.flag_cr);
            } else if (country.id == 2) {
                flag.setImage(activity, R.drawable.flag_sk);
            } else if (country.id == 4) {
                flag.setImage(activity, R.drawable.flag_au);
            } else if (country.id == 5) {
                flag.setImage(activity, R.drawable.flag_de);
            } else if (!country.icn.contains("http")) {
                int countryDrawableIcnResourceId = getResources().getIdentifier(country.icn, "drawable", getContext().getPackageName());

                Log.v("initCountriesPart", countryDrawableIcnResourceId + " " + country.icn);
                flag.setImage(activity, countryDrawableIcnResourceId);
            } else {
                Log.v("initCountriesPart", "from url : " + country.icn);
                // The cast requires this view to be hosted by MainActivity.
                flag.loadImage((MainActivity) getContext(), country.icn, "country_" + country.id + "_icn.jpg", false);
            }
        }
    }

    private void createEvents() {
        if (isInEditMode()) return;

        openFilter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showHideFilter();
            }
        });

        // onProgressChanged also fires for setProgress calls from setDistance and
        // resetDistanceFilter, so maxDistance and the label always follow the slider. Only a
        // finished drag saves the value and refilters.
        sb_distance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // This call toggles the panel, so the panel slides shut after the user releases
                // the slider in the open panel.
                showHideFilter();

                LovciVrcholu.getDatabaseHelper().updateCommonSettings("distanceFilterValue", arg0.getProgress() + "");

                performFiltering();
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                if (arg1 == 100) {
                    mapFilterData.maxDistance = Integer.MAX_VALUE;
                    tv_distance.setText(getContext().getString(R.string.unlimited_distance));
                } else {
                    mapFilterData.maxDistance = arg1 * 1000;
                    tv_distance.setText(arg1 + " km");
                }
            }
        });

        ll_mountains.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup starts from the current selection. If nothing changed on dismiss, the
                // filter, panel and settings stay as they were.
                mapMountainsFilterPopup = new MapMountainsFilterPopup(activity, mapFilterData.selectedPohoriList);
                mapMountainsFilterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mapMountainsFilterPopup.isAnythingChanged()) {
                            // A new range choice drops any distance limit before the list is
                            // rebuilt.
                            resetDistanceFilter();
                            filterMultipleMountains(mapMountainsFilterPopup);
                            showHideFilter();
                            performFiltering();
                        }
                    }
                });

                mapMountainsFilterPopup.show();
            }
        });

        ll_flag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // On dismiss a changed country also clears the range choice, because range lists
                // are fetched per country through getAllPohori(selectedCountry).
                mapCountryFilterPopup = new MapCountryFilterPopup(activity);
                mapCountryFilterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mapCountryFilterPopup.isAnythingChanged()) {
                            resetDistanceFilter();
                            resetMountainsFilter();
                            filterMultipleCountries(mapCountryFilterPopup);
                            showHideFilter();
                            performFiltering();
                        }
                    }
                });

                mapCountryFilterPopup.show();
            }
        });

        ll_visited.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flipped here because the box itself is not clickable; the stored value is the
                // box state written as "true" or "false".
                cb_visited.setChecked(!cb_visited.isChecked());
                LovciVrcholu.getDatabaseHelper().updateCommonSettings("cb_visited", cb_visited.isChecked() + "");

                showHideFilter();
                performFiltering();
            }
        });

        ll_search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen places are kept in searchedPlaces, where getSearchedPeaks reads them
                // until resetSearchedPeaks or resetFilter clears them.
                mapPlacesFilterPopup = new MapPlacesFilterPopup(activity);
                mapPlacesFilterPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mapPlacesFilterPopup.isAnythingChanged()) {
                            resetDistanceFilter();
                            filterMultiplePlaces(mapPlacesFilterPopup);
                            showHideFilter();
                            performFiltering();
                        }
                    }
                });

                mapPlacesFilterPopup.show();
            }
        });

    }

    public void performFiltering() {
        Log.v("MapFilterBar", "performFiltering");
        // filterData rebuilds the list on the calling thread, and only then is the listener told.
        filterData();
        fireListener();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void loadInitialData() {
        // Fills minPlaceHeight and maxPlaceHeight from the database. The query in filterData uses
        // the separate minHeight and maxHeight fields.
        mapFilterData.minPlaceHeight = LovciVrcholu.getDatabaseHelper().getMinPlaceHeight();
        mapFilterData.maxPlaceHeight = LovciVrcholu.getDatabaseHelper().getMaxPlaceHeight();

        // Names are converted only once, while no selection exists yet. Empty names are skipped.
        // An "all" entry, matched as literal text ignoring case, adds every range of the selected
        // country and ends the loop.
        if (mount != null && mapFilterData.selectedPohoriList == null) {
            mapFilterData.selectedPohoriList = new ArrayList<>();

            for (String ms : mount) {
                if (ms != null && !ms.isEmpty()) {
                    if (ms.compareToIgnoreCase("all") == 0) {
                        mapFilterData.selectedPohoriList.addAll(LovciVrcholu.getDatabaseHelper().getAllPohori(mapFilterData.selectedCountry));
                        break;
                    } else {
                        // getPohoriByName's result is added as it is;
                        // getSingleSelectedPohoriPosition checks its single entry for null before
                        // using it.
                        mapFilterData.selectedPohoriList.add(LovciVrcholu.getDatabaseHelper().getPohoriByName(ms));
                    }
                }
            }
        }

        filterData();

        // isInited reports this flag, and it is set only after the first filterData run.
        mapFilterData.inited = true;
    }

    private void filterData() {
        isFilterActive = false;

        // Without a chosen country, the saved id is used; a missing or "all" setting is replaced
        // by "1" through updateCommonSettings.
        if (mapFilterData.selectedCountry == null) {
            CommonSettings tv_countriesValue = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
            if (tv_countriesValue == null || tv_countriesValue.VALUE.compareTo(getContext().getString(R.string.all)) == 0) {
                tv_countriesValue = new CommonSettings("tv_countries", "1");
                LovciVrcholu.getDatabaseHelper().updateCommonSettings(tv_countriesValue.KEY, tv_countriesValue.VALUE);
            }

            mapFilterData.selectedCountry = LovciVrcholu.getDatabaseHelper().getCountryById(tv_countriesValue.getLongValue());
        }

        if (mapFilterData.selectedPohoriList == null) {
            // No range selection means every range of the country, and that is not counted as an
            // active filter. A selection is copied so later edits to selectedPohoriList don't
            // change pohoris.
            mapFilterData.pohoris = LovciVrcholu.getDatabaseHelper().getAllPohori(mapFilterData.selectedCountry);
        } else {
            isFilterActive = true;
            mapFilterData.pohoris = new ArrayList<>(mapFilterData.selectedPohoriList);
        }

        // The position comes from MainActivity, so the activity set through setActivity must be
        // that class.
        GeoPoint currentPos = ((MainActivity) activity).getLastKnownPosition();
        mapFilterData.vrcholky = new ArrayList<>();

        if (currentPos != null) {
            final List<Place> allVrcholekByPohori = LovciVrcholu.getDatabaseHelper().getAllVrcholekByPohori(mapFilterData.pohoris, cb_visited.isChecked(), mapFilterData.minHeight, mapFilterData.maxHeight);

            if (allVrcholekByPohori != null) {
                // Places are kept only when strictly closer than maxDistance metres. With a 25000
                // limit, 24999.7 m truncates to 24999 and stays, while 25000.4 m truncates to
                // 25000 and is dropped. If the query returns null, vrcholky stays an empty list.
                if (mapFilterData.maxDistance != Integer.MAX_VALUE) {
                    isFilterActive = true;

                    for (Place comparablePlace : allVrcholekByPohori) {
                        int distance = ((int) currentPos.distanceToAsDouble(comparablePlace.getGeoPoint()));
                        if (distance < mapFilterData.maxDistance) mapFilterData.vrcholky.add(comparablePlace);
                    }
                } else {
                    mapFilterData.vrcholky = allVrcholekByPohori;
                }
            }
        } else {
            // Without a known position no distance test is possible, so the full query result is
            // used, and the slider is reset to unlimited on the UI thread.
            mapFilterData.vrcholky = LovciVrcholu.getDatabaseHelper().getAllVrcholekByPohori(mapFilterData.pohoris, cb_visited.isChecked(), mapFilterData.minHeight, mapFilterData.maxHeight);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDistanceFilter();
                }
            });
        }

        // Leaving visited places out counts as active because the stored default is "true".
        if (cb_visited.isChecked() == false) isFilterActive = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted because the indicator is a view. runOnUiThread runs it at once when
                // already on the UI thread.
                filterIndicator.setVisibility(isFilterActive ? VISIBLE : GONE);
            }
        });
    }

    private void fireListener() {
        // Without a registered listener, filtering finishes silently.
        if (mapFilterBarListener != null) mapFilterBarListener.filteringComplete();
    }

    // region getters and setters
    public List<Place> getFilteredPeaks() {
        return mapFilterData.vrcholky;
    }

    public List<Place> getSearchedPeaks() {
        return mapFilterData.searchedPlaces;
    }

    public void resetSearchedPeaks() {
        mapFilterData.searchedPlaces = new ArrayList<>();
    }

    public List<Mountains> getSelectedPohoris() {
        // Never returns null: if pohoris is unset, a fresh empty list is returned, otherwise the
        // stored list itself.
        if (mapFilterData.pohoris != null) {
            return mapFilterData.pohoris;
        }

        return new ArrayList<>();
    }

    public Country getSelectedCountry() {
        return mapFilterData.selectedCountry;
    }
    // endregion

    // region specific processing functions

    private void resetDistanceFilter() {
        // This does not write the distanceFilterValue setting. setProgress(100) fires
        // onProgressChanged, which writes the same two values again.
        mapFilterData.maxDistance = Integer.MAX_VALUE;
        tv_distance.setText(getContext().getString(R.string.unlimited_distance));
        sb_distance.setProgress(100);
    }

    private void resetMountainsFilter() {
        // A null selection makes filterData use every range of the selected country; the label and
        // setting show the "all" string.
        mapFilterData.selectedPohoriList = null;
        String textSelectedMountains = getContext().getString(R.string.all);

        LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_mountains", textSelectedMountains);
        tv_mountains.setText(textSelectedMountains);
    }

    private void filterMultipleMountains(MapMountainsFilterPopup multipleMountainsFilterPopup) {
        // For titles A and B the joined text is ",,A,B" and the result is "A,B". An empty list
        // leaves only ",", so the result stays empty.
        mapFilterData.selectedPohoriList = multipleMountainsFilterPopup.getSelectedMountains();
        String pohorisStringTemp = "";

        if (mapFilterData.selectedPohoriList != null) {
            // joined titles start with ",," which is cut off below
            String joinedTitles = ",";
            for (Mountains m : mapFilterData.selectedPohoriList) {
                joinedTitles += "," + m.title;
            }

            if (joinedTitles.length() > 1) {
                pohorisStringTemp = joinedTitles.substring(2);
            }
        }

        Log.v("MapFilterBar", "pohorisStringTemp:" + pohorisStringTemp);

        // An empty result, or one equal to the "all" string, clears the selection so that no range
        // filter is applied.
        if (pohorisStringTemp.compareToIgnoreCase(getContext().getString(R.string.all)) == 0 || pohorisStringTemp.isEmpty()) {
            mapFilterData.selectedPohoriList = null;
            pohorisStringTemp = getContext().getString(R.string.all);
            Log.v("MapFilterBar", "selecting VSE");
        }

        LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_mountains", pohorisStringTemp);
        tv_mountains.setText(pohorisStringTemp);
    }

    private void filterMultipleCountries(MapCountryFilterPopup multipleCountriesFilterPopup) {
        // A null result leaves the saved id alone; filterData later reloads selectedCountry from
        // that saved id.
        mapFilterData.selectedCountry = multipleCountriesFilterPopup.getSelectedCountry();

        if (mapFilterData.selectedCountry != null)
            LovciVrcholu.getDatabaseHelper().updateCommonSettings("tv_countries", mapFilterData.selectedCountry.id + "");

        // Rereads the saved id to refresh the flag image.
        initCountriesPart();

        // Cleared, together with the startup range names, so loadInitialData reruns filterData
        // for the new country without a range selection.
        mapFilterData.selectedPohoriList = null;
        mount = null;
        loadInitialData();
    }

    private void filterMultiplePlaces(MapPlacesFilterPopup mapPlacesFilterPopup) {
        mapFilterData.searchedPlaces = mapPlacesFilterPopup.getSelectedPlaces();
        // Holds a copy of the search result so that later changes to searchedPlaces don't alter
        // it.
        mapFilterData.vrcholky = new ArrayList<>(mapFilterData.searchedPlaces);
    }
    // endregion

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isInEditMode()) return;

        // A contentHeight of 0 means not yet measured. Because the value lives in shared
        // MapFilterData, it is measured once and then kept.
        if (mapFilterData.contentHeight == 0) {
            filerLayoutContent.invalidate();
            mapFilterData.contentHeight = filerLayoutContent.getMeasuredHeight();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filerLayout.getLayoutParams();
            // A negative bottom margin equal to the content height hides the panel; for example,
            // 240 px of content gives a -240 margin.
            params.setMargins(0, 0, 0, (mapFilterData.contentHeight * -1));

            filerLayout.setLayoutParams(params);
        }
    }

    private void showHideFilter() {
        // With the toggle button hidden, the panel never moves.
        if (openFilter.getVisibility() == GONE) return;

        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filerLayout.getLayoutParams();
        int startValue = params.bottomMargin;
        int endValue = (mapFilterData.contentHeight * -1);

        // Chooses the direction: a margin below -1 dp means hidden, so the panel opens to -1 dp,
        // otherwise it closes to -contentHeight. With contentHeight 240 and 1 dp = 1 px, -240
        // animates to -1 and -1 animates back to -240.
        if (startValue < (1 * Tools.convertDpToPx(getContext(), 1)) * -1) {
            endValue = (1 * Tools.convertDpToPx(getContext(), 1)) * -1;
        }

        ValueAnimator anim = ValueAnimator.ofInt(startValue, endValue);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the margin into the live layout params and requests layout, so
                // the panel moves smoothly over 300 ms.
                params.bottomMargin = (Integer) valueAnimator.getAnimatedValue();
                requestLayout();
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // A margin of -10 px or more counts as open and shows the down icon; anything
                // lower shows the up icon.
                if (params.bottomMargin >= -10) {
                    openFilter.setImageResource(R.drawable.filtr3_down);
                } else {
                    openFilter.setImageResource(R.drawable.filtr3_up);
                }
            }
        });

        anim.setDuration(300);
        anim.start();
    }

    public void setMapFilterBarListener(MapFilterBarListener mapFilterBarListener) {
        this.mapFilterBarListener = mapFilterBarListener;
    }

    public boolean isInited() {
        return mapFilterData.inited;
    }

    public GeoPoint getSingleSelectedPohoriPosition() {
        // A position is returned only when exactly one non-null range is selected; in all other
        // cases the result is null.
        if (mapFilterData.selectedPohoriList != null && mapFilterData.selectedPohoriList.size() == 1 && mapFilterData.selectedPohoriList.get(0) != null) {
            return mapFilterData.selectedPohoriList.get(0).getGeoPoint();
        }
        return null;
    }

    public MapMountainsFilterPopup getMapMountainsFilterPopup() {
        return mapMountainsFilterPopup;
    }

    public void setDistance(int distance) {
        // onProgressChanged turns the value into maxDistance and the label before refiltering; the
        // value is not saved as a setting.
        sb_distance.setProgress(distance);
        performFiltering();
    }

    public void resetFilter() {
        // Restores the defaults (all ranges, unlimited distance, visited included) in the settings
        // and views before the list is rebuilt.
        resetMountainsFilter();
        LovciVrcholu.getDatabaseHelper().updateCommonSettings("distanceFilterValue", "100");
        LovciVrcholu.getDatabaseHelper().updateCommonSettings("cb_visited", "true");

        cb_visited.setChecked(true);

        // This call already refilters once; the search results and filtered list are then cleared
        // before the panel toggles and a final performFiltering runs.
        setDistance(100);
        mapFilterData.searchedPlaces = new ArrayList<>();
        mapFilterData.vrcholky = new ArrayList<>();

        showHideFilter();
        performFiltering();
    }
}
