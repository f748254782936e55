/*
 * Draws an elevation profile for a route: grey axes along the bottom and left, a line through the
 * point altitudes scaled between hMin and hMax, and, when a listener is set, a vertical marker at
 * the selected point. setData fills the points and works out the altitude range with headroom. A
 * move or a release maps the touch x to a point index, stores it in selectedPoint, notifies the
 * listener and redraws. init, which builds the paints and the touch handler, runs only from the
 * constructors that take attributes, and nothing is drawn until setData has supplied both an
 * activity and a direction.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Direction;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnDirectionPointSelectedListener;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class DirectionGraphView extends View {

    private static final String TAG = "DirectionGraphView";
    private Activity mainActivity;
    private Paint paintBorders;
    private Paint paintTemp;
    private Direction direction;
    /**
     * The vertical scale bounds, reset and recomputed by each setData.
     */
    double hMin = Double.MAX_VALUE, hMax = Double.MIN_VALUE;

    /**
     * An 8dp inset in pixels, used for the axes and added to every x and subtracted from every y.
     */
    int pading;

    public DirectionGraphView(Context context) {
        super(context);
    }

    public DirectionGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DirectionGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public DirectionGraphView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init(){
        // Layout-editor previews return here, without paints or a touch listener.
        if (isInEditMode()) return;

        setOnTouchListener(onTouchListener);

        pading = Tools.convertDpToPx(getContext(), 8);

        paintBorders = new Paint();
        paintBorders.setColor(Color.GRAY);
        paintBorders.setStrokeWidth(Tools.convertDpToPx(getContext(), 2));

        paintTemp = new Paint();
        paintTemp.setColor(getContext().getResources().getColor(R.color.weather_temp));
        paintTemp.setStrokeWidth(Tools.convertDpToPx(getContext(), 1));

    }

    /**
     * Wraps the raw points in a new Direction. Range example: altitudes from 300 to 450 span 150,
     * which is under 200, so hMax becomes 500; altitudes from 300 to 800 span 500, so hMax becomes
     * 1050; in both cases hMin becomes 290.
     */
    public void setData(Activity mainActivity, List<GeoPoint> geoPoints){
        this.mainActivity = mainActivity;

        this.direction = new Direction();
        direction.setGeoPoints(geoPoints);

        hMin = Double.MAX_VALUE;
        hMax = Double.MIN_VALUE;

        for (GeoPoint g : geoPoints){
            if (g.getAltitude() > hMax) hMax = g.getAltitude();
            if (g.getAltitude() < hMin) hMin = g.getAltitude();
        }

        if (hMax - hMin < 200) hMax += 50;
        else hMax += 250;

        hMin -= 10;

        Log.v(TAG, "hMax:" + hMax + ", hMin:" + hMin);
    }

    /**
     * Same range rule as the list variant, applied to the direction's route points.
     */
    public void setData(Activity mainActivity, Direction direction){
        this.mainActivity = mainActivity;

        this.direction = direction;

        hMin = Double.MAX_VALUE;
        hMax = Double.MIN_VALUE;

        for (GeoPoint g : direction.getRouteGeopoints()){
            if (g.getAltitude() > hMax) hMax = g.getAltitude();
            if (g.getAltitude() < hMin) hMin = g.getAltitude();
        }

        if (hMax - hMin < 200) hMax += 50;
        else hMax += 250;

        hMin -= 10;

        Log.v(TAG, "hMax:" + hMax + ", hMin:" + hMin);
    }

    private OnDirectionPointSelectedListener listener;

    public void setListener(OnDirectionPointSelectedListener listener){
        this.listener = listener;
    }

    private void fireSelectedItemListener(){
        // Reports the point at the index most recently chosen by touch.
        if (listener != null) listener.onDirectionPoint(direction.getRouteGeopoints().get(selectedPoint));
        else Log.v(TAG, "hourSelectedListener is null");
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Both must be set; until then the default View drawing is used.
        if (mainActivity != null && direction != null) {
            drawBorders(canvas);
            drawHeightLine(canvas);
            if (listener != null) drawSelectedPosition(canvas);
        }
        else {
            super.onDraw(canvas);
        }
    }

    private void drawBorders(Canvas canvas){
        // The bottom axis runs from the inset to the full width; the left axis stands at x equal
        // to the inset.
        canvas.drawLine(pading, canvas.getHeight() - pading, canvas.getWidth(), canvas.getHeight()-pading, paintBorders);
        canvas.drawLine(pading, pading, pading, canvas.getHeight()-pading, paintBorders);
    }

    /**
     * Reused for every segment so that onDraw creates no objects per frame.
     */
    Point start = new Point();
    Point end = new Point();


    int selectedPoint = 0;

    private void drawHeightLine(Canvas canvas) {
        for (int i = 0; i < direction.getRouteGeopoints().size() - 1; i++) {
            final GeoPoint g1 = direction.getRouteGeopoints().get(i);
            final GeoPoint g2 = direction.getRouteGeopoints().get(i+1);

            // Each point gets a slot of width/size. For example, with a width of 1000 and 10
            // points, point 3 sits at 300 plus the inset.
            start.x = (int)(((float)canvas.getWidth() / (float) direction.getRouteGeopoints().size()) * i) + pading;
            // Maps altitude linearly, with hMin at the bottom and hMax at the top, shifted up by
            // the inset. Example: with a height of 500, hMin 290, hMax 500 and altitude 395,
            // 500/210*105 is 250, so y is 250 minus the inset.
            start.y = -pading +
                    canvas.getHeight() - (int)((((float)canvas.getHeight() / (float)(hMax-hMin)) * (g1.getAltitude()-hMin)));

            end.x = pading + (int)(((float)canvas.getWidth() / (float) direction.getRouteGeopoints().size()) * (i+1));
            end.y = -pading +
                    canvas.getHeight() - (int)((((float)canvas.getHeight() / (float)(hMax-hMin)) * (g2.getAltitude()-hMin)));

            canvas.drawLine(start.x, start.y, end.x, end.y, paintTemp);
        }
    }

    private void drawSelectedPosition(Canvas canvas){
        // Uses the same x formula as drawHeightLine, so the marker passes through the selected
        // point.
        float left = pading + (int)(((float)canvas.getWidth() / (float) direction.getRouteGeopoints().size()) * selectedPoint);
        canvas.drawLine(left, pading, left, canvas.getHeight() - pading, paintTemp);
    }

    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The point count as a float, so that the slot width below keeps its fraction.
            float oneHour = direction.getRouteGeopoints().size();
            float itemWidth = v.getWidth() / oneHour;

            // ACTION_DOWN selects nothing but is still consumed below, so the MOVE and UP events
            // that follow are delivered here.
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {

                for (int i = 0; i < direction.getRouteGeopoints().size(); i++) {
                    int startCood = pading + (int) (itemWidth * i);
                    int curWidth = (int) (itemWidth / 2);

                    // Slot i runs from half a slot before point i to half a slot before point i+1,
                    // which picks the nearest point. For example, with an itemWidth of 100 and an
                    // inset of 20, i=2 covers x from 170 up to 270. A touch outside every slot
                    // leaves the selection unchanged.
                    if (event.getX() >= (startCood - curWidth) && event.getX() < (pading + (int)(itemWidth * (i+1)) - curWidth)) {
                        selectedPoint = i;
                        fireSelectedItemListener();
                        invalidate();
                        break;
                    }
                }
            }
            return true;
        }
    };
}
