/*
 * Holds map-screen state that outlives a single fragment: the last camera position, zoom and
 * orientation, theme-dependent marker icons, cached markers, places and clusterers, the tile
 * source and the visible bounds. Position and zoom are saved to and restored from the common
 * settings last_map_zoom, last_map_lat and last_map_log through the application's database helper.
 * setTileProvider reads map_source to choose between an online provider and an offline archive
 * provider. When no offline archive exists, it writes the default online source back to that
 * setting. clearMapCache resets the marker collections and the filter data, which is otherwise
 * created when first requested.
 */
package cz.jaldenix.lovcivrcholu.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.fragments.MapFragmentOSM;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.mapTools.MyRadiusMarkerClusterer;
import cz.jaldenix.lovcivrcholu.utils.mapTools.TileSources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapFragmentDataCache {

    /**
     * Null until restoreMapData or a caller sets it; while it is null, storeMapData skips the
     * coordinates.
     */
    public GeoPoint lastPosition;
    /**
     * 0 means not yet known, and restoreMapData fills in a value only in that case.
     */
    public double lastZoom;
    private Context lastContext;
    /**
     * The theme the current place icons were built for; loadIcons rebuilds them when the selected
     * theme differs.
     */
    private AppTheme lastTheme;
    public Drawable poiIconNavstivena;
    public Drawable poiIconNeNavstivena;
    public Drawable searchedPoiIcon;
    public float lastOrientation;

    //filtered search data
    private MapFilterData mapFilterData;

    //map markers and settings
    public HashMap<Long, Marker> markers;
    public List<Place> places;
    public HashMap<Long, MyRadiusMarkerClusterer> radiusMarkerClusters;
    /**
     * Set by getOnlineTileProvider or by the offline branch of setTileProvider; the local variable
     * of the same name in setTileProvider hides this field.
     */
    public MapFragmentOSM.TILE_SOURCE selectedTileSource;

    public BoundingBox mapBoundingBox;
    /**
     * Derived from mapBoundingBox in setMapBoundingBox; countMarkersInBounds tests places against
     * this box.
     */
    public BoundingBox mapBoundingBoxPreload;

    /**
     * Assigns new empty collections instead of clearing the old ones, so lists handed out earlier
     * keep their contents. It also replaces the filter state.
     */
    public void clearMapCache() {
        places = new ArrayList<Place>();
        markers = new HashMap<>();
        radiusMarkerClusters = new HashMap<Long, MyRadiusMarkerClusterer>();
        mapFilterData = new MapFilterData();
    }

    /**
     * Fills only values that are still unset. A zero zoom and a null position are first taken from
     * saved settings; after that, zoom defaults to 14 and position to the activity's last known
     * location. Settings are read again for each check, so the database helper must exist when
     * this runs.
     */
    public void restoreMapData(MainActivity mainActivity) {

        if (lastZoom == 0 && LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_zoom") != null) {
            // The text was written by storeMapData, e.g. "14.0", and is parsed back to a double
            // here.
            lastZoom = Double.parseDouble(LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_zoom").VALUE);
        }
        if (lastPosition == null
                && LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_lat") != null
                && LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_log") != null) {
            double lat = Double.parseDouble(LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_lat").VALUE);
            double log = Double.parseDouble(LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_log").VALUE);
            lastPosition = new GeoPoint(lat, log);
        }
        // Runs after the saved value is read, so a saved zoom that parses to 0 also ends up as 14.
        if (lastZoom == 0) {
            lastZoom = 14;
        }
        if (lastPosition == null) {
            lastPosition = mainActivity.getLastKnownPosition();
        }
    }

    /**
     * Inserts each setting when it is missing and updates it otherwise. Does nothing while the
     * database helper is null. Zoom is always written, even 0, but coordinates only when a
     * position is known.
     */
    public void storeMapData() {
        if (LovciVrcholu.getDatabaseHelper() != null) {

            if (LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_zoom") == null) {
                // Concatenating with "" yields Java's double text, e.g. 14 becomes "14.0", which
                // Double.parseDouble reads back.
                LovciVrcholu.getDatabaseHelper().insertCommonSettings("last_map_zoom", lastZoom + "");
            } else {
                LovciVrcholu.getDatabaseHelper().updateCommonSettings("last_map_zoom", lastZoom + "");
            }
            if (lastPosition != null) {
                if (LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_lat") == null) {
                    LovciVrcholu.getDatabaseHelper().insertCommonSettings("last_map_lat", lastPosition.getLatitude() + "");
                } else {
                    LovciVrcholu.getDatabaseHelper().updateCommonSettings("last_map_lat", lastPosition.getLatitude() + "");
                }
                if (LovciVrcholu.getDatabaseHelper().getCommonSettings("last_map_log") == null) {
                    LovciVrcholu.getDatabaseHelper().insertCommonSettings("last_map_log", lastPosition.getLongitude() + "");
                } else {
                    LovciVrcholu.getDatabaseHelper().updateCommonSettings("last_map_log", lastPosition.getLongitude() + "");
                }
            }
        }
    }

    /**
     * Rebuilds the visited and unvisited icons only when one is missing or the selected theme has
     * changed since the last build. The DARK theme uses one drawable pair, and every other theme
     * uses the light pair. All icons are resized to Tools.getMarkerSizePX.
     */
    public void loadIcons(Activity activity) {

        //place markers
        if (poiIconNavstivena == null || poiIconNeNavstivena == null || lastTheme == null || lastTheme != LovciVrcholu.getDatabaseHelper().getSelectedTheme()) {
            if (LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.DARK) {
                poiIconNavstivena = Tools.resizeDrawable(activity, activity.getResources().getDrawable(R.drawable.marker_mapa_hora_navstivena2), Tools.getMarkerSizePX(activity));
                poiIconNeNavstivena = Tools.resizeDrawable(activity, activity.getResources().getDrawable(R.drawable.marker_mapa_hora_nenavstivena), Tools.getMarkerSizePX(activity));
            } else {
                poiIconNavstivena = Tools.resizeDrawable(activity, activity.getResources().getDrawable(R.drawable.marker_mapa_hora_navstivena_light), Tools.getMarkerSizePX(activity));
                poiIconNeNavstivena = Tools.resizeDrawable(activity, activity.getResources().getDrawable(R.drawable.marker_mapa_hora_nenavstivena_light), Tools.getMarkerSizePX(activity));
            }
            lastTheme = LovciVrcholu.getDatabaseHelper().getSelectedTheme();
        }
        //searched place markers
        searchedPoiIcon = Tools.resizeDrawable(activity, activity.getResources().getDrawable(R.drawable.marker_mapa_poi), Tools.getMarkerSizePX(activity));
    }

    public void setTileProvider(Context context, MapView map) {

        if (map == null) {
            return;
        }
        MapFragmentOSM.TILE_SOURCE selectedTileSource;
        // A missing setting defaults to BULB_HIKEBIKE; a stored name that is not a TILE_SOURCE
        // constant makes valueOf throw IllegalArgumentException.
        CommonSettings settings = LovciVrcholu.getDatabaseHelper().getCommonSettings("map_source");
        if (settings != null) {
            selectedTileSource = MapFragmentOSM.TILE_SOURCE.valueOf(settings.VALUE);
        } else {
            selectedTileSource = MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE;
        }
        if (selectedTileSource != MapFragmentOSM.TILE_SOURCE.OFFLINE) {
            map.setTileProvider(getOnlineTileProvider(context, selectedTileSource));
            map.setUseDataConnection(true);
        } else {
            OfflineTileProvider offlineTileProvider = getOfflineTileProvider(context);
            // The offline provider is used only when at least one archive was loaded. The data
            // connection is then turned off, so tiles come only from the files.
            if (offlineTileProvider != null && offlineTileProvider.getArchives() != null
                    && offlineTileProvider.getArchives().length != 0) {
                map.setTileProvider(offlineTileProvider);
                map.setUseDataConnection(false);
                this.selectedTileSource = selectedTileSource;
            } else {
                // no offline map available, fall back to the default online source
                LovciVrcholu.getDatabaseHelper().updateCommonSettings("map_source", MapFragmentOSM.TILE_SOURCE.BULB_HIKEBIKE.name());
                // The recursion stops after one step, because the setting now names BULB_HIKEBIKE,
                // which takes the online branch.
                setTileProvider(context, map);
                return;
            }
        }
    }

    public boolean motionLock = false;

    /**
     * Records the source in the field, then chooses NORMAL or the Bulb source. Any other value
     * keeps the Bulb source assigned at the start.
     */
    private MapTileProviderBasic getOnlineTileProvider(Context context, MapFragmentOSM.TILE_SOURCE tileSource) {
        Log.v("MDC", "returning new online tilesource");
        selectedTileSource = tileSource;
        OnlineTileSourceBase osmTileSource = TileSources.getBulbTileSource();
        switch (tileSource) {
            case NORMAL:
                osmTileSource = TileSources.getNormalTileSource();
                break;
            case BULB_HIKEBIKE:
                osmTileSource = TileSources.getBulbTileSource();
                break;
        }

        SqlTileWriter sqlTileWriter = new SqlTileWriter();
        // Purging the SQL tile cache drops tiles stored from the previously used source.
        sqlTileWriter.purgeCache();

        return new MapTileProviderBasic(context, osmTileSource);
    }

    private OfflineTileProvider getOfflineTileProvider(Context context) {

        // Returns null when no offline map files are found, which sends setTileProvider to its
        // fallback branch.
        File[] files = Tools.getOfflineMapFiles(context);
        if (files != null && files.length != 0) {
            Log.v("MDC", "returning new offline tilesource");
            return new OfflineTileProvider(new IRegisterReceiver() {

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
        } else {
            Log.v("MDC", "initOfflineSource any single offline map is not present");
        }
        return null;
    }

    /**
     * The preload box is built from the four edges of the given box, so the argument must not be
     * null.
     */
    public void setMapBoundingBox(BoundingBox mapBoundingBox) {
        this.mapBoundingBox = mapBoundingBox;
        this.mapBoundingBoxPreload = new BoundingBox(
                mapBoundingBox.getLatNorth() - (0 * 0.1),
                mapBoundingBox.getLonEast() - (0 * 0.1),
                mapBoundingBox.getLatSouth() + (0 * 0.1),
                mapBoundingBox.getLonWest() + (0 * 0.1)
        );
    }

    /**
     * Only logs how many cached places lie inside the preload box; it changes nothing. The count
     * is 0 while places or the box is unset.
     */
    public void countMarkersInBounds() {
        int inBounds = 0;
        if (places != null && mapBoundingBoxPreload != null) {
            for (Place place : places) {
                if (mapBoundingBoxPreload.contains(place.getGeoPoint())) {
                    inBounds++;
                }
            }
        }
        Log.v("", "zoom:" + lastZoom + " -> countMarkersInBounds:" + inBounds);
    }

    public void showOnlyMarkersInBounds() {
    }

    /**
     * Returns the cached place marker lying exactly at the given position, or null when there is
     * none (or no markers were cached yet).
     */
    public Marker getMarkerOnPosition(GeoPoint geoPoint) {
        if (markers == null) return null;
        // Checks every marker in turn, and when several share a position, whichever comes first in
        // the map's iteration is returned.
        for (Marker marker : markers.values()) {
            if (marker.getPosition().equals(geoPoint)) return marker;
        }
        return null;
    }

    /**
     * Creates the data on first access, so callers never get null. clearMapCache replaces it with
     * a new instance, so references held from before no longer match the cache.
     */
    public MapFilterData getMapFilterData() {
        if (mapFilterData == null) {
            mapFilterData = new MapFilterData();
        }
        return mapFilterData;
    }
}
