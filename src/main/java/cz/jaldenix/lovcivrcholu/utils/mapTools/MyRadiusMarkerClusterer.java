/*
 * Builds cluster markers for the osmdroid bonuspack radius clusterer so that each carries its
 * StaticCluster as the related object. If a cluster click listener is set, it is attached to every
 * cluster marker built after it was set.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.content.Context;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MyRadiusMarkerClusterer extends RadiusMarkerClusterer
{
	private Marker.OnMarkerClickListener markerClusterClickListener;

	public MyRadiusMarkerClusterer(Context ctx)
	{
		super(ctx);
	}

	public void setOnMarkerClusterClickListener(Marker.OnMarkerClickListener markerClusterClickListener)
	{
		this.markerClusterClickListener = markerClusterClickListener;
	}

	@Override
	public Marker buildClusterMarker(StaticCluster cluster, MapView mapView)
	{
		Marker marker = super.buildClusterMarker(cluster, mapView);
		// Lets a click handler get back the cluster, and so its markers, from the tapped marker.
		marker.setRelatedObject(cluster);

		if (markerClusterClickListener != null)
		{
			marker.setOnMarkerClickListener(markerClusterClickListener);
		}

		return marker;
	}
}
