/*
 * Stands in for RadiusMarkerClusterer of the osmbonuspack clustering library, which no registry here
 * serves: a small replacement of the part of its API this project uses, written for this project.
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that shows its markers grouped: markers lying within a radius of screen pixels of each
 * other become one cluster marker showing their count, a lone marker is drawn as itself. The
 * groups are rebuilt when the zoom changes or after invalidate().
 */
public class RadiusMarkerClusterer extends Overlay {

    private final Context mContext;
    private final ArrayList<Marker> mItems = new ArrayList<>();
    private final List<Marker> mDisplayed = new ArrayList<>();
    private final int mRadiusInPx;
    private Bitmap mClusterIcon;
    private double mLastZoom = -1;

    public RadiusMarkerClusterer(Context ctx) {
        mContext = ctx;
        // Without setIcon this stub paints a plain filled circle behind the count, whereas the
        // library's constructor already sets a bundled cluster icon of its own.
        mRadiusInPx = (int) (50 * ctx.getResources().getDisplayMetrics().density);
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /**
     * The markers of this overlay; changes made to the list show after invalidate().
     */
    public ArrayList<Marker> getItems() {
        return mItems;
    }

    /**
     * Makes the next draw group the markers again.
     */
    public void invalidate() {
        mLastZoom = -1;
    }

    /**
     * Background of the cluster markers; the count is printed on it.
     */
    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    /**
     * Builds the marker shown for a cluster of two or more markers: the cluster icon with the
     * number of markers in its middle.
     */
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        int size = (int) (40 * mContext.getResources().getDisplayMetrics().density);
        Bitmap icon = mClusterIcon != null ? mClusterIcon.copy(Bitmap.Config.ARGB_8888, true) : Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mClusterIcon == null) {
            paint.setColor(Color.rgb(0x30, 0x60, 0xC0));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(icon.getHeight() * 0.4f);
        canvas.drawText("" + cluster.getSize(), icon.getWidth() / 2f, icon.getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);

        Marker marker = new Marker(mapView);
        marker.setPosition(cluster.getPosition());
        marker.setIcon(new BitmapDrawable(mContext.getResources(), icon));
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        marker.setInfoWindow(null);
        return marker;
    }

    /**
     * Groups the markers greedily: each marker not yet grouped starts a cluster at its position,
     * which takes every later ungrouped marker within the radius.
     */
    private void cluster(MapView mapView) {
        mDisplayed.clear();
        Projection projection = mapView.getProjection();
        List<Marker> items = new ArrayList<>(mItems);
        Point[] pixels = new Point[items.size()];
        for (int i = 0; i < items.size(); i++) {
            pixels[i] = projection.toPixels(items.get(i).getPosition(), null);
        }
        boolean[] grouped = new boolean[items.size()];
        long radius2 = (long) mRadiusInPx * mRadiusInPx;
        for (int i = 0; i < items.size(); i++) {
            if (grouped[i]) continue;
            StaticCluster cluster = new StaticCluster(items.get(i).getPosition());
            cluster.add(items.get(i));
            for (int j = i + 1; j < items.size(); j++) {
                long dx = pixels[j].x - pixels[i].x;
                long dy = pixels[j].y - pixels[i].y;
                if (!grouped[j] && dx * dx + dy * dy <= radius2) {
                    grouped[j] = true;
                    cluster.add(items.get(j));
                }
            }
            mDisplayed.add(cluster.getSize() == 1 ? cluster.getItem(0) : buildClusterMarker(cluster, mapView));
        }
        mLastZoom = mapView.getZoomLevelDouble();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) return;
        // The stub regroups at every zoom level, whereas the library keeps a maximum clustering
        // zoom level above which each marker is shown on its own.
        if (mLastZoom != mapView.getZoomLevelDouble()) cluster(mapView);
        for (Marker marker : mDisplayed) {
            marker.draw(canvas, mapView, false);
        }
    }

    /**
     * A tap goes to the top-most shown marker (or cluster marker) under it.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (int i = mDisplayed.size() - 1; i >= 0; i--) {
            if (mDisplayed.get(i).onSingleTapConfirmed(event, mapView)) return true;
        }
        return false;
    }
}
