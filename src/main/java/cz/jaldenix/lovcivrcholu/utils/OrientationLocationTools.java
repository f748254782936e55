/*
 * Static helpers with no state. distance combines a haversine ground distance with the height
 * difference, formatDistance passes its work to Library, and the other methods ask the system
 * about location providers, mock locations and apps that request the mock-location permission.
 */
package cz.jaldenix.lovcivrcholu.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import cz.jaldenix.bulbtools.Library;

import java.util.ArrayList;
import java.util.List;

/**
 * Location helpers: distances between points, location state and mock-location checks.
 */
public class OrientationLocationTools {

    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final String MOCK_LOCATION_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION";

    /**
     * Distance in metres: haversine over the ground, combined with the height difference. The
     * arguments are both latitudes, then both longitudes, then both elevations in metres.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        // Worked case: lat 50 and 51 at the same longitude give a = sin²(0.5°) and a ground
        // distance of about 111195 m, one degree on the 6371 km sphere; with elevations 1000 and
        // 1600 the result is sqrt(111195² + 600²), about 111197 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle and stays stable when a is
        // near 0 or 1.
        double ground = EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The order of the elevations does not matter because the difference is squared; two equal
        // points give 0.
        double height = el1 - el2;
        return Math.sqrt(ground * ground + height * height);
    }

    /**
     * Metres as "850 M" or "1,5 KM" text.
     */
    public static String formatDistance(float metres) {
        return Library.formatDistance(metres);
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Other providers, such as the passive one, are not counted.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the location comes from a mock provider. Without a location, only the old global
     * "allow mock locations" setting (before API 23) is checked.
     */
    public static boolean isMockLocationOn(Location location, Context context) {
        if (location != null) {
            // isMock exists from Android 12 (API 31); older systems use isFromMockProvider.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
        }
        // From Android 6 the global setting is not read, so without a location the answer there is
        // always false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    /**
     * Package names of the installed non-system apps, other than this one, that request the mock
     * location permission. Never null.
     */
    public static List<String> getListOfFakeLocationApps(Context context) {
        List<String> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // Packages with no requested permissions, this app and system apps are skipped; a
            // package without applicationInfo is treated as not a system app.
            if (info.requestedPermissions == null || info.packageName.equals(context.getPackageName())
                    || (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0))
                continue;
            for (String permission : info.requestedPermissions) {
                if (MOCK_LOCATION_PERMISSION.equals(permission)) {
                    Log.v("OrientationLocationTools", "mock location app: " + info.packageName);
                    apps.add(info.packageName);
                    // break stops at the first match, so each package is added only once.
                    break;
                }
            }
        }
        return apps;
    }
}
