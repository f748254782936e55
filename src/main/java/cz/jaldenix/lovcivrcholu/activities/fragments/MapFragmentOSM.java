/*
 * Shows an osmdroid map of peaks for the logged-in user, grouping peak markers into one clusterer
 * overlay per selected mountain range and rebuilding them after each filtering pass of the filter
 * bar. onResume restores the shared MapFragmentDataCache, starts loadMapTask, which creates
 * markers in its run() and hands overlay changes to the UI thread, and then places the camera;
 * onPause stores that cache again. A "my sight" mode locks panning, turns the map with the compass
 * and lists up to ten peaks lying within 25 degrees of the heading. Long presses, search results
 * and info-window buttons lead to temporary markers, new-place dialogs and route polylines fetched
 * through RoutesUpdater.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.MapFragmentDataCache;
import cz.jaldenix.lovcivrcholu.model.dataclasses.BaseObject;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Direction;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapPOI;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.dataclasses.weather.WeatherAlert;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.RoutesUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.OrientationLocationTools;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.DataDownloadManagerPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.MapLongClickPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NewPlacePopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NoPeakWarningPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.SearchPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.TileSelectionPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.WeatherWarningsPopup;
import cz.jaldenix.lovcivrcholu.utils.dialogs.YesNoPopup;
import cz.jaldenix.lovcivrcholu.utils.listeners.BasicListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.DirectionTypeListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.MapFilterBarListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnDirectionCIWClickListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnDirectionPointSelectedListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnPhoneOrientationChanged;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnRotateListener;
import cz.jaldenix.lovcivrcholu.utils.mapTools.CustomInfoWindow;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MapFilterBarSmall;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MapPeakOverlay;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRadiusMarkerClusterer;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRotationGestureOverlay;
import cz.jaldenix.lovcivrcholu.utils.ui.DirectionInfoView;
import cz.jaldenix.lovcivrcholu.utils.ui.VerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Fragment owning the MapView and its overlays. Most state that must survive a reload (markers,
 * clusterers, filtered places, last position and zoom, the motion lock, icons, chosen tile source)
 * lives in mapFragmentDataCache, which is fetched from the database helper in onViewCreated rather
 * than created here.
 */
public class MapFragmentOSM extends Fragment {

    /**
     * Zoom used for a single peak, the device position, a long-pressed point, a search result and
     * the start of my-sight mode.
     */
    public static final int ZOOM_LEVEL_PEAKS = 15;
    /**
     * Zoom used when exactly one mountain range is selected in the filter bar.
     */
    public static final int ZOOM_LEVEL_MOUNTAINS = 10;
    /**
     * Zoom used for the selected country and for the fixed fallback point when neither a stored
     * view nor a device position exists.
     */
    public static final int ZOOM_LEVEL_COUNTRY = 7;

    /**
     * Its visibility is the on/off switch for my-sight mode: mySightListener and the load task
     * test it, and entering the mode sizes it to half the map height.
     */
    ImageView iVmySight;
    ImageButton myLocation, changeTileSource, dataManager;
    ImageView myCameraView;
    LinearLayout ll_mySight;
    /**
     * Draws the peaks ahead of the user in my-sight mode; fed by onPhoneOrientationChanged and
     * toggled by mySightPeakOverlay.
     */
    MapPeakOverlay mapPeakOverlay;
    VerticalSeekBar verticalSeekBar;
    /**
     * mySightPeakOverlay is made visible only while my-sight mode is on and hidden again when it
     * ends.
     */
    ImageButton mySight, mySightPeakOverlay;
    /**
     * Toggled by setNoInternetVisibility and setWeatherWarningVisibility, which other code calls;
     * a tap on the warning image opens the weather popup.
     */
    ImageView noInternetConnection, weatherWarningImage;

    private ScaleBarOverlay scaleBarOverlay;
    private CompassOverlay compassOverlay;
    private CacheManager cacheManager;
    private MyLocationNewOverlay myLocationNewOverlay;
    private MyRotationGestureOverlay rotationGestureOverlay;
    private MapFilterBarSmall mapOsmFilterSmall;
    private MapEventsOverlay mapEventsOverlay;
    /**
     * Route line; non-null exactly while a route is drawn, which showDirection uses to decide
     * whether an earlier route must be cleared first.
     */
    private Polyline directionOverlay;
    /**
     * Red circle marking the point picked in the route info view; at most one exists, the previous
     * one being removed before a new one is drawn.
     */
    private Polygon directionSelectedPoint;
    /**
     * Non-null while the weather popup is open, so showWeatherWarningPopup never stacks a second
     * one; its dismiss listener clears it.
     */
    private WeatherWarningsPopup weatherWarningsPopup;

    private User user;
    /**
     * Public flag set true only after a load finishes without exception; refreshMap and the
     * failure path reset it to false.
     */
    public boolean loaded = false;

    DirectionInfoView directionInfoView;

    MapFragmentDataCache mapFragmentDataCache;

    /**
     * tempMarker is the long-press marker with id "-1", also stored in the markers map under key
     * -1; tempMarkerMapPOI is the search-result marker with id "-2". Each holds at most one marker
     * at a time.
     */
    private Marker tempMarker, tempMarkerMapPOI;
    /**
     * Route currently shown; the refresh and type listeners set up in showDirectionInfo read it to
     * request the same target again, and removeDirectionsFromMap clears it.
     */
    private Direction direction;

    private MapView map;
    private IMapController mapController;
    /**
     * Non-null while the guide question is open so showInitialInfo cannot open it twice; reset in
     * its dismiss listener.
     */
    private YesNoPopup guidePopup;

    public enum TILE_SOURCE {
        NORMAL, HIKEBIKE, OSTCZ, OFFLINE, BULB_HIKEBIKE;
    }

    /**
     * Closes every open info window first so at most one stays visible. A marker whose related
     * object is a MapPOI (the search marker) gets an info window for that POI; any other marker is
     * taken as a peak and its id string parsed back into the database id, which works because
     * createMarker sets the id to the decimal form of p.id. Either way the map then animates to
     * the marker at the current zoom, and returning true marks the click as handled so osmdroid's
     * default marker behaviour does not run.
     */
    Marker.OnMarkerClickListener onMarkerClickListener = new Marker.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            Log.v("poiMarker", "onMarkerClick");
            InfoWindow.closeAllInfoWindowsOn(map);
            if(marker.getRelatedObject() != null && marker.getRelatedObject() instanceof MapPOI){
                MapPOI mapPOI = (MapPOI)marker.getRelatedObject();
                marker.setInfoWindow(new CustomInfoWindow(getActivity(), mapView, mapPOI, mapView, onDirectionClickListener));
                marker.showInfoWindow();
                moveToLocation(mapFragmentDataCache.lastZoom, marker.getPosition(), true);
            } else {
                Place p = LovciVrcholu.getDatabaseHelper().getVrcholekById(Long.parseLong(marker.getId()));
                marker.setInfoWindow(new CustomInfoWindow(getActivity(), mapView, p, mapView, onDirectionClickListener));
                marker.showInfoWindow();
                moveToLocation(mapFragmentDataCache.lastZoom, marker.getPosition(), true);
            }
            return true;
        }
    };

    /**
     * Loads the filtered peaks and rebuilds the marker clusterers. The running flag stays set from
     * the start of run() until it ends, and runLoadTask tests it, so a second load cannot start
     * while one is in progress. Database calls and marker creation happen directly in run(); every
     * change to the overlay list goes through runOnUiThread.
     */
    BackgroundTask loadMapTask = new BackgroundTask(null) {
        @Override
        public void run() {
            // Set before anything else so a runLoadTask call arriving during this run sees the
            // task as busy.
            running = true;
            showView(R.id.progressBar);
            // The return value is not used; the call is made before any marker exists, and
            // createMarker and updateMarker then ask isVrcholekNavstivenCache to pick each
            // marker's icon.
            LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven(user);

            // Created only when absent, so markers from earlier loads are kept and createMarker
            // skips any place id it already holds.
            if(mapFragmentDataCache.markers == null) mapFragmentDataCache.markers = new HashMap<>();

            Log.v("MapFragmentOSM", "mapFilterBar.isInited():" + mapOsmFilterSmall.isInited());

            // Filter data is loaded on the first run only; later runs reuse what the filter bar
            // already holds.
            if(!mapOsmFilterSmall.isInited()) mapOsmFilterSmall.loadInitialData();

            // This list drives both which markers go into clusterers and, in
            // setCameraZoomAndLocation, where the camera goes.
            mapFragmentDataCache.places = mapOsmFilterSmall.getFilteredPeaks();

            // A one-element array because a local used inside the Runnable must be effectively
            // final, yet the Runnable has to write it. The loop below polls it every 250 ms until
            // fillView has finished on the UI thread, so the replaced clusterer map is in place
            // before markers are handed to it.
            final boolean[] fillViewEnded = {false};
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillView();
                    fillViewEnded[0] = true;
                }
            });
            while(!fillViewEnded[0]){
                try {
                    Thread.sleep(250);
                    Log.v("MapFragmentOSM", "!fillViewEnded[0]:" + 100);
                } catch (InterruptedException e) { e.printStackTrace(); }
            }
            try {
                // createMarker returns early while the fragment is not visible, so places handled
                // at such a moment stay without a marker until a later load.
                if(mapFragmentDataCache.places != null){
                    for (Place p : mapFragmentDataCache.places)
                        createMarker(p);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Empties every clusterer and then re-adds one marker per filtered place, so
                    // peaks removed by the filter vanish from the map. Clusterers are keyed by
                    // mountain range id; a place whose range is not selected has no clusterer and
                    // is skipped, and the contains test stops a marker being added to the same
                    // clusterer twice.
                    if(mapFragmentDataCache.radiusMarkerClusters != null) {

                        for (Map.Entry<Long, MyRadiusMarkerClusterer> entry : mapFragmentDataCache.radiusMarkerClusters.entrySet()) {
                            entry.getValue().getItems().clear();
                        }

                    }

                    if(mapFragmentDataCache.places != null) {
                        for (Place p : mapFragmentDataCache.places) {
                            try {
                                if (isVisible() && mapFragmentDataCache.radiusMarkerClusters != null && mapFragmentDataCache.radiusMarkerClusters.containsKey(p.mountainsID) && mapFragmentDataCache.radiusMarkerClusters.get(p.mountainsID) != null && !Objects.requireNonNull(mapFragmentDataCache.radiusMarkerClusters.get(p.mountainsID)).getItems().contains(mapFragmentDataCache.markers.get(p.id)))
                                    mapFragmentDataCache.radiusMarkerClusters.get(p.mountainsID).add(mapFragmentDataCache.markers.get(p.id));
                            } catch(ArrayIndexOutOfBoundsException e){ }
                        }
                    }
                        }
                    });
                }

                // Invalidating each clusterer makes it redraw with the items just added. In
                // my-sight mode the distance-based zoom is applied before the camera choice below
                // runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mapFragmentDataCache.radiusMarkerClusters != null) {
                            for (Map.Entry<Long, MyRadiusMarkerClusterer> entry : mapFragmentDataCache.radiusMarkerClusters.entrySet()) {
                                entry.getValue().invalidate();
                            }
                        }

                        if(iVmySight.getVisibility() == View.VISIBLE){
                            setAutomaticZoom(((MainActivity)getActivity()).getLastKnownPosition(), false);
                        }
                        setCameraZoomAndLocation();
                    }
                });
            } catch(Exception e){
                // Clear the cached map data and reload
                Log.v("Map", "Exception after wakeup");
                // Both flags are cleared so the onResume call below may start a fresh load through
                // runLoadTask; returning here keeps loaded false for this failed run.
                loaded = false;
                running = false;
                mapFragmentDataCache.clearMapCache();
                hideView(R.id.progressBar);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a map still on the screen is restored; a closing app leaves it.
                        if (isResumed() && !LovciVrcholu.isExiting()) MapFragmentOSM.this.onResume();
                    }
                });
                return;
            }
            // Reached only when every step above succeeded; running is cleared last, after which
            // runLoadTask may start another load.
            loaded = true;
            hideView(R.id.progressBar);
            running = false;
        }

        private void fillView() {
            if(mapFragmentDataCache.radiusMarkerClusters != null) {
                HashMap<Long, MyRadiusMarkerClusterer> markerClusters = new HashMap<>();
                for (Map.Entry<Long, MyRadiusMarkerClusterer> entry : mapFragmentDataCache.radiusMarkerClusters.entrySet()) {
                    map.getOverlays().remove(entry.getValue());
                }
                for (Mountains m : mapOsmFilterSmall.getSelectedPohoris()) {
                    if(m == null) continue;
                    if (mapFragmentDataCache.radiusMarkerClusters.containsKey(m.id)) {
                        markerClusters.put(m.id, mapFragmentDataCache.radiusMarkerClusters.remove(m.id));
                    } else {
                        MyRadiusMarkerClusterer clusterMarkers = new MyRadiusMarkerClusterer(getContext());
                        // The cluster icon follows the app theme: the dark drawable for
                        // AppTheme.DARK, the light one for every other theme.
                        if(LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.DARK){
                            clusterMarkers.setIcon(Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster_dark));
                        } else {
                            clusterMarkers.setIcon(Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster_light));
                        }
                        clusterMarkers.setOnMarkerClusterClickListener(markerClusterClickListener);
                        markerClusters.put(m.id, clusterMarkers);
                    }
                }
                mapFragmentDataCache.radiusMarkerClusters = markerClusters;
                map.getOverlays().addAll(3,mapFragmentDataCache.radiusMarkerClusters.values());
            } else {
                // First load, or after the cache was cleared: every selected range gets a fresh
                // clusterer, themed and wired to markerClusterClickListener exactly as in the
                // branch above.
                mapFragmentDataCache.radiusMarkerClusters = new HashMap<>();
                for(Mountains m : mapOsmFilterSmall.getSelectedPohoris()){
                    if(m == null) continue;
                    MyRadiusMarkerClusterer clusterMarkers = new MyRadiusMarkerClusterer(getContext());
                    if(LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.DARK){
                        clusterMarkers.setIcon(Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster_dark));
                    } else {
                        clusterMarkers.setIcon(Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster_light));
                    }
                    clusterMarkers.setOnMarkerClusterClickListener(markerClusterClickListener);
                    mapFragmentDataCache.radiusMarkerClusters.put(m.id, clusterMarkers);
                }
                map.getOverlays().addAll(3, mapFragmentDataCache.radiusMarkerClusters.values());
            }
        }

        // Picks the camera target in priority order: a single filtered place at peak zoom;
        // searched peaks at their average point; a single selected range at mountain zoom;
        // otherwise the stored view, then the device's last known position, then the selected
        // country, then a fixed fallback point at country zoom.
        private void setCameraZoomAndLocation() {
            if(mapFragmentDataCache.places != null && mapFragmentDataCache.places.size() == 1){
                moveToLocation(ZOOM_LEVEL_PEAKS, mapFragmentDataCache.places.get(0).getGeoPoint(), true);
            } else if(mapOsmFilterSmall.getSearchedPeaks() != null){
                // Plain mean of the coordinates: peaks at (50.0, 15.0) and (50.2, 15.4) give
                // (50.1, 15.2). An empty list makes both values 0.0 / 0, which is NaN, and
                // moveToLocation ignores NaN points.
                GeoPoint mapPosition = new GeoPoint(0.0, 0.0);
                for(Place p : mapOsmFilterSmall.getSearchedPeaks()){
                    mapPosition.setLatitude(mapPosition.getLatitude() + p.getGeoPoint().getLatitude());
                    mapPosition.setLongitude(mapPosition.getLongitude() + p.getGeoPoint().getLongitude());
                }
                mapPosition.setLatitude(mapPosition.getLatitude() / mapOsmFilterSmall.getSearchedPeaks().size());
                mapPosition.setLongitude(mapPosition.getLongitude() / mapOsmFilterSmall.getSearchedPeaks().size());
                // Search results are used once; clearing them keeps the next load from jumping
                // back to them.
                mapOsmFilterSmall.resetSearchedPeaks();
                moveToLocation(ZOOM_LEVEL_PEAKS, mapPosition, true);
            } else if(mapOsmFilterSmall.getSingleSelectedPohoriPosition() != null){
                moveToLocation(ZOOM_LEVEL_MOUNTAINS, mapOsmFilterSmall.getSingleSelectedPohoriPosition(), true);
            } else {
                GeoPoint lastKnownPosition = null;
                if (getActivity() != null) {
                    MainActivity a = (MainActivity) getActivity();
                    lastKnownPosition = a.getLastKnownPosition();
                }
                // A null lastPosition means no earlier view has been stored in the cache.
                if(mapFragmentDataCache.lastPosition == null){
                    if(lastKnownPosition == null){
                        if(mapOsmFilterSmall.getSelectedCountry() == null) {
                            moveToLocation(ZOOM_LEVEL_COUNTRY, new GeoPoint(49.7428581, 15.3384111), true);
                        } else {
                            moveToLocation(ZOOM_LEVEL_COUNTRY, mapOsmFilterSmall.getSelectedCountry().getGeoPoint(), true);
                        }
                    } else {
                        // The literal 15 equals ZOOM_LEVEL_PEAKS.
                        moveToLocation(15, lastKnownPosition, true);
                    }
                } else {
                    // A stored view is restored without animation so the map reappears where it
                    // was left.
                    moveToLocation(mapFragmentDataCache.lastZoom, mapFragmentDataCache.lastPosition, false);
                }
            }
        }


    };

    /**
     * A tap on a cluster zooms in two levels at the cluster's position, for example from 11.5 to
     * 13.5, which can split it into smaller clusters or single markers; returning true marks the
     * tap as handled.
     */
    Marker.OnMarkerClickListener markerClusterClickListener = new Marker.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            moveToLocation(mapFragmentDataCache.lastZoom + 2, marker.getPosition(), true);
            return true;
        }
    };

    /**
     * Switches the peak overlay between VISIBLE and GONE on each tap.
     */
    View.OnClickListener mySightPeakOverlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mapPeakOverlay.setVisibility(mapPeakOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * A single tap only closes open info windows. A long press goes to createTempMarker and
     * returns false, so the press is not reported as consumed.
     */
    MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
        @Override
        public boolean singleTapConfirmedHelper(GeoPoint p) {
            InfoWindow.closeAllInfoWindowsOn(map);
            return true;
        }

        @Override
        public boolean longPressHelper(final GeoPoint geoPoint) {
            createTempMarker(geoPoint);
            return false;
        }
    };

    /**
     * While my-sight mode holds the motion lock, any scroll is undone by re-centring on
     * lastPosition. Otherwise the new centre and bounding box are stored in the cache and it is
     * told to show only the markers inside those bounds. onZoom stores the zoom and mirrors it on
     * the seek bar at ten steps per level.
     */
    MapListener mapListener = new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent e) {
            if(mapFragmentDataCache.motionLock){
                mapController.setCenter(mapFragmentDataCache.lastPosition);
                return true;
            }
            mapFragmentDataCache.lastPosition = new GeoPoint((IGeoPoint)map.getMapCenter());
            mapFragmentDataCache.setMapBoundingBox(map.getBoundingBox());
            mapFragmentDataCache.showOnlyMarkersInBounds();
            return true;
        }

        @Override
        public boolean onZoom(ZoomEvent e) {
            mapFragmentDataCache.lastZoom = e.getZoomLevel();
            if(mapFragmentDataCache.motionLock) mapController.setCenter(mapFragmentDataCache.lastPosition);
            // The cast truncates: zoom 12.37 becomes progress 123.
            verticalSeekBar.setProgress((int)(mapFragmentDataCache.lastZoom * 10));
            return true;
        }
    };

    /**
     * Opens the tile picker. On dismiss, and only if a source was picked, the choice goes into the
     * cache, is saved by name under the "map_source" setting and the map's tile provider is
     * reapplied; cancelling leaves the current source untouched.
     */
    View.OnClickListener changeTileSourceCL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TileSelectionPopup tileSelectionPopup = new TileSelectionPopup(getActivity(), cacheManager, map);
            tileSelectionPopup.setCanceledOnTouchOutside(true);
            tileSelectionPopup.setCancelable(true);
            tileSelectionPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (tileSelectionPopup.getSelectedTileSource() != null) {
                        mapFragmentDataCache.selectedTileSource = tileSelectionPopup.getSelectedTileSource();
                        LovciVrcholu.getDatabaseHelper().updateCommonSettings(
                                "map_source",
                                mapFragmentDataCache.selectedTileSource.name()
                        );
                        mapFragmentDataCache.setTileProvider(getActivity(), map);
                    }
                }
            });
            tileSelectionPopup.show();
        }
    };

    /**
     * Whatever happened in the download manager, its dismissal reloads the filter bar data and
     * starts a map load, so the markers reflect the current data.
     */
    View.OnClickListener dataManagerCL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DataDownloadManagerPopup dataDownloadManagerPopup = new DataDownloadManagerPopup(getActivity(), cacheManager, false);
            dataDownloadManagerPopup.setCanceledOnTouchOutside(true);
            dataDownloadManagerPopup.setCancelable(true);
            dataDownloadManagerPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mapOsmFilterSmall.loadInitialData();
                    runLoadTask();
                }
            });
            dataDownloadManagerPopup.show();
        }
    };

    /**
     * Toggles my-sight mode and needs a current fix from the location overlay, otherwise only a
     * toast is shown. Entering stores the map orientation for later, sizes iVmySight to half the
     * map height, centres at peak zoom, applies the distance zoom, turns the map so the heading
     * points up, locks motion, disables rotation gestures and clicks, and registers the
     * orientation callback with MainActivity. Leaving unregisters the callback and undoes each of
     * these, restoring the stored orientation.
     */
    View.OnClickListener mySightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GeoPoint location = getLocationFromLocationOverlay();
            if(location == null){
                Toast.makeText(getContext(), R.string.location_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if(iVmySight.getVisibility() == View.GONE){
                mySightPeakOverlay.setVisibility(View.VISIBLE);
                mapFragmentDataCache.lastOrientation = map.getMapOrientation();
                iVmySight.getLayoutParams().height = map.getHeight() / 2;
                iVmySight.setVisibility(View.VISIBLE);
                moveToLocation(ZOOM_LEVEL_PEAKS, location, false);
                setAutomaticZoom(location, false);
                // The map is turned by the negated compass heading so the direction the phone
                // faces is drawn at the top.
                map.setMapOrientation(-compassOverlay.getOrientation());
                mapFragmentDataCache.motionLock = true;
                rotationGestureOverlay.setEnabled(false);
                map.setClickable(false);
                ll_mySight.removeAllViews();
                ll_mySight.setVisibility(View.VISIBLE);
                mapPeakOverlay.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).setOnPhoneOrientationChanged(onPhoneOrientationChanged);
            } else {

                mapOsmFilterSmall.setDistance(100);

                ((MainActivity)getActivity()).setOnPhoneOrientationChanged(null);

                if(iVmySight != null) iVmySight.setVisibility(View.GONE);
                if(ll_mySight != null) ll_mySight.setVisibility(View.GONE);
                mapFragmentDataCache.motionLock = false;
                if(rotationGestureOverlay != null) rotationGestureOverlay.setEnabled(true);
                if(map != null) map.setClickable(true);
                if(map != null) map.setMapOrientation(mapFragmentDataCache.lastOrientation);
                mapPeakOverlay.setVisibility(View.GONE);
                mySightPeakOverlay.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the search dialog. After dismissal with one POI chosen, a type other than "PEAK"
     * (case-sensitive compare) gets a temporary search marker; a peak moves the map to zoom 15
     * and, if a loaded peak marker sits at that exact position, its click handler runs 250 ms
     * later to open its info window.
     */
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final SearchPopup searchPopup = new SearchPopup(getActivity());
            searchPopup.show();
            searchPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(searchPopup.isShowAllPlaces()){
                        if(searchPopup.getMapPOIsFounded() != null){
                            searchPopup.getMapPOIsFounded().size();
                        }

                    } else {
                        if(searchPopup.getMapPOISelected() != null) {
                            if(searchPopup.getMapPOISelected().type.compareTo("PEAK") != 0) {
                                createTempMarkerSearch(searchPopup.getMapPOISelected());
                            } else {
                                moveToLocation(15, searchPopup.getMapPOISelected().getGeoPoint(), true);
                                final Marker marker = mapFragmentDataCache.getMarkerOnPosition(searchPopup.getMapPOISelected().getGeoPoint());
                                if(marker != null) {
                                    map.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            onMarkerClickListener.onMarkerClick(marker, map);
                                        }
                                    }, 250);

                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Registered with MainActivity only while my-sight mode is on. Each orientation change turns
     * the map on the UI thread, clears the text list, animates to the user, keeps peaks within 25
     * degrees of the heading, sorts them, keeps at most ten and hands them to mapPeakOverlay and
     * the text list. items and userLocation are fields so the UI-thread Runnable below can read
     * them.
     */
    private OnPhoneOrientationChanged onPhoneOrientationChanged = new OnPhoneOrientationChanged() {

        ArrayList<Place> items;
        GeoPoint userLocation;

        @Override
        public void onPhoneOrientationChanged(float horizontal, float vertical, float roll) {
            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(map != null && compassOverlay != null)
                        map.setMapOrientation(-compassOverlay.getOrientation());
                    if(ll_mySight != null) ll_mySight.removeAllViews();
                }
            });
            userLocation = getLocationFromLocationOverlay();
            mapController.animateTo(userLocation);
            items = new ArrayList<Place>();
            if(mapOsmFilterSmall != null && mapOsmFilterSmall.getFilteredPeaks() != null){
                for (Place p : mapOsmFilterSmall.getFilteredPeaks()) {
                    // Keeps peaks whose bearing is within 25 degrees of the heading, the difference
                    // wrapped into -180..180 across north. With a heading of 10 that is bearings 345
                    // to 35. tempDistance is set in metres for sorting.
                    if(Math.abs(Tools.bearingOffset(userLocation.bearingTo(p.getGeoPoint()), compassOverlay.getOrientation())) <= 25){
                        // Whole metres, truncated: 1234.9 m is stored as 1234.
                        p.tempDistance = (int)userLocation.distanceToAsDouble(p.getGeoPoint());
                        items.add(p);
                    }
                }
            }

            Tools.sortPlacesByDistance(items, false);

            // At most ten entries after sorting: with 14 matches only indices 0 to 9 stay. Copying
            // into a new ArrayList gives a standalone list rather than a view over the old one.
            if(items.size() > 10){
                items = new ArrayList<Place>(items.subList(0, 10));
            }

            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapPeakOverlay.setData(items, compassOverlay.getOrientation(), userLocation);
                    mapPeakOverlay.invalidate();

                    for(Place p : items) {
                        if (userLocation != null && p.getGeoPoint() != null) {
                            TextView tv = new TextView(getContext());
                            tv.setTextColor(getResources().getColor(R.color.white));
                            // One white row per peak: its title followed by the formatted distance
                            // from the user.
                            tv.setText(p.title + " " + OrientationLocationTools.formatDistance((float) userLocation.distanceToAsDouble(p.getGeoPoint())));
                            ll_mySight.addView(tv);
                        }
                    }
                    setAutomaticZoom(userLocation, true);
                }
            });
        }
    };

    /**
     * Both overloads need a current fix and a target closer than 50000 m; 49.9 km is requested,
     * exactly 50 km shows the too-far toast, and a null target or missing fix shows the location
     * error. Routes are requested with refresh false, so the info view opens in its non-refresh
     * form.
     */
    OnDirectionCIWClickListener onDirectionClickListener = new OnDirectionCIWClickListener() {
        @Override
        public void onNavigate(Place place) {
            if(place != null && myLocationNewOverlay.getMyLocation() != null) {
                if(myLocationNewOverlay.getMyLocation().distanceToAsDouble(place.getGeoPoint()) < 50000){
                    getDirections(place, myLocationNewOverlay.getMyLocation(), false);
                } else {
                    Toast.makeText(getContext(), R.string.direction_too_far, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.location_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNavigate(MapPOI poi) {
            if(poi != null && myLocationNewOverlay.getMyLocation() != null) {
                if (myLocationNewOverlay.getMyLocation().distanceToAsDouble(poi.getGeoPoint()) < 50000) {
                    getDirections(poi, myLocationNewOverlay.getMyLocation(), false);
                } else {
                    Toast.makeText(getContext(), R.string.direction_too_far, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.location_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("MapFragmentOSM", "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated root is cast to RelativeLayout in showInitialInfo, so that method depends on
     * this layout's root type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v("MapFragmentOSM", "onCreateView");
        return inflater.inflate(R.layout.fragment_map_osm, container, false);
    }

    /**
     * Binds the views, sets osmdroid's user agent and loads its configuration from the default
     * shared preferences, then attaches the shared cache: icons are loaded and the stored map data
     * restored before the tile provider is applied and the overlays are built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.v("MapFragmentOSM", "onViewCreated");

        myLocation = view.findViewById(R.id.myLocation);
        mySight = view.findViewById(R.id.mySight);
        mySightPeakOverlay = view.findViewById(R.id.mySightPeakOverlay);
        iVmySight = view.findViewById(R.id.iVmySight);
        ll_mySight = view.findViewById(R.id.ll_mySight);
        myCameraView = view.findViewById(R.id.myCameraView);
        mapPeakOverlay = view.findViewById(R.id.mapPeakOverlay);
        changeTileSource = view.findViewById(R.id.changeTileSource);
        dataManager = view.findViewById(R.id.dataManager);
        mapOsmFilterSmall = view.findViewById(R.id.map_osm_filter_small);
        directionInfoView = view.findViewById(R.id.directionInfoView);
        verticalSeekBar = view.findViewById(R.id.verticalSeekBar);
        noInternetConnection = view.findViewById(R.id.noInternetConnection);
        weatherWarningImage = view.findViewById(R.id.weatherWarning);

        // Only logs a null view; the listener set on it in initMapOverlayes still needs the view
        // to exist.
        if(weatherWarningImage == null) Log.v("setWeatherWarningVisibility", "weatherWarning is null !");

        Configuration.getInstance().setUserAgentValue("cz.jaldenix.lovcivrcholu");
        Configuration.getInstance().load(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));

        map = view.findViewById(R.id.map);

        map.setDestroyMode(false);
        map.setTilesScaledToDpi(CommonSettings.isTileZoomModeOn());
        map.setMultiTouchControls(true);

        changeTileSource.setOnClickListener(changeTileSourceCL);
        dataManager.setOnClickListener(dataManagerCL);

        // The cache object comes from the database helper, not from this fragment, so markers and
        // clusterers kept in it persist beyond this view.
        mapFragmentDataCache = LovciVrcholu.getDatabaseHelper().getDataCache().mapFragmentDataCache;
        mapFragmentDataCache.loadIcons(getActivity());
        mapFragmentDataCache.restoreMapData((MainActivity) getActivity());
        mapFragmentDataCache.setTileProvider(getActivity(), map);
        map.getTileProvider().getTileCache().getProtectedTileComputers().clear();

        initMapOverlayes();
    }

    private void initMapOverlayes() {

        cacheManager = new CacheManager(map);

        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        myLocationNewOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), map);
        myLocationNewOverlay.enableMyLocation();
        myLocationNewOverlay.setDrawAccuracyEnabled(true);
        // The location overlay, its listener and the map listener are set up before the controller
        // is taken, which every later move uses.
        myLocationNewOverlay.setEnableAutoStop(true);
        map.addMapListener(mapListener);

        mapController = map.getController();

        rotationGestureOverlay = new MyRotationGestureOverlay(map);
        rotationGestureOverlay.setEnabled(true);
        // In my-sight mode a rotation gesture is immediately undone by re-centring on
        // lastPosition.
        rotationGestureOverlay.setOnRotateListener(new OnRotateListener() {
            @Override
            public void onRotate() {
                if(mapFragmentDataCache.motionLock) mapController.setCenter(mapFragmentDataCache.lastPosition);
            }
        });
        scaleBarOverlay = new ScaleBarOverlay(map);
        scaleBarOverlay.setAlignBottom(true);
        scaleBarOverlay.setEnableAdjustLength(true);
        // Offsets of 4 dp horizontally and 60 dp vertically, converted to pixels for this screen.
        scaleBarOverlay.setScaleBarOffset(Tools.convertDpToPx(getContext(), 4), Tools.convertDpToPx(getContext(), 60));

        map.getOverlays().add(scaleBarOverlay);
        map.getOverlays().add(rotationGestureOverlay);

        mapEventsOverlay = new MapEventsOverlay(mapEventsReceiver);
        map.getOverlays().add(0, mapEventsOverlay);

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeoPoint lastKnownPosition = ((MainActivity)getActivity()).getLastKnownPosition();
                if(lastKnownPosition != null){
                    moveToLocation(ZOOM_LEVEL_PEAKS, lastKnownPosition, true);
                } else {
                    Toast.makeText(getContext(), R.string.no_position_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mySight.setOnClickListener(mySightListener);

        mySightPeakOverlay.setOnClickListener(mySightPeakOverlayListener);

        // The camera button appears only when the "experimental_functions" setting is on; onResume
        // checks it again.
        myCameraView.setVisibility(
                CommonSettings.getCommonSettingsBoolean("experimental_functions") ? View.VISIBLE : View.GONE
        );
        myCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).showFragment(MainActivity.CameraFragment_ID, null);
            }
        });

        // While the motion lock is on, every touch re-centres on lastPosition and returns true so
        // the MapView never sees it; otherwise false lets the map handle the touch normally.
        map.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mapFragmentDataCache.motionLock) {
                    mapController.setCenter(mapFragmentDataCache.lastPosition);
                    return true;
                }
                return false;
            }
        });
        compassOverlay = new CompassOverlay(getContext(), new InternalCompassOrientationProvider(getContext()), map);
        compassOverlay.enableCompass();
        map.getOverlays().add(compassOverlay);
        map.getOverlays().add(myLocationNewOverlay);

        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Ten seek bar steps per zoom level: progress 135 sets zoom 13.5.
                mapController.setZoom((double)i / 10.0d);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Attribution text at 10 units, drawn at the top right of the map.
        CopyrightOverlay copyrightOverlay = new CopyrightOverlay(getActivity());
        copyrightOverlay.setTextSize(10);
        copyrightOverlay.setAlignBottom(false);
        copyrightOverlay.setAlignRight(true);
        map.getOverlays().add(copyrightOverlay);

        weatherWarningImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeatherWarningPopup();
            }
        });
    }

    /**
     * Order matters: the cache is restored before the camera timer reads it, the sensors paused in
     * onPause are re-enabled, user is read before the load that uses it, and the filter listener
     * is attached before runLoadTask. The guide is shown one second later, and the fragment and
     * activity are then handed to the timed tasks.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v("MapFragmentOSM", "onResume");
        mapFragmentDataCache.restoreMapData((MainActivity) getActivity());

        if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.showView(map);
            }
        });

        waitForLocation();

        if(compassOverlay != null) compassOverlay.enableCompass();
        if(myLocationNewOverlay != null) myLocationNewOverlay.enableMyLocation();

        // loadMapTask, createMarker and updateMarker all pass this user to the visited-state
        // lookups.
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();

        createFilter();

        runLoadTask();

        myCameraView.setVisibility(
                CommonSettings.getCommonSettingsBoolean("experimental_functions") ? View.VISIBLE : View.GONE
        );

        map.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Delayed by one second; showInitialInfo still checks isVisible before opening
                // anything.
                showInitialInfo();
            }
        }, 1000);

        LovciVrcholu.instance.getDataUpdater().getTimedTasks().setMapFragmentOSM(this);

        LovciVrcholu.instance.getDataUpdater().getTimedTasks().setActivity((MainActivity) getActivity());

    }

    /**
     * Map data is stored before the compass and location sensors are turned off.
     */
    @Override
    public void onPause() {
        storeMapData();
        if(compassOverlay != null) compassOverlay.disableCompass();
        if(myLocationNewOverlay != null) myLocationNewOverlay.disableMyLocation();
        super.onPause();
        Log.v("MapFragmentOSM", "onPause");
    }

    /**
     * Public so other code can store the cache on demand.
     */
    public void storeMapData(){
        mapFragmentDataCache.storeMapData();
    }

    /**
     * Asks once whether to show the guide; "guideShown" is saved on dismissal whatever the answer.
     * On yes, a full-size image with a white background is added over the fragment's root and
     * removed when tapped. The image is picked by language code cs, en, sk or de; for any other
     * code resource stays 0, so only the white background shows until tapped.
     */
    private void showInitialInfo() {

        if(!CommonSettings.getCommonSettingsBoolean("guideShown") && guidePopup == null && isVisible()){
            guidePopup = new YesNoPopup(getContext());
            guidePopup.setData(R.string.guide_title, R.string.guide_subtitle);
            guidePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CommonSettings.updateCommonSettings("guideShown", true);
                    if(guidePopup.result){
                        final ImageView image = new ImageView(getContext());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        image.setLayoutParams(layoutParams);
                        image.setAdjustViewBounds(true);
                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        image.setBackgroundColor(Color.WHITE);
                        int resource = 0;
                        if(Tools.getUserLanguageCodeCode().compareToIgnoreCase("cs") == 0){
                            resource = R.drawable.initial_guide_cs;
                        } else if(Tools.getUserLanguageCodeCode().compareToIgnoreCase("en") == 0){
                            resource = R.drawable.initial_guide_en;
                        } else if(Tools.getUserLanguageCodeCode().compareToIgnoreCase("sk") == 0){
                            resource = R.drawable.initial_guide_sk;
                        } else if(Tools.getUserLanguageCodeCode().compareToIgnoreCase("de") == 0){
                            resource = R.drawable.initial_guide_de;
                        }
                        image.setImageResource(resource);
                        ((RelativeLayout)getView()).addView(image);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((RelativeLayout)getView()).removeView(image);
                            }
                        });
                    }
                    guidePopup = null;
                }
            });
            guidePopup.show();
        }
    }

    /**
     * Opens the weather popup only when none is open and the fragment is visible; dismissal clears
     * the field.
     */
    private void showWeatherWarningPopup() {
        if(weatherWarningsPopup == null && isVisible()) {
            weatherWarningsPopup = new WeatherWarningsPopup((MainActivity) getActivity());
            weatherWarningsPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    weatherWarningsPopup = null;
                }
            });
            weatherWarningsPopup.show();
        }
    }

    /**
     * Positions the camera once, shortly after resume: the Timer fires first after 150 ms and
     * repeats every 1000 ms, but each run that finds an activity cancels the task after one pass,
     * so repeats happen only while getActivity() is null. Without a stored view it goes to the
     * last known position at peak zoom, else to the selected country, else nowhere; with a stored
     * view it restores it without animation.
     */
    private void waitForLocation() {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mapFragmentDataCache.lastPosition == null){
                            final GeoPoint loc = ((MainActivity) getActivity()).getLastKnownPosition();
                            if(loc == null){
                                if(mapOsmFilterSmall != null){
                                    Country country = mapOsmFilterSmall.getSelectedCountry();
                                    if(country != null){
                                        moveToLocation(ZOOM_LEVEL_COUNTRY, country.getGeoPoint(), true);
                                    }
                                }
                            } else {
                                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveToLocation(ZOOM_LEVEL_PEAKS, loc, true);
                                    }
                                });
                            }
                        } else {
                            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    moveToLocation(mapFragmentDataCache.lastZoom, mapFragmentDataCache.lastPosition, false);
                                }
                            });
                        }
                        cancel();
                    }
                });
            }
        }, 150, 1000);
    }

    /**
     * Ignores a null point or one with a NaN coordinate. Animated moves take 500 ms and set zoom
     * and centre together; otherwise zoom is set first and then the centre.
     */
    private void moveToLocation(double zoom, GeoPoint geoPoint, boolean animate){
        if(geoPoint == null) return;
        if(Double.isNaN(geoPoint.getLatitude()) || Double.isNaN(geoPoint.getLongitude())) return;

        Log.v("moveToLocation", geoPoint.getLatitude() + ";" + geoPoint.getLongitude());
        if(animate){
            mapController.animateTo(geoPoint, zoom, 500L);
        } else {
            mapController.setZoom(zoom);
            mapController.setCenter(geoPoint);
        }
    }

    /**
     * Starts a load only when none is running; a call during a running load is dropped, not
     * queued. The parent activity is set just before each execute.
     */
    private void runLoadTask() {
        if(!loadMapTask.running){
            Log.v("MapFragmentOSM", "runLoadTask");
            loadMapTask.setParentActivity(getActivity());
            loadMapTask.execute();
        }
    }

    /**
     * When filtering ends with no peaks (null or empty), a warning popup lets the user either
     * reset the filter or keep it, in which case the map is refreshed anyway; any non-empty result
     * refreshes at once.
     */
    private void createFilter() {
        mapOsmFilterSmall.setActivity(getActivity());
        mapOsmFilterSmall.setMapFilterBarListener(new MapFilterBarListener() {
            @Override
            public void filteringComplete() {
                if(mapOsmFilterSmall.getFilteredPeaks() == null || mapOsmFilterSmall.getFilteredPeaks().size() == 0){

                    final NoPeakWarningPopup noPeakWarningPopup = new NoPeakWarningPopup(getActivity());
                    noPeakWarningPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(noPeakWarningPopup.resetFilters){
                                mapOsmFilterSmall.resetFilter();
                            } else {
                                refreshMap();
                            }
                        }
                    });
                    noPeakWarningPopup.show();
                } else {
                    refreshMap();
                }
            }
        });

        mapOsmFilterSmall.setSearchListener(searchListener);
    }

    /**
     * Marks the map as not loaded and starts a load, unless one is already running.
     */
    public void refreshMap() {
        Log.v("MapFragmentOSM", "refreshMap");
        loaded = false;
        runLoadTask();
    }

    /**
     * Swaps the icon of an existing peak marker to match its visited state; does nothing for a
     * place without a marker.
     */
    public void updateMarker(Place p) {
        if(mapFragmentDataCache.markers != null && mapFragmentDataCache.markers.get(p.id) != null){
            if(LovciVrcholu.getDatabaseHelper().isVrcholekNavstivenCache(user, p.id)){
                mapFragmentDataCache.markers.get(p.id).setIcon(mapFragmentDataCache.poiIconNavstivena);
            } else {
                mapFragmentDataCache.markers.get(p.id).setIcon(mapFragmentDataCache.poiIconNeNavstivena);
            }
        }
    }

    /**
     * Makes a marker only while the fragment is visible and only for a place id without one, so
     * existing markers keep their state and are reused. The id is the decimal form of p.id, parsed
     * back in onMarkerClickListener; the anchor puts the icon's bottom centre on the coordinate.
     * The marker is not added to the map here; the load task puts it into its range's clusterer.
     */
    private void createMarker(Place p) {
        if(!isVisible()) return;
        if(mapFragmentDataCache.markers != null &&  mapFragmentDataCache.markers.get(p.id) != null) return;
        Marker marker = new Marker(map);
        marker.setTitle(p.title);
        marker.setSnippet(p.subtitle);
        marker.setPosition(p.getGeoPoint());
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setRelatedObject(p);
        if(LovciVrcholu.getDatabaseHelper().isVrcholekNavstivenCache(user, p.id)){
            marker.setIcon(mapFragmentDataCache.poiIconNavstivena);
        } else {
            marker.setIcon(mapFragmentDataCache.poiIconNeNavstivena);
        }
        marker.setId(p.id + "");
        marker.setOnMarkerClickListener(onMarkerClickListener);
        mapFragmentDataCache.markers.put(p.id, marker);
    }

    /**
     * Uses the text list's visibility as the my-sight state.
     */
    public boolean isMySightMap() {
        return ll_mySight.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs mySightListener, which toggles the mode; it leaves my-sight only when the mode is
     * currently on.
     */
    public void closeMySightMap() {
        mySight.callOnClick();
    }

    public boolean isMapMountainsFilterPopupVisible() {
        return mapOsmFilterSmall.getMapMountainsFilterPopup() != null && mapOsmFilterSmall.getMapMountainsFilterPopup().isShowing();
    }

    public void dismissMapMountainsFilterPopupVisible() {
        if(mapOsmFilterSmall.getMapMountainsFilterPopup() != null && mapOsmFilterSmall.getMapMountainsFilterPopup().isShowing()) mapOsmFilterSmall.getMapMountainsFilterPopup().dismiss();
    }

    /**
     * In offline mode only a toast is shown. Otherwise the previous temporary marker is removed,
     * the map moves to the point, and nothing more happens if any filtered place lies within 150 m
     * (a peak 120 m away stops it). Else a marker with id "-1" is added and a popup offers a new
     * peak, which opens NewPlacePopup and refilters if saved, or navigation to the point; any
     * other choice removes the marker.
     */
    private void createTempMarker(final GeoPoint geoPoint) {
        if(CommonSettings.isOfflineModeOn()) {
            NotConnectedToast.showNotConnected(getActivity());
            return;
        }
        hideTempMarker();
        Log.v("createTempMarker", "geoPoint:" + geoPoint.toDoubleString());
        moveToLocation(ZOOM_LEVEL_PEAKS, geoPoint, true);
        boolean shouldReturn = false;

        // No new peak marker close to an existing place
        if(mapFragmentDataCache.places != null && geoPoint != null){
            for(Place p : mapFragmentDataCache.places){
                if(p.getGeoPoint() != null) {
                    double distance = p.getGeoPoint().distanceToAsDouble(geoPoint);
                    if (distance < 150) {
                        shouldReturn = true;
                        break;
                    }
                }
            }
        }
        if(shouldReturn) return;

        tempMarker = new Marker(map);
        tempMarker.setTitle(getString(R.string.new_peak));
        tempMarker.setSnippet("");
        tempMarker.setPosition(geoPoint);
        tempMarker.setId("-1");

        map.getOverlays().add(tempMarker);

        final MapLongClickPopup mapLongClickPopup = new MapLongClickPopup(getActivity());
        mapLongClickPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(mapLongClickPopup.newPeakSelected){
                    final NewPlacePopup npp = new NewPlacePopup(getActivity(), mapOsmFilterSmall.getSelectedCountry(), geoPoint);
                    npp.setCanceledOnTouchOutside(true);
                    npp.setCancelable(true);
                    npp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mapFragmentDataCache.markers.remove(-1L);
                            hideTempMarker();
                            if(npp.isSaved()){
                                mapOsmFilterSmall.performFiltering();
                            }
                        }
                    });
                    npp.show();
                } else if(mapLongClickPopup.navigationSelected) {
                    // The point becomes a MapPOI titled with its coordinates to three decimals,
                    // commas replaced by dots so a locale's decimal comma reads as a dot:
                    // 50.08123, 14.42071 gives "50.081N, 14.421E". The constructor receives
                    // longitude before latitude.
                    onDirectionClickListener.onNavigate(
                            new MapPOI(String.format("%,.3f", geoPoint.getLatitude()).replace(",", ".") + "N, " + String.format("%,.3f", geoPoint.getLongitude()).replace(",", ".") + "E", geoPoint.getLongitude(), geoPoint.getLatitude())
                    );
                } else {
                    hideTempMarker();
                }

            }
        });
        mapLongClickPopup.show();
        // Registered under key -1 so the map of markers holds it while the popup is open;
        // NewPlacePopup's dismissal removes that entry again.
        mapFragmentDataCache.markers.put(-1L, tempMarker);
    }

    /**
     * Removes the long-press marker from both the overlay list and the map and clears the field; a
     * no-op when there is none.
     */
    private void hideTempMarker() {
        if(tempMarker != null){
            map.getOverlays().remove(tempMarker);
            tempMarker.remove(map);
            tempMarker = null;
        }
    }

    /**
     * Keeps one search marker at a time, replacing any earlier one. Its id is "-2" and its related
     * object is the MapPOI, so the shared click handler takes the MapPOI branch; that handler is
     * triggered 250 ms later to open the info window.
     */
    private void createTempMarkerSearch(final MapPOI mapPOI) {
        moveToLocation(ZOOM_LEVEL_PEAKS, mapPOI.getGeoPoint(), true);
        if(tempMarkerMapPOI != null){
            tempMarkerMapPOI.remove(map);
            map.getOverlays().remove(tempMarkerMapPOI);
            tempMarkerMapPOI = null;
        }
        tempMarkerMapPOI = new Marker(map);
        tempMarkerMapPOI.setTitle(mapPOI.title);
        tempMarkerMapPOI.setSnippet("");
        tempMarkerMapPOI.setPosition(mapPOI.getGeoPoint());
        tempMarkerMapPOI.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        tempMarkerMapPOI.setId("-2");
        tempMarkerMapPOI.setOnMarkerClickListener(onMarkerClickListener);
        tempMarkerMapPOI.setIcon(mapFragmentDataCache.searchedPoiIcon);
        tempMarkerMapPOI.setRelatedObject(mapPOI);
        map.getOverlays().add(tempMarkerMapPOI);

        map.postDelayed(new Runnable() {
            @Override
            public void run() {
                onMarkerClickListener.onMarkerClick(tempMarkerMapPOI, map);
            }
        }, 250);
    }

    /**
     * Zoom comes from the "distanceFilterValue" setting as 10 + (100 − d) / 100 × 3: d = 100 gives
     * 10, d = 50 gives 11.5, d = 0 gives 13, and values above 100 fall below 10. A missing setting
     * acts as Integer.MAX_VALUE and gives plain zoom 10; a non-numeric value makes parseInt throw.
     * With createWithRotationMap true only the zoom is set, because the orientation callback
     * already centres the map.
     */
    private void setAutomaticZoom(GeoPoint location, boolean createWithRotationMap){

        if(location == null) return;

        CommonSettings distanceFilterValue = LovciVrcholu.getDatabaseHelper().getCommonSettings("distanceFilterValue");
        int distanceFilter = Integer.MAX_VALUE;
        if(distanceFilterValue != null){
            distanceFilter = Integer.parseInt(distanceFilterValue.VALUE);
        }

        if(distanceFilter == Integer.MAX_VALUE){
            if(!createWithRotationMap){
                moveToLocation(10.0, location, true);
            } else {
                mapController.setZoom(10.0);
            }
        } else {
            double zoom = 10.0 + ((100.0 - (double) distanceFilter) / 100.0) * 3.0;

            if(!createWithRotationMap){
                moveToLocation(zoom, location, false);
            } else {
                mapController.setZoom(zoom);
            }

            Log.v("zoom", zoom + "");
        }
    }

    /**
     * Uses the route type chosen in the info view, or "foot-hiking" when that view is absent.
     */
    private void getDirections(final BaseObject item, final GeoPoint location, final boolean refresh){
        getDirections(item, location, refresh, directionInfoView != null ? directionInfoView.getSelectedType() : "foot-hiking");
    }

    /**
     * Requests a route from location to the item's point. A null result shows nothing; otherwise
     * the item is attached as the route's target and the route is drawn on the UI thread, but only
     * if the fragment still has an activity.
     */
    private void getDirections(final BaseObject item, final GeoPoint location, final boolean refresh, String directionType){
        RoutesUpdater.getDirections(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable task, int requestID, int resultCode, String message, String details, Object data) {
                if(data != null){
                    Direction d = (Direction) data;

                    d.place = item;
                    Log.v("Direction", message);
                    FragmentActivity activity = getActivity();
                    if(activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDirection(d, location, refresh);
                        }
                    });
                }
            }

            @Override
            public void taskMessage(Runnable task, String message) {

            }
        }, location, item.getGeoPoint(), true, directionType);
    }

    /**
     * Clears an earlier route and the temporary marker when a route is drawn, then stores the new
     * one. A route with points becomes a blue 2 dp polyline at overlay index 2, ahead of the
     * marker clusterers, so markers draw over it. A null route or one without points leaves the
     * line out, but the info view still opens.
     */
    private void showDirection(Direction direction, GeoPoint location, boolean refresh){

        if(directionOverlay != null){
            removeDirectionsFromMap();
            hideTempMarker();
        }

        this.direction = direction;

        if(direction != null && direction.getRouteGeopoints() != null){
            directionOverlay = new Polyline();
            directionOverlay.getOutlinePaint().setColor(Color.BLUE);
            directionOverlay.getOutlinePaint().setStrokeWidth(Tools.convertDpToPx(getContext(), 2));
            directionOverlay.setPoints(direction.getRouteGeopoints());
            map.getOverlays().add(2, directionOverlay);
        }

        map.invalidate();
        showDirectionInfo(refresh, location);
    }

    /**
     * Wires the info view each time it opens. Refresh and type changes request the same target
     * again from the original location with refresh true; dismissal removes the route.
     */
    private void showDirectionInfo(boolean animated, final GeoPoint location) {
        directionInfoView.setOnRefreshListener(new BasicListener() {
            @Override
            public void onEvent() {
                if(direction != null){
                    getDirections(direction.place, location, true, directionInfoView.getSelectedType());
                }
            }
        });

        directionInfoView.setOnDirectionPointSelectedListener(new OnDirectionPointSelectedListener() {
            @Override
            public void onDirectionPoint(GeoPoint geoPoint) {

                if(directionSelectedPoint != null){
                    map.getOverlays().remove(directionSelectedPoint);
                    directionSelectedPoint = null;
                }

                if(directionSelectedPoint == null){
                    directionSelectedPoint = new Polygon(map);

                    // Small circle of 15 m radius around the selected point
                    ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                    // 36 points at 15 m from the picked point, every 10 degrees of bearing from 0
                    // to 350, approximate a small circle.
                    for(float f = 0; f < 36; f++){
                        GeoPoint gPoint = geoPoint.destinationPoint(15, f * 10);
                        geoPoints.add(gPoint);
                    }

                    directionSelectedPoint.setPoints(geoPoints);
                    directionSelectedPoint.getFillPaint().setColor(Color.RED);
                    directionSelectedPoint.getOutlinePaint().setColor(Color.RED);
                    // Inserted at index 2 like the route, so the marker clusterers draw over it.
                    map.getOverlays().add(2, directionSelectedPoint);

                }
            }
        });

        directionInfoView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                removeDirectionsFromMap();
            }
        });
        directionInfoView.setOnDirectionTypeListener(new DirectionTypeListener() {
            @Override
            public void onEvent(String directionType) {
                getDirections(direction.place, location, true, directionType);
            }
        });

        directionInfoView.showDirectionInfo(getActivity(), animated, location, direction);
    }

    /**
     * Removes the route line, the picked-point circle and the temporary marker. With direction set
     * to null the refresh listener does nothing until a new route arrives.
     */
    private void removeDirectionsFromMap() {
        map.getOverlays().remove(directionOverlay);
        directionOverlay = null;
        map.invalidate();
        direction = null;
        if(directionSelectedPoint != null) map.getOverlays().remove(directionSelectedPoint);
        directionSelectedPoint = null;
        hideTempMarker();
    }

    /**
     * Null when the overlay is not built yet or has no fix.
     */
    public GeoPoint getLocationFromLocationOverlay() {
        return myLocationNewOverlay != null ? myLocationNewOverlay.getMyLocation() : null;
    }

    /**
     * Returns a new GeoPoint built from the current centre, or null before the map view exists.
     */
    public GeoPoint getMapLocation(){
        if(map != null){
            return new GeoPoint(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude());
        } else {
            return null;
        }
    }

    /**
     * Falls back to 7.0, the same value as ZOOM_LEVEL_COUNTRY, when no map view exists.
     */
    public double getMapZoom(){
        return map != null ? map.getZoomLevelDouble() : 7.0d;
    }

    /**
     * Null until the filter bar view is bound.
     */
    public List<Place> getFilteredPeaks(){
        return mapOsmFilterSmall != null ? mapOsmFilterSmall.getFilteredPeaks() : null;
    }

    /**
     * Shows the icon when Tools.isNetworkOK reports no usable network, hides it otherwise.
     */
    public void setNoInternetVisibility() {
        noInternetConnection.setVisibility(!Tools.isNetworkOK(getContext()) ? View.VISIBLE : View.GONE);
    }

    /**
     * The country id is read from the "tv_countries" setting; the icon is shown when that country
     * has a weather alert and hidden when the lookup returns null.
     */
    public void setWeatherWarningVisibility() {
        CommonSettings countrySettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");
        Country country = LovciVrcholu.getDatabaseHelper().getCountryById(countrySettings.getLongValue());
        WeatherAlert weatherAlert = LovciVrcholu.getDatabaseHelper().getWeatherAlerts(getActivity(), country);
        if(weatherWarningImage != null) weatherWarningImage.setVisibility(weatherAlert != null ? View.VISIBLE : View.GONE);
    }
}
