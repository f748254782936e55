/*
 * Extends the osmdroid rotation gesture overlay to notify an OnRotateListener, without the angle,
 * after each rotation step and also after every touch event that passes through the overlay,
 * whether or not it rotated.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.view.MotionEvent;

import cz.jaldenix.lovcivrcholu.utils.listeners.OnRotateListener;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class MyRotationGestureOverlay extends RotationGestureOverlay
{
	private OnRotateListener onRotateListener;

	public MyRotationGestureOverlay(MapView mapView)
	{
		super(mapView);
	}

	@Override
	public void onRotate(float rotationDegree)
	{
		super.onRotate(rotationDegree);

		if (onRotateListener != null)
		{
			onRotateListener.onRotate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		boolean result = super.onTouchEvent(event, mapView);

		if (onRotateListener != null)
		{
			onRotateListener.onRotate();
		}

		return result;
	}

	public void setOnRotateListener(OnRotateListener onRotateListener)
	{
		this.onRotateListener = onRotateListener;
	}
}
