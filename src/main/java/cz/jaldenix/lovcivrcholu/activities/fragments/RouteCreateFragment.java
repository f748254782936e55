/*
 * Walks the user through building a hiking route in three steps: a form for name, description, the
 * circular flag and an optional GPX file; an osmdroid map where stops are added by long press or a
 * button and reordered in a list; and a summary with distance, time, climb and descent that
 * uploads the route. The edited Route is shared by every step, and the markers list is kept in the
 * same order as route.nodes, so marker numbers match list positions. When no GPX file is chosen,
 * the path is downloaded leg by leg between stops. Otherwise it is read from the file, and
 * directionPoints feeds the blue polyline either way. onViewCreated must run first to bind views,
 * tile source and overlays. Call setRoute before the fragment resumes to edit a stored route.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Direction;
import cz.jaldenix.lovcivrcholu.model.dataclasses.GeoPosition;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Locality;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.Route;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.RouteStop;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.RoutesUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.dialogs.NewRoutePlacePopup;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRadiusMarkerClusterer;
import cz.jaldenix.lovcivrcholu.utils.mapTools.TileSources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class RouteCreateFragment extends Fragment{

    /**
     * A long press adds a stop through createMarker, and its false return leaves the press
     * unconsumed for the other overlays. A single tap is consumed and does nothing.
     */
    MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {
        @Override
        public boolean singleTapConfirmedHelper(GeoPoint p) {
            return true;
        }

        @Override
        public boolean longPressHelper(GeoPoint p) {
            createMarker(p);
            return false;
        }
    };
    /**
     * Read from the stored setting in readMapTileSource and replaced by initOnlineSource, which
     * also covers the case where offline maps are missing and the online source is used instead.
     */
    private MapFragmentOSM.TILE_SOURCE selectedTileSource;
    private MapTileProviderBase mapTileProviderBase;
    private MapView map = null;
    private IMapController mapController;
    private ProgressBar progressBar;
    /**
     * Zoom levels passed to moveToLocation: country for the fallback view, peaks when centring on
     * a new stop or on a GPX route.
     */
    public static final int ZOOM_LEVEL_COUNTRY = 7;
    public static final int ZOOM_LEVEL_MOUNTAINS = 10;
    public static final int ZOOM_LEVEL_PEAKS = 15;
    /**
     * Base marker image onto which each stop's number is printed. initTileSource sets it, so that
     * must run before any marker is built.
     */
    private Drawable poiIconNeNavstivena;
    private MyRadiusMarkerClusterer markersOverlay;
    /**
     * Map markers for the stops, in the same order as route.nodes once recreateMarkers has run.
     * Each marker's id and printed number are its index plus one.
     */
    private List<Marker> markers = new ArrayList<>();
    private List<Place> nearbyPlaces;
    private RotationGestureOverlay rotationGestureOverlay;
    /**
     * The route being edited. It is null only between a successful upload and the next onResume,
     * which then starts a new one.
     */
    private Route route;
    /**
     * Recreated each time initPoints shows the map panel. createMarker and the row buttons refresh
     * it after changing route.nodes.
     */
    Adapter adapter;
    /**
     * The polyline currently on the map. It is rebuilt from directionPoints by showDirection and
     * cleared by removeDirectionsFromMap.
     */
    private Polyline directionOverlay;
    /**
     * Path points drawn as the polyline. Downloaded legs are appended in stop order, or the GPX
     * points are added when a file is used.
     */
    private List<GeoPoint> directionPoints;
    /**
     * Request code passed to requestPermissions when the file picker button needs a permission
     * first.
     */
    private static final int PERMS_CODE = 2;
    /**
     * Makes onResume fetch a stored route's detail from the server only once after each setRoute.
     */
    private boolean routeDetailLoaded;
    /**
     * Marks the leg-download chain started by the latest reDownloadRoute. Results arriving for any
     * other listener are dropped in downloadDirection.
     */
    private TaskListener directionChainListener;

    TextView ll_route_info;
    TextView ll_add_points;
    TextView tv_points_info;
    LinearLayout routeInfoPanel;
    RelativeLayout routeMapPanel;
    ScrollView routePointsPanel;
    EditText et_name;
    EditText et_description;
    CheckBox cb_is_circle;
    Button b_info_next;
    Button b_select_gpx;
    TextView tv_gpx_file;
    TextView b_add_point;
    Button b_save;
    ListView list;
    TextView titleRoute;
    TextView dscRoute;
    TextView tv_distance;
    TextView tv_time;
    TextView pitch;
    TextView descent;
    LinearLayout ll_points;
    /**
     * When set, the path and totals come from this file instead of downloaded legs, and the
     * altitude warning stays hidden.
     */
    Uri selectedGPXUri;
    LinearLayout ll_altitude_error;
    Button b_reDownloadRoad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_route_create, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        // The tile source must be known before initTileSource below picks the online or offline
        // provider.
        readMapTileSource();
        Context ctx = getContext();
        // osmdroid's global configuration is loaded from the default shared preferences before the
        // map gets a tile provider.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        ll_route_info = view.findViewById(R.id.ll_route_info);
        ll_add_points = view.findViewById(R.id.ll_add_points);
        tv_points_info = view.findViewById(R.id.tv_points_info);
        routeInfoPanel = view.findViewById(R.id.routeInfoPanel);
        routeMapPanel = view.findViewById(R.id.routeMapPanel);
        routePointsPanel = view.findViewById(R.id.routePointsPanel);
        et_name = view.findViewById(R.id.et_name);
        et_description = view.findViewById(R.id.et_description);
        cb_is_circle = view.findViewById(R.id.cb_is_circle);
        b_info_next = view.findViewById(R.id.b_info_next);
        tv_gpx_file = view.findViewById(R.id.tv_gpx_file);
        b_select_gpx = view.findViewById(R.id.b_select_gpx);
        b_add_point = view.findViewById(R.id.b_add_point);
        map = view.findViewById(R.id.map);
        list = view.findViewById(R.id.list);
        titleRoute = view.findViewById(R.id.titleRoute);
        dscRoute = view.findViewById(R.id.dscRoute);
        tv_distance = view.findViewById(R.id.tv_distance);
        tv_time = view.findViewById(R.id.tv_time);
        pitch = view.findViewById(R.id.pitch);
        descent = view.findViewById(R.id.descent);
        ll_points = view.findViewById(R.id.ll_points);
        b_save = view.findViewById(R.id.b_save);
        ll_altitude_error = view.findViewById(R.id.ll_altitude_error);
        b_reDownloadRoad = view.findViewById(R.id.b_reDownloadRoad);

        ll_route_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initRouteInfo();
            }
        });

        // The map step opens only when both the name and the description are non-empty.
        ll_add_points.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRouteInfoFilled()){
                    initPoints();
                }else {
                    Toast.makeText(getContext(),R.string.new_route_info_error,Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The summary step needs a filled form and at least two stops, since a path needs at least
        // one leg.
        tv_points_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRouteInfoFilled() && isRoutePointsFilled()){
                    initPointsInfo();
                }else {
                    Toast.makeText(getContext(),R.string.new_route_points_error,Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Recomputes the path, then rebuilds the summary. The callback comes from the end of the
        // leg chain, so the totals are complete by then.
        b_reDownloadRoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reDownloadRoute(new TaskListener() {
                    @Override
                    public void threadComplete(Runnable runner, int what, int returnCode, String bulbUrl, String responseString, Object data) {
                        // The fragment may be detached by the time the download finishes, in which
                        // case no UI update runs.
                        if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initPointsInfo();
                            }
                        });

                    }

                    @Override
                    public void taskMessage(Runnable runner, String message) {

                    }
                });
            }
        });

        // initTileSource sets the marker image and the tile provider. initMap then adds the
        // overlays in the order that showDirection relies on.
        initTileSource();
        initMap();
    }


    /**
     * Each resume recentres the map, then prepares the route: new, fetched from the server, or
     * already in memory. It always ends on the form step.
     */
    @Override
    public void onResume() {
        super.onResume();
        progressBar.setVisibility(View.VISIBLE);
        // The host must be MainActivity, which supplies the last zoom and centre of its own map.
        double zoom = ((MainActivity) getActivity()).getZoomFromMap();
        GeoPoint lastPosition = ((MainActivity) getActivity()).getPositionFromMap();
        if (lastPosition != null){
            moveToLocation(zoom,lastPosition,false);
        }else {
            // With no remembered position, the map animates to a fixed point at country zoom.
            moveToLocation(ZOOM_LEVEL_COUNTRY, new GeoPoint(49.7428581, 15.3384111), true);
        }

        progressBar.setVisibility(View.GONE);
        // A null route means a new one, owned by the logged user. A route with a non-zero id is
        // refreshed from the server once after setRoute and then reread from the database.
        // Otherwise the route is already loaded here, so it is just redrawn.
        if (route == null){
            // A new route belongs to the logged user. An empty stop list lets createMarker and the
            // adapter append and count without null checks.
            route = new Route();
            route.createdBy = LovciVrcholu.getDatabaseHelper().getLoggedUser().id;
            route.nodes = new ArrayList<>();
        }else if (route.id != 0 && !routeDetailLoaded){
            routeDetailLoaded = true;
            // The result passed to the callback is not used. The route is read again from the
            // database by id once the request completes.
            RoutesUpdater.getRouteDetail(getActivity(), new TaskListener() {
                @Override
                public void threadComplete(Runnable runner, int what, int returnCode, String bulbUrl, String responseString, Object data) {
                    route = LovciVrcholu.getDatabaseHelper().getRoute(route.id);
                    // If the route row has no stops attached, they are loaded separately by route
                    // id.
                    if (route.nodes == null || route.nodes.size() == 0 ){
                        route.nodes = LovciVrcholu.getDatabaseHelper().getRouteStops(route.id);
                    }
                    // A stored GPX text is parsed into GPXRoadData, which is then drawn as the
                    // path below.
                    if (route.getGpxData(getContext()) != null && !route.getGpxData(getContext()).isEmpty()){
                        route.loadGPXData(getContext());
                    }


                    if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recreateMarkers();
                            addDirectionPointsFromGPX(route.GPXRoadData);
                            showDirection();
                        }
                    });
                }

                @Override
                public void taskMessage(Runnable runner, String message) {

                }
            },route);
        }else {
            recreateMarkers();
            addDirectionPointsFromGPX(route.GPXRoadData);
            showDirection();
        }

        // Shows the form step and fills the name, description and circular flag from route.
        initRouteInfo();
    }

    /**
     * Copies the form text into route so the initRouteInfo call on the next resume can put it
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (route != null){
            route.title = et_name.getText().toString();
            route.subtitle = et_description.getText().toString();
        }
    }

    /**
     * Replaces the edited route with a stored one and clears the flag, so the next onResume
     * fetches its detail when the id is non-zero.
     */
    public void setRoute(long id){
        route = LovciVrcholu.getDatabaseHelper().getRoute(id);
        routeDetailLoaded = false;
    }


    /**
     * Overlay order after this method, on an empty map, is: events overlay at index 0, rotation,
     * then the marker clusterer last. showDirection inserts the path relative to the end of this
     * list.
     */
    private void initMap() {
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        map.setMultiTouchControls(true);
        // Scrolling records the map centre in lastPosition. Zoom events are only consumed.
        map.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                lastPosition = new GeoPoint(map.getMapCenter());
                return true;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return true;
            }
        });
        mapController = map.getController();
        rotationGestureOverlay = new RotationGestureOverlay(getContext(), map);
        rotationGestureOverlay.setEnabled(true);
        map.setMultiTouchControls(true);
        map.getOverlays().add(this.rotationGestureOverlay);
        MapEventsOverlay eventsOverlay = new MapEventsOverlay(mapEventsReceiver);
        // Placed first so the other overlays are drawn above it.
        map.getOverlays().add(0, eventsOverlay);
        markersOverlay = new MyRadiusMarkerClusterer(getContext());
        map.getOverlays().add(this.markersOverlay);
    }

    /**
     * Written with the map centre on every scroll. onResume and initPoints use locals of the same
     * name, taken from MainActivity, instead.
     */
    GeoPoint lastPosition;
    /**
     * Defaults to the BULB_HIKEBIKE source unless a "map_source" setting exists.
     */
    private void readMapTileSource() {
        selectedTileSource = MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE;
        CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("map_source");
        if (commonSettings != null) {
            // valueOf throws IllegalArgumentException if the stored value does not match a
            // constant name exactly.
            selectedTileSource = MapFragmentOSM.TILE_SOURCE.valueOf(commonSettings.VALUE);
        }
    }


    /**
     * Sizes the marker image for this device, then installs either the offline provider or one of
     * the online providers.
     */
    private void initTileSource() {
        if (LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.DARK) {
            poiIconNeNavstivena = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_trasa), Tools.getMarkerSizePX(getActivity()));
        } else {
            poiIconNeNavstivena = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_trasa), Tools.getMarkerSizePX(getActivity()));
        }


        mapTileProviderBase = map.getTileProvider();

        if (selectedTileSource == MapFragmentOSM.TILE_SOURCE.OFFLINE) {
            initOfflineSource();
        } else {
            initOnlineSource(selectedTileSource);
        }
    }

    /**
     * Builds a basic online tile provider for the chosen source and makes it the map's provider.
     * It also records the choice, which matters when it is reached as the offline fallback.
     */
    private void initOnlineSource(MapFragmentOSM.TILE_SOURCE tileSource) {
        selectedTileSource = tileSource;

        OnlineTileSourceBase onlineTileSourceBase = TileSources.getBulbTileSource();

        // Only NORMAL and BULB_HIKEBIKE are matched. Any other constant keeps the Bulb source set
        // above.
        switch (tileSource) {
            case NORMAL:
                onlineTileSourceBase = TileSources.getNormalTileSource();
                break;
            case BULB_HIKEBIKE:
                onlineTileSourceBase = TileSources.getBulbTileSource();
                break;
        }

        SqlTileWriter sqlTileWriter = new SqlTileWriter();

        // Clears osmdroid's tile cache every time an online source is installed.
        sqlTileWriter.purgeCache();

        map.setUseDataConnection(true);
        // The application context is given to the provider rather than the fragment's context.
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext().getApplicationContext(), onlineTileSourceBase);

        // Redraws the map each time a requested tile arrives.
        final SimpleInvalidationHandler handler = new SimpleInvalidationHandler(map);

        tileProvider.setTileRequestCompleteHandler(handler);

        map.setTileProvider(tileProvider);
        map.postInvalidate();

        Log.v("MapFragmentOSM","onlineTileSourceBase: "+onlineTileSourceBase.name());
    }

    /**
     * Serves tiles only from the local map files and turns off network tile loading.
     */
    private void initOfflineSource() {
        File[] offlineMaps = Tools.getOfflineMapFiles(getContext());

        // With no offline files, the online Bulb source is used, and selectedTileSource is changed
        // to match it.
        if (offlineMaps == null || offlineMaps.length == 0) {
            Log.v("MapFragmentOSM", "initOfflineSource any single offline map is not present");

            initOnlineSource(MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE);

            return;
        }

        Log.v("MapFragmentOSM", "fouded " + offlineMaps.length + " offline maps");

        map.setUseDataConnection(false);
        // The receiver stub registers nothing and returns null.
        OfflineTileProvider tileProvider = new OfflineTileProvider(new IRegisterReceiver() {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                return null;
            }

            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
            }

            @Override
            public void destroy() {
            }
        }, offlineMaps);

        map.setTileProvider(tileProvider);
        map.setUseDataConnection(false);
    }


    /**
     * Animated moves take 500 ms. Otherwise zoom and centre are set at once.
     */
    private void moveToLocation(double zoom, final GeoPoint geoPoint, boolean animation) {
        Log.v("moveToLocation", geoPoint.toDoubleString() +" zoom:"+zoom);
        if (animation){
            mapController.animateTo(geoPoint, zoom, (long) 500);
        }else {

            mapController.setZoom(zoom);
            mapController.setCenter(geoPoint);
        }
    }


    /**
     * Centres on the point at peak zoom and adds a numbered marker at once. It then opens the stop
     * dialog, whose dismissal decides whether the stop is added to the route or the marker is
     * removed again.
     */
    private void createMarker(final GeoPoint geoPoint) {
        Log.v("createTempMarker", "geoPoint:" + geoPoint.toDoubleString());

        moveToLocation(ZOOM_LEVEL_PEAKS, geoPoint, true);

        boolean hasMarkerNear = false;

        for (Marker marker : markers) {
            // Distances are in metres. A press 120 m from an existing marker returns before any
            // marker or dialog is created, while one 200 m away goes on.
            if (marker.getPosition().distanceToAsDouble(geoPoint) < 150) {
                hasMarkerNear = true;
                break;
            }
        }

        if (hasMarkerNear){
            return;
        }

        Marker tempMarker = new Marker(map);
        tempMarker.setTitle(getString(R.string.new_peak));
        tempMarker.setSnippet("");
        tempMarker.setPosition(geoPoint);
        // The number is the next index plus one. With two markers present, the new one shows "3",
        // which matches its future position in route.nodes.
        tempMarker.setIcon(Tools.printNumberToMarker(getContext(), poiIconNeNavstivena, markers.size()+1+"", Tools.getMarkerSizePX(getActivity())));
        tempMarker.setId(""+(markers.size()+1));
        tempMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        // The dialog gets the pressed point and builds the RouteStop that is read back after a
        // save.
        NewRoutePlacePopup npp = new NewRoutePlacePopup(getActivity(),geoPoint);

        npp.setCanceledOnTouchOutside(true);
        npp.setCancelable(true);
        npp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A saved stop is appended at the end of route.nodes, with position set to its
                // index, and the whole path is recomputed.
                if (npp.isSaved()){
                    RouteStop rout = npp.getRouteStop();

                    tempMarker.setTitle(npp.getRouteStop().title);
                    tempMarker.setSnippet(npp.getRouteStop().subtitle);
                    tempMarker.setRelatedObject(npp.getRouteStop());

                    // A zero id marks the stop as new for the upload.
                    rout.id = 0;
                    rout.position = route.nodes.size();
                    route.nodes.add(rout);
                    // The list grows by 42 dp per stop, plus 1 pixel, and is capped at 250 dp.
                    // Three stops give 126 dp plus 1 px; six stops would give 252 dp plus 1 px, so
                    // they are capped.
                    list.getLayoutParams().height = Tools.convertDpToPx(getContext(),42) * route.nodes.size() + 1;
                    if(list.getLayoutParams().height > Tools.convertDpToPx(getContext(),250)){
                        list.getLayoutParams().height = Tools.convertDpToPx(getContext(),250);
                    }
                    adapter.notifyDataSetChanged();

                    // Every leg is downloaded again, not only the new last one, because
                    // reDownloadRoute resets all totals first.
                    reDownloadRoute();

                    runLoadTask();

                }else {
                    // A cancelled dialog removes the marker added below, which keeps markers the
                    // same length as route.nodes.
                    markers.remove(tempMarker);
                    markersOverlay.getItems().remove(tempMarker);
                    markersOverlay.invalidate();
                    map.invalidate();
                }
            }
        });

        // show returns at once. The marker is therefore added to the list and overlay below before
        // the user can dismiss the dialog.
        npp.show();

        markers.add(tempMarker);
        markersOverlay.getItems().add(tempMarker);
        markersOverlay.invalidate();
        map.invalidate();


    }


    /**
     * Rebuilds every marker from route.nodes in order, so numbers follow the current list order
     * after a reorder, delete or reload. Stops without a title get the default new-peak title.
     */
    private void recreateMarkers() {
        markers.clear();
        markersOverlay.getItems().clear();
        markersOverlay.invalidate();
        map.invalidate();
        for (RouteStop rs : route.nodes){
            final Marker tempMarker = new Marker(map);
            if (rs.title == null || rs.title.isEmpty()){
                tempMarker.setTitle(getString(R.string.new_peak));
            }else {
                tempMarker.setTitle(rs.title);
            }
            if (rs.subtitle == null || rs.subtitle.isEmpty()){
                tempMarker.setSnippet("");
            }else {
                tempMarker.setSnippet(rs.subtitle);
            }
            tempMarker.setPosition(rs.getGeoPoint());
            tempMarker.setIcon(Tools.printNumberToMarker(getContext(), poiIconNeNavstivena, markers.size()+1+"", Tools.getMarkerSizePX(getActivity())));
            tempMarker.setId(""+(markers.size()+1));
            tempMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            markers.add(tempMarker);
            markersOverlay.getItems().add(tempMarker);
        }
        markersOverlay.invalidate();
        map.invalidate();
    }

    /**
     * Recomputes the path with no callback at the end.
     */
    private void reDownloadRoute(){
        reDownloadRoute(null);
    }


    /**
     * Resets the totals, the path and the drawn line, then rebuilds them either from downloaded
     * legs between stops or from the GPX file. With fewer than two stops and no file, nothing is
     * downloaded and the totals stay zero.
     */
    private void reDownloadRoute(final TaskListener listenerFinal) {
        route.descent = 0;
        route.pitch = 0;
        route.distanceTemp = 0;
        route.timeTemp = 0;
        route.time = "";
        route.distance = "";
        route.GPXRoadData = new ArrayList<>();
        directionPoints = new ArrayList<>();
        // Clearing the marker first makes any chain still running from an earlier call drop its
        // results.
        directionChainListener = null;
        removeDirectionsFromMap();
        if (selectedGPXUri == null) {
            // A one-element array serves as a counter that the anonymous listener can change.
            final int[] index = {0};

            TaskListener listener = new TaskListener() {
                @Override
                public void threadComplete(Runnable runner, int what, int returnCode, String bulbUrl, String responseString, Object data) {
                    index[0] = index[0] + 1;

                    // Legs are fetched one at a time: each completion starts the next one. This
                    // keeps directionPoints and GPXRoadData appended in stop order. With 3 stops,
                    // leg 0→1 runs first, then leg 1→2; a circular route then adds leg 2→0. After
                    // the last leg, listenerFinal runs.
                    if (index[0] < route.nodes.size() - 1) {
                        downloadDirection(route.nodes.get(index[0]), route.nodes.get(index[0] + 1), this);
                    } else if (route.isCircle && index[0] == route.nodes.size() - 1){
                        downloadDirection(route.nodes.get(route.nodes.size()-1), route.nodes.get(0), this);
                    }else {
                        if (listenerFinal != null) {
                            listenerFinal.threadComplete(null,0,0,null,null,null);
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable runner, String message) {

                }
            };

            directionChainListener = listener;
            // The first leg starts only with two or more stops. With two stops on a circular
            // route, the chain runs 0→1 and then 1→0.
            if (route.nodes != null && route.nodes.size() > 1) {
                downloadDirection(route.nodes.get(index[0]), route.nodes.get(index[0] + 1), listener);
            }
        }else {
            // Totals come from consecutive file points. Rises add to pitch, drops add to descent
            // (which stays negative until initPointsInfo), and straight distances between points
            // add to distanceTemp. Altitudes 100, 130 and 110 give a pitch of 30 and a descent of
            // -20. A distance of 6000 m gives a time of 6000 / 4000 * 3600 = 5400 s.
            route.loadGPXData(getContext());
            GeoPoint lastPoint = null;
            for (GeoPoint geoPoint : route.GPXRoadData){
                double altitudeChange = 0;
                double pitch = 0;
                double descent = 0;
                double distanceChange = 0;
                if (lastPoint != null){
                    altitudeChange = geoPoint.getAltitude() - lastPoint.getAltitude();

                }

                if (altitudeChange < 0){
                    descent = altitudeChange;
                }

                if (altitudeChange > 0){
                    pitch = altitudeChange;
                }

                if (lastPoint != null){
                    distanceChange = lastPoint.distanceToAsDouble(geoPoint);
                }
                route.descent = route.descent + (descent);
                route.pitch = route.pitch + (pitch);
                route.distanceTemp = route.distanceTemp + (distanceChange);
                lastPoint = geoPoint;
            }
            // time in seconds at a walking speed of 4 km/h
            route.timeTemp = (double)(route.distanceTemp / 4000 * 3600);
            // directionPoints was emptied above, so the line shows only the file's path.
            addDirectionPointsFromGPX(route.GPXRoadData);
            showDirection();
        }
    }

    /**
     * Requests the path between two stops and adds its descent, pitch, distance and time to the
     * route totals before drawing the leg. The leg's duration is scaled by 1.25, so 3600 s counts
     * as 4500 s.
     */
    private void downloadDirection(final RouteStop start, final RouteStop end, final TaskListener listener) {
        Log.v("reDownloadRoute" , "from:" + start.title +" to:"+end.title);

        RoutesUpdater.getDirections(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(Runnable runner, int what, int returnCode, String bulbUrl, final String responseString, final Object data) {
                // A result for an older chain is neither counted nor forwarded, so that chain
                // stops here.
                if (listener != directionChainListener) return;
                // A leg without data adds nothing, but the chain below still goes on to the next
                // leg.
                if (data != null){
                    Log.v("Direction",responseString);

                    route.descent = route.descent + ((Direction)data).getTotalDescent();
                    route.pitch = route.pitch + ((Direction)data).getTotalPitch();
                    route.distanceTemp = route.distanceTemp + ((Direction)data).getProperties().summary.distance;
                    route.timeTemp = route.timeTemp + (((Direction)data).getProperties().summary.duration * 1.25);
                    if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addDirectionPoints((Direction)data);
                            showDirection();
                        }
                    });

                }

                // Forwarding starts the next leg from the chain listener in reDownloadRoute, or
                // ends the chain.
                if (listener != null){
                    listener.threadComplete(runner,what,returnCode,bulbUrl,responseString,data);
                }

            }

            @Override
            public void taskMessage(Runnable runner, String message) {

            }
        },start.getGeoPoint(),end.getGeoPoint(),true,null);
    }

    /**
     * The leg is appended to the drawn points and to GPXRoadData, so GPXRoadData ends up holding
     * the whole downloaded path in stop order.
     */
    private void addDirectionPoints(Direction direction) {
        if (directionPoints == null) directionPoints = new ArrayList<>();
        directionPoints.addAll(direction.getRouteGeopoints());
        route.GPXRoadData.addAll(direction.getRouteGeopoints());
    }

    /**
     * Only the drawn points change; a null list adds nothing.
     */
    private void addDirectionPointsFromGPX(List<GeoPoint> points) {
        if (directionPoints == null) directionPoints = new ArrayList<>();
        if (points != null) directionPoints.addAll(points);
    }

    /**
     * Replaces the polyline with one built from directionPoints. It needs at least two overlays on
     * the map, as initMap provides.
     */
    private void showDirection() {
        if (directionOverlay != null) removeDirectionsFromMap();
        directionOverlay = new Polyline();
        directionOverlay.getOutlinePaint().setColor(Color.BLUE);
        directionOverlay.getOutlinePaint().setStrokeWidth(Tools.convertDpToPx(getContext(), 2));
        directionOverlay.setPoints(directionPoints);

        // Inserting at size minus two puts the line below the rotation overlay and the marker
        // clusterer. With [events, rotation, clusterer], the line goes to index 1, so markers are
        // drawn on top of it.
        map.getOverlays().add(map.getOverlays().size()-2, directionOverlay);
        map.invalidate();
    }

    private void removeDirectionsFromMap() {
        map.getOverlays().remove(directionOverlay);
        directionOverlay = null;
        map.invalidate();
    }

    /**
     * Shows the form panel and highlights its tab. The button listeners are bound again on each
     * call, and the fields are filled from route.
     */
    private void initRouteInfo() {
        routeInfoPanel.setVisibility(View.VISIBLE);
        routeMapPanel.setVisibility(View.GONE);
        routePointsPanel.setVisibility(View.GONE);
        ll_route_info.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.button_menu_pressed_background)));
        ll_add_points.setBackgroundTintList(null);
        tv_points_info.setBackgroundTintList(null);
        b_info_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.hideKeyboard(getActivity());
                if (isRouteInfoFilled()){
                    initPoints();
                }else {
                    Toast.makeText(getContext(),R.string.new_route_info_error,Toast.LENGTH_SHORT).show();
                }

            }
        });
        b_select_gpx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens only once the permission checked here is granted. Otherwise the
                // request is made and the tap ends, so the user taps again after granting.
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA}, PERMS_CODE);
                    return;
                }

                // The same button picks a file when none is chosen and removes the chosen one
                // otherwise.
                if (selectedGPXUri == null){
                    openFile();
                }else {
                    // The way is then computed again between the stops, without the file.
                    setSelectedGPXUri(null);
                    route.gpxData = null;
                    reDownloadRoute();
                }
            }
        });

        // The flag is written back on every click and is read by reDownloadRoute to decide whether
        // to add a closing leg back to the first stop.
        cb_is_circle.setChecked(route.isCircle);
        cb_is_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                route.isCircle = cb_is_circle.isChecked();
            }
        });

        et_name.setText(route.title);
        et_description.setText(route.subtitle);

    }

    /**
     * Shows the map panel, binds the add-stop button to the current map centre and attaches a new
     * adapter for the stop list.
     */
    private void initPoints() {
        Tools.hideKeyboard(getActivity());
        routeInfoPanel.setVisibility(View.GONE);
        routeMapPanel.setVisibility(View.VISIBLE);
        routePointsPanel.setVisibility(View.GONE);

        ll_route_info.setBackgroundTintList(null);
        ll_add_points.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.button_menu_pressed_background)));
        tv_points_info.setBackgroundTintList(null);

        b_add_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoPoint myPosition = new GeoPoint(map.getMapCenter().getLatitude(),map.getMapCenter().getLongitude());
                createMarker(myPosition);
            }
        });
        adapter = new Adapter(getContext());
        list.setAdapter(adapter);

        // One second later the map is positioned. The remembered MainActivity position wins;
        // otherwise it goes to the GPX route's centre at peak zoom, or to the fixed fallback
        // point.
        map.postDelayed(new Runnable() {
            @Override
            public void run() {
                double zoom = ((MainActivity) getActivity()).getZoomFromMap();
                GeoPoint lastPosition = ((MainActivity) getActivity()).getPositionFromMap();
                GeoPoint gpxCenterPoint = route.getCenterOfTheGPXroute();

                if (lastPosition != null){
                    moveToLocation(zoom,lastPosition,false);
                }else if (gpxCenterPoint == null) {
                    moveToLocation(ZOOM_LEVEL_COUNTRY, new GeoPoint(49.7428581, 15.3384111), true);
                }else {
                    moveToLocation(ZOOM_LEVEL_PEAKS, gpxCenterPoint,false);
                }
            }
        },1000);

    }

    /**
     * Fills the route's summary fields and shows the summary panel. It reads route.nodes.get(0),
     * so at least one stop must exist.
     */
    private void initPointsInfo() {
        route.lng = "cs";
        route.title = et_name.getText().toString();
        route.subtitle = et_description.getText().toString();
        // The route's own coordinates are those of its first stop.
        route.lat = route.nodes.get(0).lat;
        route.log = route.nodes.get(0).log;
        // Formatted strings are replaced only when the totals are non-zero, so stored strings stay
        // when nothing was recomputed.
        if (route.distanceTemp != 0) route.distance = Tools.formatDistance(route.distanceTemp, 2);
        if (route.timeTemp != 0) route.time = Tools.formatDuration(route.timeTemp);
        // Both are made positive and truncated, so a descent of -20.6 becomes 20.
        route.pitch = (int)Math.abs(route.pitch);
        route.descent = (int)Math.abs(route.descent);

        // The location lookup runs only while countryID is 0. The panel is shown before it
        // finishes, and a failed lookup leaves the ids at 0, so it is tried again on the next
        // call.
        if (route.countryID == 0){
            findGeoPosition(route.nodes.get(0).getGeoPoint(), new TaskListener() {
                @Override
                public void threadComplete(Runnable runner, int what, int returnCode, String bulbUrl, String responseString, Object data) {
                    if (data != null){
                        Country country = LovciVrcholu.getDatabaseHelper().getCountryById(((GeoPosition) data).countryID);
                        Mountains mountains = LovciVrcholu.getDatabaseHelper().getPohoriByID(((GeoPosition) data).mountainsID);
                        Locality locality = LovciVrcholu.getDatabaseHelper().getLocalityById(((GeoPosition) data).localityID);
                        if (country != null){
                            route.countryID = country.id;
                        }
                        if (mountains != null){
                            route.mountainsID = mountains.id;
                        }
                        if (locality != null){
                            route.localityID = locality.id;
                        }
                    }
                }

                @Override
                public void taskMessage(Runnable runner, String message) {

                }
            });
        }

        routeInfoPanel.setVisibility(View.GONE);
        routeMapPanel.setVisibility(View.GONE);
        routePointsPanel.setVisibility(View.VISIBLE);

        ll_route_info.setBackgroundTintList(null);
        ll_add_points.setBackgroundTintList(null);
        tv_points_info.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.button_menu_pressed_background)));

        titleRoute.setText(route.title);
        dscRoute.setText(route.subtitle);
        // Shows the computed distance when there is one, otherwise the stored string; the time
        // below is chosen the same way.
        tv_distance.setText(route.distanceTemp == 0 ? route.distance : Tools.formatDistance(route.distanceTemp, 2));
        tv_time.setText(route.timeTemp == 0 ? route.time : Tools.formatDuration(route.timeTemp));
        pitch.setText(route.pitch + "m");
        descent.setText(route.descent + "m");

        fillPoints();

        // The altitude warning is hidden when a file is chosen or when route.hasAltitudeGPXOk
        // reports the path's altitudes as usable.
        ll_altitude_error.setVisibility(route.hasAltitudeGPXOk() || selectedGPXUri != null ? View.GONE : View.VISIBLE);

        // Uploads the route. Only a 200 reply clears the edit state and switches MainActivity to
        // the routes list; any other code leaves everything as it is.
        b_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoutesUpdater.sendUserRoute(getActivity(), new TaskListener() {
                    @Override
                    public void threadComplete(Runnable runner, int what, int returnCode, String bulbUrl, String responseString, Object data) {
                        if (returnCode == 200) {
                            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing route makes the next onResume start a fresh route
                                    // for the logged user, without the file and the way of this
                                    // one.
                                    route = null;
                                    setSelectedGPXUri(null);
                                    directionPoints = null;
                                    markers.clear();
                                    removeDirectionsFromMap();
                                    markersOverlay.getItems().clear();
                                    markersOverlay.invalidate();
                                    map.invalidate();

                                    ((MainActivity) getActivity()).showFragment(MainActivity.RoutesFragment_ID, null);
                                }
                            });
                        }
                    }

                    @Override
                    public void taskMessage(Runnable runner, String message) {

                    }
                }, route);
            }
        });
    }

    /**
     * Rebuilds the summary rows from route.nodes. Each row is tagged with its RouteStop object,
     * and that stop is edited in place from the row's dialog.
     */
    private void fillPoints() {
        ll_points.removeAllViews();
        for (RouteStop m : route.nodes){

            final View p = getLayoutInflater().inflate(R.layout.new_route_place_summary_list_item, null);

            TextView title = p.findViewById(R.id.title);
            TextView subtitle = p.findViewById(R.id.subtitle);
            TextView position = p.findViewById(R.id.position);

            title.setText(m.title);
            subtitle.setText(m.subtitle);
            position.setText( "" +(m.position + 1));
            p.setTag(m);
            // After a saved edit, the stop is found by identity in route.nodes, its fields are
            // copied from the dialog's stop, and the rows are rebuilt.
            p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final NewRoutePlacePopup npp = new NewRoutePlacePopup(getActivity(),(RouteStop) p.getTag());

                    npp.setCanceledOnTouchOutside(true);
                    npp.setCancelable(true);
                    npp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (npp.isSaved()){
                                RouteStop ausRoutes = npp.getRouteStop();
                                for (RouteStop rst : route.nodes){
                                    if (rst == p.getTag()){
                                        rst.update(ausRoutes);
                                        fillPoints();
                                        break;
                                    }
                                }
                            }
                        }
                    });

                    npp.show();
                }
            });

            ll_points.addView(p);
        }

    }

    /**
     * Accepts any file type; onActivityResult checks whether the chosen file is GPX.
     */
    private void openFile() {
        Intent intent = new Intent()
                .setType("*/*")
                .setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select a file"), PICK_GPX_FILE);
    }

    /**
     * Request code that identifies the picker result in onActivityResult.
     */
    private static final int PICK_GPX_FILE = 456;
    /**
     * Handles only the picker's successful result. A file that Tools.isFileGPXFile rejects
     * triggers a toast and clears the selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_GPX_FILE){
            if (resultCode == Activity.RESULT_OK){
                if (data != null){
                    Uri fullPhotoUri = data.getData();
                    if (Tools.isFileGPXFile(getContext(),fullPhotoUri)){
                        setSelectedGPXUri(fullPhotoUri);

                        loadGPXFile();
                    }else {
                        Toast.makeText(getContext(),R.string.new_route_gpx_file_error,Toast.LENGTH_SHORT).show();
                        setSelectedGPXUri(null);
                    }
                }

            }
        }
    }

    /**
     * Keeps the file label and the button text in step with the selection. The button reads
     * "delete" while a file is chosen.
     */
    private void setSelectedGPXUri(Uri uri){
        selectedGPXUri = uri;
        if (selectedGPXUri == null){
            tv_gpx_file.setText(R.string.new_route_have_gpx_file);
            b_select_gpx.setText(R.string.select_file);
        }else {
            tv_gpx_file.setText(Tools.getFileName(getContext(),uri));
            b_select_gpx.setText(R.string.delete_file);
        }
    }

    /**
     * Reads the chosen file as text, stores it on the route, parses it into GPXRoadData and draws
     * it.
     */
    private void loadGPXFile() {
        try {
            String data = Tools.readTextFromUri(getContext(), selectedGPXUri);
            route.gpxData = data;
            route.loadGPXData(getContext());
            Log.v("loadGPXFile","file contains :" + route.GPXRoadData.size() + " points");
            addDirectionPointsFromGPX(route.GPXRoadData);
            showDirection();

        } catch (IOException e) {
            // A read failure is only logged, and the route keeps its previous GPX text.
            e.printStackTrace();
        }
    }

    /**
     * Both the name and the description must be non-empty; whitespace alone counts as filled.
     */
    private boolean isRouteInfoFilled(){
        if (et_name.getText().toString().length() == 0){
            return false;
        }

        if (et_description.getText().toString().length() == 0){
            return false;
        }

        return true;
    }

    /**
     * At least two stops are needed for the route to have a leg.
     */
    private boolean isRoutePointsFilled(){
        if (route.nodes == null || route.nodes.size() <= 1){
            return false;
        }


        return true;
    }

    /**
     * Shows the progress bar, then hides it again. The running flag lets runLoadTask skip a start
     * while a run is in progress.
     */
    BackgroundTask loadMapTask = new BackgroundTask(null) {
        @Override
        public void run() {
            running = true;
            showView(R.id.progressBar);

            if (markers != null){
                markers.size();
            }

            hideView(R.id.progressBar);
            running = false;
        }
    };

    /**
     * Half a second later, the task starts unless it is already running. Its parent activity is
     * set again each time.
     */
    private void runLoadTask() {
        map.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loadMapTask.running) {
                    Log.v("MapFragmentOSM", "runLoadTask");

                    loadMapTask.setParentActivity(getActivity());
                    loadMapTask.execute();
                }
            }
        }, 500);
    }

    /**
     * Asks the server for the country, mountains and locality at a point. The reply is parsed into
     * a GeoPosition on the UI thread and passed as data to the listener.
     */
    private void findGeoPosition(final GeoPoint geoPoint, final TaskListener listener){
        PlaceUpdater.findGeographicPosition(getActivity(), new TaskListener() {
            @Override
            public void threadComplete(final Runnable runner, final int what, final int returnCode, final String bulbUrl, final String responseString, final Object data) {
                // Non-200 replies, and replies that fail to parse as JSON, never reach the
                // listener.
                if (returnCode == 200){
                    if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(bulbUrl);

                                GeoPosition geoPosition = GeoPosition.fromJson(jsonObject);

                                listener.threadComplete(runner,what,returnCode,bulbUrl,responseString,geoPosition);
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
        },geoPoint);
    }
    /**
     * Stop list shown on the map panel. Each row shows one element of route.nodes and writes that
     * element's index into its position field, which the move and delete actions rely on.
     */
    class Adapter extends BaseAdapter {
        private Context context;

        public Adapter(Context co) {
            context = co;
        }

        @Override
        public int getCount() {
            // Counts route.nodes directly, so the list follows any change to it after
            // notifyDataSetChanged.
            return route.nodes.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows get their stop through view tags, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through convertView, and listeners and tags are bound again for each
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.new_route_place_list_item, null);
            }


            LinearLayout root = convertView.findViewById(R.id.ll_root);

            final TextView position_tv = convertView.findViewById(R.id.position);
            final ImageView iv_down = convertView.findViewById(R.id.iv_down);
            final ImageView iv_up = convertView.findViewById(R.id.iv_up);
            final TextView place = convertView.findViewById(R.id.title);
            final ImageView delete = convertView.findViewById(R.id.delete);

            // Setting position here keeps it equal to the list index after swaps and removals,
            // once the list is redrawn.
            final RouteStop rout = route.nodes.get(position);
            rout.position = position;

            position_tv.setText("" +(position + 1));
            place.setText(rout.title);
            iv_down.setTag(rout);
            iv_up.setTag(rout);
            delete.setTag(rout);

            iv_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveItemDown((RouteStop)v.getTag());
                }
            });

            iv_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveItemUp((RouteStop) v.getTag());
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem((RouteStop) v.getTag());
                }
            });

            // The up arrow is hidden on the first row and the down arrow on the last, so a swap
            // never goes out of range from the UI.
            iv_up.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            iv_down.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        /**
         * Swaps the stop with the one before it, then refreshes the list, renumbers the markers
         * and recomputes the path. Tapping up on the stop at index 2 swaps indices 2 and 1.
         */
        private void moveItemUp(RouteStop item) {
            if (item.position == 0){
                return;
            }

            Collections.swap(route.nodes,item.position,item.position - 1);
            adapter.notifyDataSetChanged();
            recreateMarkers();
            reDownloadRoute();

        }

        /**
         * Mirror of moveItemUp: swaps the stop with the next one unless it is already last.
         */
        private void moveItemDown(RouteStop item) {
            if (item.position == getCount() - 1){
                return;
            }

            Collections.swap(route.nodes,item.position,item.position + 1);
            adapter.notifyDataSetChanged();
            recreateMarkers();
            reDownloadRoute();
        }

        /**
         * Removes the stop at its recorded index, then rebuilds the list, markers and path, so
         * markers stay aligned with route.nodes.
         */
        private void deleteItem(RouteStop item) {
            route.nodes.remove(item.position);
            adapter.notifyDataSetChanged();
            recreateMarkers();
            reDownloadRoute();
        }
    }
}
