package cz.jaldenix.lovcivrcholu.activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSM;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.RouteStop;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRadiusMarkerClusterer;
import cz.jaldenix.lovcivrcholu.utils.mapTools.TileSources;

import java.io.File;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * <b>Fragment containing map used by main activities</b>
 */
public class MapFragmentBase extends Fragment {

    /**
     * level of zoom near country bounds
     */
    protected static final int ZOOM_LEVEL_COUNTRY = 7;
    /**
     * level of zoom near mountains
     */
    protected static final int ZOOM_LEVEL_MOUNTAINS = 10;
    /**
     * level of zoom near peak
     */
    protected static final int ZOOM_LEVEL_PEAKS = 15;

    /**
     * tile source used to create map tiles
     */
    protected MapFragmentOSM.TILE_SOURCE selectedTileSource;
    /**
     * preview of last used map position, zoom, etc. to recreate map after lat resume
     */
    protected GeoPoint lastPosition;
    /**
     * level of last used zoom
     */
    protected double lastZoom;

    /**
     * icon for visited places
     */
    protected Drawable poiIconVisited;
    /**
     * icon for unvisited places
     */
    protected Drawable poiIconUnVisited;
    /**
     * handles groups of place markers
     */
    protected MyRadiusMarkerClusterer markerClustererPlaces;
    /**
     * handles groups of route-stops
     */
    protected MyRadiusMarkerClusterer markerClusterer;
    /**
     * map itself
     */
    protected MapView map;
    /**
     * controller of map position and zoom
     */
    private IMapController mapController;

    /**
     * manages cache of map tiles
     */
    private CacheManager cacheManager;

    /**
     * draw circle or location marker on user location
     */
    private MyLocationNewOverlay myLocationNewOverlay;

    /**
     * provide source of map images displayed on map
     */
    protected MapTileProviderBase mapTileProviderBase;

    /**
     * draw compass rose using phone sensors
     */
    private CompassOverlay compassOverlay;
    /**
     * rotate map using touch gestures
     */
    private RotationGestureOverlay rotationGestureOverlay;
    /**
     * listener used to hide info window on click outside, etc
     */
    private MapEventsOverlay mapEventsOverlay;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MapFragmentBase() {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //create color styled markers
        if (LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.DARK) {
            // The dark theme uses different marker drawables. Both icons are scaled to the same
            // marker size in pixels.
            poiIconVisited = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_navstivena2),
                    Tools.getMarkerSizePX(getActivity()));
            poiIconUnVisited = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_nenavstivena),
                    Tools.getMarkerSizePX(getActivity()));
        } else {
            poiIconVisited = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_navstivena_light),
                    Tools.getMarkerSizePX(getActivity()));
            poiIconUnVisited = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_nenavstivena_light),
                    Tools.getMarkerSizePX(getActivity()));
        }

        // map and selectedTileSource must already be set here. This class never assigns map, and a
        // null selectedTileSource makes the switch in initOnlineSource throw NullPointerException.
        initTileSource();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Location, compass, rotation and tap overlays and a map listener are created once per
        // map and re-enabled on later resumes, then fillView replaces both clusterers.
        initMap();
        fillView();
    }

    @Override
    public void onPause() {
        if (myLocationNewOverlay != null) {
            myLocationNewOverlay.disableMyLocation();
        }
        if (compassOverlay != null) {
            compassOverlay.disableCompass();
        }
        super.onPause();
    }

    /**
     * fill map view
     */
    protected void fillView() {
        //clear existing clusters
        map.getOverlays().remove(markerClusterer);
        // On the first call the clusterer is still null; removing null from the overlay list just
        // returns false. The new clusterers created below are not added to the overlays here.
        map.invalidate();

        //create cluster for route markers
        markerClusterer = new MyRadiusMarkerClusterer(getContext());
        Bitmap clusterIcon = Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster);
        markerClusterer.setIcon(clusterIcon);


        //clear existing clusters
        map.getOverlays().remove(markerClustererPlaces);
        map.invalidate();

        //create cluster for place markers
        markerClustererPlaces = new MyRadiusMarkerClusterer(getContext());
        Bitmap clusterIconPlaces = Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster);
        markerClustererPlaces.setIcon(clusterIconPlaces);
    }

    /**
     * load map source type stored in database
     */
    protected void readMapTileSource() {
        // Default source when no "map_source" setting is stored.
        selectedTileSource = MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE;

        CommonSettings setting = LovciVrcholu.getDatabaseHelper().getCommonSettings("map_source");
        if (setting != null) {
            // valueOf throws IllegalArgumentException if the stored text is not exactly an enum
            // constant name.
            selectedTileSource = MapFragmentOSM.TILE_SOURCE.valueOf(setting.VALUE);
        }
    }

    /**
     * init map tile source
     * appropriate offline map or online map source
     */
    private void initTileSource() {
        //save tile source
        mapTileProviderBase = map.getTileProvider();

        // OFFLINE can still end up online: initOfflineSource falls back when no map files exist.
        if (selectedTileSource == MapFragmentOSM.TILE_SOURCE.OFFLINE) {
            //offline tile source
            initOfflineSource();
        } else {
            //online tile source
            initOnlineSource(selectedTileSource);
        }


    }

    /**
     * init online tile source based on given tile source
     *
     * @param stileSource tile source to be used
     */
    protected void initOnlineSource(MapFragmentOSM.TILE_SOURCE stileSource) {
        // Stores the source actually used, so the offline fallback leaves selectedTileSource as
        // BULB_HIKEBIKE.
        this.selectedTileSource = stileSource;
        OnlineTileSourceBase onlineTileSourceBase;
        onlineTileSourceBase = TileSources.getBulbTileSource();
        switch (stileSource) {
            case NORMAL:
                onlineTileSourceBase = TileSources.getNormalTileSource();
                break;
            case BULB_HIKEBIKE:
                onlineTileSourceBase = TileSources.getBulbTileSource();
                break;
            // OFFLINE and any other value use the hike/bike source.
            default:
                onlineTileSourceBase = TileSources.getBulbTileSource();
                break;
        }

        // Every online initialisation empties the tile cache, so tiles are downloaded again.
        SqlTileWriter sqlTileWriter = new SqlTileWriter();

        //remove cached data
        sqlTileWriter.purgeCache();

        //set base tile source
        map.setUseDataConnection(true);
        // The application context keeps the provider from holding a reference to the activity.
        MapTileProviderBasic mapTileProviderBasic = new MapTileProviderBasic(getContext().getApplicationContext(), onlineTileSourceBase);
        // Redraws the map as each requested tile arrives.
        mapTileProviderBasic.setTileRequestCompleteHandler(new SimpleInvalidationHandler(map));
        map.setTileProvider(mapTileProviderBasic);
        map.postInvalidate();

        Log.v("MapFragmentOSM", "onlineTileSourceBase: " + onlineTileSourceBase.name());


    }

    /**
     * init offline tile source
     */
    protected void initOfflineSource() {
        File[] files = Tools.getOfflineMapFiles(getContext());

        // Null and an empty array are both treated as no offline maps.
        if (files == null || files.length == 0) {
            Log.v("MapFragmentOSM", "initOfflineSource any single offline map is not present");
            initOnlineSource(MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE);
            return;
        }

        Log.v("MapFragmentOSM", "fouded " + files.length + " offline maps");
        // Tiles come only from the offline files; no network requests are made.
        map.setUseDataConnection(false);

        //receiver registration is not needed for offline tiles
        OfflineTileProvider tileProvider = new OfflineTileProvider(new IRegisterReceiver() {
            @Override
            public void destroy() {
            }

            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                return null;
            }

            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
            }
        }, files);

        map.setTileProvider(tileProvider);
        map.setUseDataConnection(false);
    }


    /**
     * init map itself
     */
    private void initMap() {
        // Built-in zoom buttons stay hidden; zooming is done with multi-touch gestures.
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setMultiTouchControls(true);

        //overlays already on this map are only enabled again
        if (myLocationNewOverlay != null && map.getOverlays().contains(myLocationNewOverlay)) {
            myLocationNewOverlay.enableMyLocation();
            if (compassOverlay != null) {
                compassOverlay.enableCompass();
            }
            mapController = map.getController();
            return;
        }

        //add and enable my location
        myLocationNewOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), map);
        myLocationNewOverlay.enableMyLocation();

        map.getOverlays().add(myLocationNewOverlay);


        map.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // Position and zoom are recorded on every scroll and zoom so the last view can be
                // restored. Returning true marks the event as handled.
                lastPosition = new GeoPoint(map.getMapCenter());
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                lastZoom = event.getZoomLevel();
                return true;
            }
        });


        // Compass
        compassOverlay = new CompassOverlay(getContext(), new InternalCompassOrientationProvider(getContext()), map);
        compassOverlay.enableCompass();
        map.getOverlays().add(compassOverlay);

        mapController = map.getController();

        //rotate on gesture
        rotationGestureOverlay = new RotationGestureOverlay(getContext(), map);
        rotationGestureOverlay.setEnabled(true);
        map.setMultiTouchControls(true);
        map.getOverlays().add(rotationGestureOverlay);

        //click listener on empty map, used here to hide info window
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // A tap on empty map closes every open info window and consumes the tap.
                InfoWindow.closeAllInfoWindowsOn(map);
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // Long presses are not handled and are passed on.
                return false;
            }
        };
        mapEventsOverlay = new MapEventsOverlay(mapEventsReceiver);
        // At index 0 this is the lowest overlay, so overlays above it, such as markers, get taps
        // first and it only reacts to taps on empty map.
        map.getOverlays().add(0, mapEventsOverlay);


    }


    /**
     * set map callback
     *
     * @param mapEventsReceiver currently not used
     */
    protected void setMapEventsReceiver(MapEventsReceiver mapEventsReceiver) {
        //click listener on empty map, used here to hide info window
        MapEventsReceiver receiver = new MapEventsReceiver() {
            // The parameter is ignored; this builds the same close-info-windows receiver as
            // initMap.
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                InfoWindow.closeAllInfoWindowsOn(map);
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };

        this.mapEventsOverlay = new MapEventsOverlay(receiver);
        // Replaces the overlay at index 0 only if it is a MapEventsOverlay. get(0) throws
        // IndexOutOfBoundsException when the overlay list is empty.
        if (map.getOverlays().get(0) instanceof MapEventsOverlay) {
            map.getOverlays().remove(0);
        }
        map.getOverlays().add(0, mapEventsOverlay);

    }


    /**
     * move map into given position and zoom
     *
     * @param zoom     to be set
     * @param position to be map moved
     * @param smooth   animate move if true, otherwise instant
     */
    protected void moveToLocation(double zoom, GeoPoint position, boolean smooth) {
        // position must not be null.
        Log.v("moveToLocation", position.toDoubleString());
        if (smooth) {
            // Animates over 500 ms.
            mapController.animateTo(position, zoom, 500L);
        } else {
            // Zoom is set before the center, so the center is applied at the new zoom level.
            mapController.setZoom(zoom);
            mapController.setCenter(position);
        }
    }


    /**
     * create map marker
     *
     * @param routeStop route stop shown by the marker
     * @param smallIcon drawable used as marker base, numbered with the stop position
     */
    protected void createMarker(RouteStop routeStop, Drawable smallIcon) {

        String markerId = "" + routeStop.id;
        Marker marker = new Marker(map);
        marker.setTitle(routeStop.title);
        marker.setSnippet(routeStop.subtitle);
        marker.setPosition(routeStop.getGeoPoint());

        marker.setId(markerId);
        // The printed number is one-based: a stop at position 0 shows "1".
        marker.setIcon(Tools.printNumberToMarker(getContext(), smallIcon, "" + (routeStop.position + 1),
                Tools.getMarkerSizePX(getActivity())));

        // fillView must have created markerClusterer first, or this throws NullPointerException.
        markerClusterer.add(marker);
    }


    /**
     * create map marker and register onClickListener
     *
     * @param place    place shown by the marker
     * @param listener on marker detail click
     */
    protected void createMarker(Place place, Marker.OnMarkerClickListener listener) {
        String markerId = "" + place.id;
        Marker marker = new Marker(map);
        marker.setTitle(place.title);
        marker.setSnippet(place.subtitle);
        marker.setPosition(place.getGeoPoint());

        // Visited state is checked for the logged-in user, with two database helper calls per
        // marker.
        if (LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(), place)) {
            marker.setIcon(poiIconVisited);
        } else {
            marker.setIcon(poiIconUnVisited);
        }
        marker.setId(markerId);
        marker.setOnMarkerClickListener(listener);

        // Place markers go to their own clusterer, separate from route stops.
        markerClustererPlaces.add(marker);
    }

}
