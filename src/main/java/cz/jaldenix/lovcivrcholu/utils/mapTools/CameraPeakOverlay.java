/*
 * Draws peak labels over a camera view. Each peak gets a vertical line, its title and its height.
 * The line sits where the bearing from the user's position falls inside the horizontal field of
 * view around the current azimuth. The four-argument setData must run first: until it sets the
 * activity, fragment, field of view and position, onDraw draws nothing of its own. A pinch
 * rescales only the horizontal field of view and redraws. Each draw also records which peak lies
 * nearest the screen centre.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.activities.fragments.CameraFragment;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class CameraPeakOverlay extends View{
    private MainActivity mainActivity;
    private CameraFragment cameraFragment;
    private List<Place> peaks;
    /**
     * The working field of view. Its x is originalFov.x times mScaleFactor and its y is left
     * unscaled.
     */
    private PointF fov;
    private PointF originalFov;
    /**
     * Read once in setData and not refreshed while drawing.
     */
    private GeoPoint locU;
    private double HFOVDEG;

    private ScaleGestureDetector mScaleDetector;
    /**
     * A cumulative pinch multiplier, held between 0.1 and 5 by ScaleListener.
     */
    private double mScaleFactor = 1.0;

    private Paint paint;

    /**
     * Like the constructors taking attributes, this one calls init() to set up the paint and
     * pinch handling.
     */
    public CameraPeakOverlay(Context context) {
        super(context);
        init();
    }

    public CameraPeakOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraPeakOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CameraPeakOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // The touch listener always returns true, so every touch is taken and only pinch gestures
        // have any effect.
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleDetector.onTouchEvent(event);

                return true;
            }
        });

        paint = new Paint();
        paint.setColor(Color.RED);
        // The layout editor skips the dp conversion and keeps the Paint's default stroke and text
        // size.
        if (!isInEditMode()) {
            paint.setStrokeWidth(Tools.convertDpToPx(getContext(), 1.0f));
            paint.setTextSize(Tools.convertDpToPx(getContext(), 16.0f));
        }
    }

    /**
     * fov gets its own PointF, so pinching never changes originalFov. If getLastKnownPosition
     * returns null, drawing stays off until this is called again.
     */
    public void setData(CameraFragment cameraFragment, MainActivity mainActivity, List<Place> peaks, PointF fov){
        this.cameraFragment = cameraFragment;
        this.peaks = peaks;
        this.mainActivity = mainActivity;
        this.originalFov = fov;
        this.fov = new PointF(fov.x, fov.y);
        locU = mainActivity.getLastKnownPosition();
    }

    /**
     * Replaces only the peak list. The position and field of view stay as they are.
     */
    public void setData(List<Place> peaks){
        this.peaks = peaks;
    }

    /**
     * The peak nearest the centre and its angle. They stay valid after a draw and are seeded again
     * at the start of each draw.
     */
    Place centerPlace;
    double centerPlaceAngle;
    @Override
    protected void onDraw(Canvas c) {
        if ((mainActivity != null) && (peaks != null) && (locU != null)) {
            // cameraFragment is not checked here. The four-argument setData sets it together with
            // mainActivity.
            final float azimuth = cameraFragment.getAzimuth();
            // Edges and the centre get the same +360 offset; peaks are placed around the centre.
            // Example: azimuth 90, fov.x 60, width 1080 gives begin 420 and ratio 18. A peak at bearing 100 lands at x =
            // (460-420)*18 = 720.
            final float begin = azimuth - fov.x / 2 + 360;
            final float center = azimuth + 360;
            final float end = azimuth + fov.x / 2 + 360;
            final float ratio = getWidth() / (end - begin);

            // The line spacing is the text size plus 3 px. Each peak uses two lines and moves the
            // next label down, so with a text size of 48 the labels start at y 51, 153, 255 and so
            // on.
            int metrics = (int) (paint.getTextSize() + 3);
            int height = 0 + metrics;

            int centerX = getWidth()/2;

            if (peaks.size() > 0) {
                // The first peak is the starting candidate that the loop compares against.
                centerPlace = peaks.get(0);
                if (centerPlace != null) {
                    centerPlaceAngle = center + Tools.bearingOffset(locU.bearingTo(centerPlace.getGeoPoint()), azimuth);
                }
            }

            int inIndex = 1;
            for (Place place : peaks){
                // inIndex runs 1, 3, 5 and so on, so inIndex/2 gives the loop position 0, 1, 2 and
                // so on.
                setPaintColor(paint, inIndex/2, peaks.size());
                // The bearing as seen from the centre, its difference to the azimuth wrapped into
                // -180..180, so a peak at 352 with azimuth 10 lies 18 degrees left of the centre.
                final double whereIsPeak = center + Tools.bearingOffset(locU.bearingTo(place.getGeoPoint()), azimuth);

                // Peaks outside the field of view get an x below 0 or beyond the width and are
                // drawn off screen.
                final float peakPointX = (float) (ratio * (whereIsPeak - begin));
                final float x = 0 + peakPointX;

                final float y = 0+height;

                float peakPointY = getHeight();

                // The line runs from the top of the title text down to the bottom of the view.
                c.drawLine(x, y - metrics, x, peakPointY, paint);
                c.drawText(place.title, x + 5, y, paint);
                c.drawText(place.height + "m.n.m", x + 5, y + metrics, paint);

                // A peak replaces the candidate only when it is strictly closer to the centre
                // angle, so on a tie the earlier peak stays.
                if (Math.abs(whereIsPeak - center) < Math.abs(centerPlaceAngle - center)) {
                    centerPlace = place;
                    centerPlaceAngle = whereIsPeak;
                }
                float sizeCorrectionFactor = 0.6f;
                // The marker x is pushed away from the centre by 60 percent of its offset. With x
                // 720 and centerX 540 this gives 720 + 180 × 0.6 = 828.
                float wCalc = x + (x-centerX)*sizeCorrectionFactor;

                double hCoord = locU.getAltitude();
                int hTop = place.height;
                double angle = cameraFragment.getPitch();

                double horizontalDistance =  locU.distanceToAsDouble(centerPlace.getGeoPoint());

                int h = centerPlace.height;
                double hPhone = locU.getAltitude();
                int tga = (int) (horizontalDistance*(Math.tan(Math.toRadians(fov.y/2))));

                double TR = tga-(locU.getAltitude()-h);
                double TL = -tga-(locU.getAltitude()-h);

                // A dot of radius 5 is drawn on the bottom edge at the shifted x.
                c.drawCircle(wCalc,peakPointY,5,paint);

                height+=2*metrics;
                inIndex = inIndex + 2;
            }
        }else{
            // Without data only the base View drawing runs.
            super.onDraw(c);
        }
        return;
    }

    /**
     * Integer division is used. With total 5 the step is 51, so position 0 gives 255 and pure red,
     * while position 2 gives 357, then blue 101 and colour (255, 0, 101). With more than 255 peaks
     * the step is 0 and every peak is red.
     */
    private void setPaintColor(Paint paint, int position, int total){
        //červený přechod
        int blue = 255/total*position+255;
        int green = 0;
        int red = 255;
        if (blue > 255){
            green=green+0;
            blue=blue-256;
        }else{
            red=blue;
            blue=0;
        }
        paint.setColor(Color.rgb(red,green,blue));
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor builds up across gestures, so two pinches of 1.5 give 2.25 before
            // clamping.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
            // A larger factor widens the view angle and draws peaks closer together: originalFov.x
            // 60 with factor 2 gives 120. originalFov is null until the four-argument setData
            // runs.
            fov = new PointF((float) (originalFov.x*mScaleFactor), originalFov.y);

            invalidate();
            return true;
        }
    }

    public double getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * fov is not rebuilt and no redraw happens. The new value takes effect at the next pinch,
     * which multiplies from it.
     */
    public void setScaleFactor(double mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }
}
