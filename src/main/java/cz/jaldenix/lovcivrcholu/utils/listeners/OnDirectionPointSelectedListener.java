/*
 * Callback that receives a map point chosen as a direction target.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners;

import org.osmdroid.util.GeoPoint;

public interface OnDirectionPointSelectedListener {
    void onDirectionPoint(GeoPoint geoPoint);
}
