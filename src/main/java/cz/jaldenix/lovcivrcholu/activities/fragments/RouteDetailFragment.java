/*
 * Shows one route on an osmdroid map: its GPX track as a blue line, its numbered stops, and nearby
 * places as clustered markers. onViewCreated reads the saved tile source and prepares icons.
 * onResume adds overlays, centres on the route and asks RoutesUpdater for the route detail. When
 * that finishes, the route is re-read from the database and loadPointsTask rebuilds the track and
 * markers, posting every map change to the UI thread. setRoute must be called before the fragment
 * resumes, and onPause removes the overlays that onResume added so they do not pile up.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.Route;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.RouteStop;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.RoutesUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.mapTools.CustomInfoWindow;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRadiusMarkerClusterer;
import cz.jaldenix.lovcivrcholu.utils.mapTools.RouteInfoBar;
import cz.jaldenix.lovcivrcholu.utils.mapTools.TileSources;

import java.io.File;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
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
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class RouteDetailFragment extends Fragment
{

	/**
	 * Zoom level used when the map is first centred on the route in initMap.
	 */
	private static final double ZOOM_LEVEL_PEAKS = 15.0d;
	private boolean dataDownloaded = false;

	private MapView map;
	private ProgressBar progressBar;

	/**
	 * Icons for visited and not yet visited places; onViewCreated picks them by theme and
	 * createMarker(Place) chooses between them.
	 */
	private Drawable poiIconNavstivena;
	private Drawable poiIconNeNavstivena;

	private Route route;
	private List<Place> nearbyPlaces;

	private IMapController mapController;
	private MyLocationNewOverlay myLocationNewOverlay;
	private CompassOverlay compassOverlay;
	private RotationGestureOverlay rotationGestureOverlay;
	private MapEventsOverlay mapEventsOverlay;
	private MapListener mapListener;

	/**
	 * Kept up to date by mapListener; lastZoom sets the zoom when the map animates to a tapped
	 * place marker.
	 */
	private GeoPoint lastPosition;
	private double lastZoom;

	private CacheManager cacheManager;

	private MapTileProviderBase mapTileProviderBase;

	private MapFragmentOSM.TILE_SOURCE selectedTileSource;

	/**
	 * Route stops go into markerClusterer and nearby places into markerClustererPlaces. fillView
	 * replaces both on every load.
	 */
	private MyRadiusMarkerClusterer markerClusterer;
	private MyRadiusMarkerClusterer markerClustererPlaces;
	private Drawable marker_mapa_trasa;

	RouteInfoBar route_info_bar;
	private LinearLayout ll_edit_route;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_route_detail, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = view.findViewById(R.id.progressBar);

		// Must run before initTileSource, which branches on the selectedTileSource this sets.
		readMapTileSource();

		// Loads osmdroid's global configuration from the default shared preferences before the map
		// view is set up.
		Configuration.getInstance().load(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));

		this.map = view.findViewById(R.id.map);
		route_info_bar = view.findViewById(R.id.route_info_bar);
		ll_edit_route = view.findViewById(R.id.ll_edit_route);


		// Every icon is scaled to Tools.getMarkerSizePX, so stop and place markers come out the
		// same size.
		if (LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.DARK) {
			poiIconNavstivena = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_navstivena2), Tools.getMarkerSizePX(getActivity()));
			poiIconNeNavstivena = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_nenavstivena), Tools.getMarkerSizePX(getActivity()));
		}
		else {
			poiIconNavstivena = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_navstivena_light), Tools.getMarkerSizePX(getActivity()));
			poiIconNeNavstivena = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_hora_nenavstivena_light), Tools.getMarkerSizePX(getActivity()));

		}

		marker_mapa_trasa = Tools.resizeDrawable(getContext(), getResources().getDrawable(R.drawable.marker_mapa_trasa), Tools.getMarkerSizePX(getActivity()));

		// Runs only after the map view has been looked up, because it swaps that view's tile
		// provider.
		initTileSource();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Stays visible until loadPointsTask hides it at the end of its run.
		progressBar.setVisibility(View.VISIBLE);

		// Title and info bar are filled here only when setRoute has already supplied a route.
		if (route != null) {
			setTitle();
			route_info_bar.setActivity(getActivity(), route);
		}

		// Builds fresh location, compass, rotation and tap overlays on each resume; onPause
		// removes them again.
		initMap();

		loadRouteDetailData();

		ll_edit_route.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	@Override
	public void onPause() {
		// Turns off the GPS and compass providers as well as removing the overlays, so sensors do
		// not run while the fragment is paused.
		if (myLocationNewOverlay != null) {
			myLocationNewOverlay.disableMyLocation();
			map.getOverlays().remove(myLocationNewOverlay);
		}
		if (compassOverlay != null) {
			compassOverlay.disableCompass();
			map.getOverlays().remove(compassOverlay);
		}
		map.getOverlays().remove(rotationGestureOverlay);
		map.getOverlays().remove(mapEventsOverlay);
		if (mapListener != null) {
			map.removeMapListener(mapListener);
		}
		super.onPause();
	}

	private void loadRouteDetailData()
	{

		// When the fetch completes, the route is re-read by id so fetched changes are picked up.
		// nearbyPlaces is cleared so loadPointsTask queries it again before rebuilding the map.
		RoutesUpdater.getRouteDetail(getActivity(), new TaskListener() {
			@Override
			public void taskMessage(Runnable obj, String message) {

			}

			@Override
			public void threadComplete(Runnable obj, int resultCode, int requestCode, String command, String resultValue, Object detailedMessage) {
				route = LovciVrcholu.getDatabaseHelper().getRoute(route.id);

				nearbyPlaces = null;

				loadPointsTask.setParentActivity(getActivity());
				loadPointsTask.execute();
			}
		}, route);
	}

	private void initMap() {
		// Built-in zoom buttons are hidden; zooming works through multi-touch pinch instead.
		map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

		map.setMultiTouchControls(true);

		this.myLocationNewOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), map);
		this.myLocationNewOverlay.enableMyLocation();
		map.getOverlays().add(this.myLocationNewOverlay);

		mapListener = new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				// Copies the centre, because the point returned by getMapCenter belongs to the
				// map.
				lastPosition = new GeoPoint(map.getMapCenter());
				return true;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				lastZoom = event.getZoomLevel();
				return true;
			}
		};
		map.addMapListener(mapListener);


		/* Kompas */
		this.compassOverlay = new CompassOverlay(getContext(), new InternalCompassOrientationProvider(getContext()), map);
		this.compassOverlay.enableCompass();
		map.getOverlays().add(this.compassOverlay);

		/* Map controller */
		this.mapController = map.getController();

		/* Rotation gestures */
		this.rotationGestureOverlay = new RotationGestureOverlay(getContext(), map);
		this.rotationGestureOverlay.setEnabled(true);
		map.setMultiTouchControls(true);
		map.getOverlays().add(this.rotationGestureOverlay);

		// Jumps straight to the route's coordinates without animation, so the map opens already
		// positioned.
		moveToLocation(ZOOM_LEVEL_PEAKS, new GeoPoint(route.lat, route.log), false);

		mapEventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
			@Override
			public boolean singleTapConfirmedHelper(GeoPoint p) {
				// A tap on empty map closes any open info window; returning true consumes the tap.
				InfoWindow.closeAllInfoWindowsOn(map);
				return true;
			}

			@Override
			public boolean longPressHelper(GeoPoint p) {
				// Long presses are not handled and pass on to other overlays.
				return false;
			}
		});

		// Placed at index 0, below the marker overlays, so markers get taps before this catch-all
		// tap handler.
		map.getOverlays().add(0, mapEventsOverlay);

	}

	/**
	 * Attached only to place markers in createMarker(Place); route stop markers keep osmdroid's
	 * default click behaviour.
	 */
	Marker.OnMarkerClickListener onMarkerClickListener = new Marker.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker, MapView mapView) {
			Log.v("poiMarker", "onMarkerClick");
			InfoWindow.closeAllInfoWindowsOn(map);

			// The marker id is the place id written as a string by createMarker(Place), parsed
			// back to look the place up.
			Place place = LovciVrcholu.getDatabaseHelper().getVrcholekById(Long.parseLong(marker.getId()));

			// show the place in a custom info window
			marker.setInfoWindow(new CustomInfoWindow(getActivity(), mapView, place, mapView, null));
			marker.showInfoWindow();

			// Animates to the marker at lastZoom, which is set by mapListener's zoom callback.
			moveToLocation(lastZoom, marker.getPosition(), true);

			return true;
		}
	};

	private void readMapTileSource()
	{
		// BULB_HIKEBIKE is the fallback when no "map_source" setting exists. valueOf throws
		// IllegalArgumentException if the stored text matches no constant.
		selectedTileSource = MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE;

		CommonSettings commonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("map_source");
		if (commonSettings != null)
		{
			selectedTileSource = MapFragmentOSM.TILE_SOURCE.valueOf(commonSettings.VALUE);
		}

	}

	private void initTileSource()
	{
		mapTileProviderBase = map.getTileProvider();

		// initialize map source
		if (selectedTileSource == MapFragmentOSM.TILE_SOURCE.OFFLINE)
		{ // offline map
			// Offline setup falls back to online tiles when no map files are found.
			initOfflineSource();
		}
		else
		{
			initOnlineSource(selectedTileSource);
		}
	}

	private void initOnlineSource(MapFragmentOSM.TILE_SOURCE selectedTileSource0)
	{
		// Stored so that an offline fallback records BULB_HIKEBIKE as the active source.
		this.selectedTileSource = selectedTileSource0;
		final OnlineTileSourceBase onlineTileSourceBase;
		TileSources.getBulbTileSource();

		// Only NORMAL selects the normal source; every other value, including OFFLINE, gets the
		// hike-and-bike source.
		switch (selectedTileSource0)
		{
			case NORMAL:
				onlineTileSourceBase = TileSources.getNormalTileSource();
				break;
			case BULB_HIKEBIKE:
			default:
				onlineTileSourceBase = TileSources.getBulbTileSource();
				break;
		}

		// clear any cached tile data
		SqlTileWriter tileWriter = new SqlTileWriter();
		tileWriter.purgeCache();

		map.setUseDataConnection(true);
		MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext().getApplicationContext(), onlineTileSourceBase);
		// Redraws the map each time a downloaded tile arrives.
		tileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(map));
		map.setTileProvider(tileProvider);

		map.postInvalidate();

		Log.v(MapFragmentOSM.class.getSimpleName(), "onlineTileSourceBase: " + onlineTileSourceBase.name());
	}

	private void initOfflineSource()
	{
		final File[] files = Tools.getOfflineMapFiles(getContext());

		// If no offline map files exist, falls back to the online hike-and-bike source and stops
		// here.
		if (files == null || files.length == 0)
		{
			Log.v(MapFragmentOSM.class.getSimpleName(), "initOfflineSource any single offline map is not present");

			initOnlineSource(MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE);
			return;
		}

		Log.v(MapFragmentOSM.class.getSimpleName(), "fouded " + files.length + " offline maps");

		// With the data connection off, tiles come only from the offline files.
		map.setUseDataConnection(false);

		// receiver registration is not needed for offline tiles
		final OfflineTileProvider tileProvider = new OfflineTileProvider(new IRegisterReceiver() {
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
		}, files);
		map.setTileProvider(tileProvider);

		map.setUseDataConnection(false);
	}

	private void moveToLocation(double zoomLevel, GeoPoint location, boolean animate)
	{
		Log.v("moveToLocation", location.toDoubleString());

		if (animate)
		{
			// Pans and zooms together over 500 ms.
			mapController.animateTo(location, zoomLevel, 500L);
		}
		else
		{
			mapController.setZoom(zoomLevel);
			mapController.setCenter(location);
		}
	}

	public void setRoute(long idRoute)
	{
		// Loads the route from the database; onResume and initMap read its fields, so this must be
		// called first.
		route = LovciVrcholu.getDatabaseHelper().getRoute(idRoute);
	}

	private void setTitle() {
		((MainActivity) getActivity()).setTitle(route.getTitle());
	}

	/**
	 * Database and GPX loading happen directly in run(). Every overlay or view change is wrapped
	 * in runOnUiThread.
	 */
	BackgroundTask loadPointsTask = new BackgroundTask(null)
	{

		@Override
		public void run()
		{
			running = true;

			showView(R.id.progressBar);
			// Posted before any marker runnable, so the clusterers are replaced before
			// createMarker adds to them.
			runOnUiThread(new Runnable() {
				public void run() {
					fillView();
				}
			});

			// Stops are loaded from the database only when the route does not already carry them.
			if (route.nodes == null || route.nodes.size() == 0)
			{
				route.nodes = LovciVrcholu.getDatabaseHelper().getRouteStops(route.id);
			}

			// In both branches nearbyPlaces is loaded only when null, which loadRouteDetailData
			// ensures before each run.
			if (route.getGpxData(getContext()) == null || route.getGpxData(getContext()).isEmpty())
			{ // cesta neexistuje, zobrazime tedy aspon body
				if (nearbyPlaces == null)
				{
					nearbyPlaces = LovciVrcholu.getDatabaseHelper().getAllNearbyPlaces(route);
				}
			}
			else
			{ // cesta existuje, zobrazime ji do mapy


				// Fills route.GPXRoadData, which becomes the polyline's points below.
				route.loadGPXData(getContext());

				if (nearbyPlaces == null)
				{
					nearbyPlaces = LovciVrcholu.getDatabaseHelper().getAllNearbyPlaces(route);
				}

				Polyline roadOverlay = new Polyline();
				roadOverlay.getOutlinePaint().setColor(Color.BLUE);
				// 2 dp is converted to pixels so the line has the same visual width on any screen
				// density.
				roadOverlay.getOutlinePaint().setStrokeWidth(Tools.convertDpToPx(getContext(), 2.0f));

				// nastavim street data
				roadOverlay.setPoints(route.GPXRoadData);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The info bar is refreshed after the GPX data is loaded.
						route_info_bar.setActivity(getActivity(), route);

						// a pridam je mapy
						map.getOverlays().add(roadOverlay);
						map.invalidate();
					}
				});
			}


			if (route.nodes != null)
			{
				// One UI runnable is posted per stop, each capturing its own item.
				for (final RouteStop item : route.nodes)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createMarker(item);
						}
					});
				}
			}

			if (nearbyPlaces != null)
			{
				for (final Place place : nearbyPlaces)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createMarker(place);
						}
					});
				}
			}

			/* zobrazim markery */
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					map.getOverlays().add(markerClustererPlaces);
					markerClustererPlaces.invalidate();

					map.getOverlays().add(markerClusterer);
					markerClusterer.invalidate();

					ll_edit_route.setVisibility(View.GONE);
				}
			});




			hideView(R.id.progressBar);

			running = false;
		}

		private void fillView()
		{
			// The old clusterer is removed before being replaced, so a reload does not leave stale
			// markers on the map.
			map.getOverlays().remove(markerClusterer);
			map.invalidate(); // need to refresh
			markerClusterer = new MyRadiusMarkerClusterer(getContext());
			markerClusterer.setIcon(Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster));

			map.getOverlays().remove(markerClustererPlaces);
			map.invalidate(); // need to refresh
			markerClustererPlaces = new MyRadiusMarkerClusterer(getContext());
			markerClustererPlaces.setIcon(Tools.getBitmapFromVectorDrawable(getContext(), R.drawable.marker_cluster));
		}
	};


	private void createMarker(RouteStop stopPoint)
	{
		Marker poiMarker = new Marker(map);

		poiMarker.setTitle(stopPoint.title);
		poiMarker.setSnippet(stopPoint.subtitle);
		poiMarker.setPosition(stopPoint.getGeoPoint());
		// The stop id is stored as text, the same way place markers store theirs.
		poiMarker.setId("" + stopPoint.id);

		// Labels start at 1: a stop at position 0 shows "1".
		poiMarker.setIcon(Tools.printNumberToMarker(getContext(), marker_mapa_trasa, "" + (stopPoint.position + 1), Tools.getMarkerSizePX(getActivity())));

		markerClusterer.add(poiMarker);
	}

	private void createMarker(Place place)
	{
		Marker poiMarker = new Marker(map);

		poiMarker.setTitle(place.title);
		poiMarker.setSnippet(place.subtitle);
		poiMarker.setPosition(place.getGeoPoint());

		// The visited icon is used when the logged-in user has visited this place.
		if (LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(), place))
		{ // pokud již někdy navštívený
			poiMarker.setIcon(poiIconNavstivena);
		}
		else
		{
			poiMarker.setIcon(poiIconNeNavstivena);
		}
		poiMarker.setId("" + place.id);

		poiMarker.setOnMarkerClickListener(onMarkerClickListener);

		markerClustererPlaces.add(poiMarker);
	}
}
