/*
 * Stands in for StaticCluster of the osmbonuspack clustering library, which no registry here serves:
 * a small replacement of the part of its API this project uses, written for this project.
 */
package org.osmdroid.bonuspack.clustering;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The markers of one cluster and the position where the cluster is shown.
 */
public class StaticCluster {

    private final GeoPoint mCenter;
    private final List<Marker> mItems = new ArrayList<>();

    public StaticCluster(GeoPoint center) {
        mCenter = center;
    }

    /**
     * Returns nothing in this stub, whereas the library's add returns the boolean result of adding
     * to its list.
     */
    public void add(Marker marker) {
        mItems.add(marker);
    }

    public int getSize() {
        return mItems.size();
    }

    public Marker getItem(int index) {
        return mItems.get(index);
    }

    public GeoPoint getPosition() {
        return mCenter;
    }
}
