/*
 * Keeps a place's on-screen geometry for the peak panorama. calculate must run before the getters
 * are read, while the overlay fills peakTopPoint and color during drawing.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.graphics.Point;

import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;

import org.osmdroid.util.GeoPoint;

class PeakHolder
{
	Place place;
	private double angle;
	private float height;
	private float xRaw;
	Point peakTopPoint;

	int color;

	public PeakHolder(Place place)
	{
		this.place = place;
	}

	public PeakHolder(Place place, Point peakTopPoint, int color)
	{
		this.place = place;
		this.peakTopPoint = peakTopPoint;
		this.color = color;
	}

	public void calculate(GeoPoint locU, int height, float maxHeight, float minAngle, float px)
	{
		angle = locU.bearingTo(place.getGeoPoint()) + 360;
		// Maps the place's height onto view y: view 800, maxHeight 1600, place 800 gives 800 -
		// 0.5*800 = 400, and the tallest peak lands at y 0.
		this.height = height - ((height / maxHeight) * place.height);
		// Degrees past the window's left edge times pixels per degree: angle 460, minAngle 417.5,
		// px 10 gives xRaw 425.
		xRaw = (float) ((angle - minAngle) * px);
	}

	public double getAngle()
	{
		return angle;
	}

	public float getHeight()
	{
		return height;
	}

	public float getxRaw()
	{
		return xRaw;
	}
}
