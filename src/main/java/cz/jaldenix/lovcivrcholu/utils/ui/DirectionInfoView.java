/*
 * Shows a panel with a route's title, distance and time, climb and descent figures, an elevation
 * graph and four buttons for choosing how to travel. A caller sets its listeners, then calls
 * showDirectionInfo with a Direction. When the route has no usable altitudes yet, the panel shows
 * a waiting view and starts a one-shot ten-second timer that fires the refresh listener, so the
 * caller can call showDirectionInfo again. hideDirectionInfo, which the delete icon also reaches,
 * hides the panel, cancels the pending timer and notifies the dismiss listener. The mode buttons
 * keep exactly one icon activated, and getSelectedType reads that state back as a profile string.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Direction;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.BasicListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.DirectionTypeListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnDirectionPointSelectedListener;

import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

public class DirectionInfoView extends RelativeLayout {

    /**
     * Holds the pending one-shot refresh timer, or null when none is pending. showDirectionInfo
     * with good altitudes and hideDirectionInfo both cancel and clear it.
     */
    private Timer directionTimer;
    private BasicListener refreshListener;
    private OnDirectionPointSelectedListener listener;
    /**
     * Notified from hideDirectionInfo, and only when set.
     */
    private PopupWindow.OnDismissListener listener2;
    private Direction direction;
    private Activity activity;
    private DirectionTypeListener directionTypeListener;

    RelativeLayout directionInfo;

    TextView directionTitle;
    TextView directionDistanceTime;
    ImageView directionDelete;

    LinearLayout directionPitchDescent;
    TextView pitch;
    TextView descent;

    DirectionGraphView directionGraph;
    TextView directionGraphWait;

    ImageView type_hike;
    ImageView type_walk;
    ImageView type_bike;
    ImageView type_car;

    public DirectionInfoView(Context context) {
        this(context, null);
    }

    public DirectionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        final int count = ta.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = ta.getIndex(i);

            switch (attr) {
            }
        }
        ta.recycle();
    }

    /**
     * Inflates the layout into this view and caches its children. It runs in the constructor
     * because every other method reads these fields. Hiking is activated first, so getSelectedType
     * returns the hiking profile until the user taps another mode.
     */
    private void init() {
        inflate(getContext(), R.layout.direction_info,  this);
        directionInfo = findViewById(R.id.directionInfo);
        directionTitle = findViewById(R.id.directionTitle);
        directionDistanceTime = findViewById(R.id.directionDistanceTime);

        directionPitchDescent = findViewById(R.id.directionPitchDescent);
        pitch = findViewById(R.id.pitch);
        descent = findViewById(R.id.descent);

        directionDelete = findViewById(R.id.directionDelete);

        directionGraph = findViewById(R.id.directionGraph);
        directionGraphWait = findViewById(R.id.directionGraphWait);

        type_hike = findViewById(R.id.type_hike);
        type_walk = findViewById(R.id.type_walk);
        type_bike = findViewById(R.id.type_bike);
        type_car = findViewById(R.id.type_car);

        type_hike.setOnClickListener(typeClick);
        type_walk.setOnClickListener(typeClick);
        type_bike.setOnClickListener(typeClick);
        type_car.setOnClickListener(typeClick);

        type_hike.setActivated(true);
    }

    /**
     * All four mode icons share this listener. It clears every icon first, so only the tapped one
     * ends up activated, and then reports the new profile string. directionTypeListener must be
     * set before the first tap, because it is called without a null check.
     */
    View.OnClickListener typeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            type_hike.setActivated(false);
            type_walk.setActivated(false);
            type_bike.setActivated(false);
            type_car.setActivated(false);

            if (v == type_hike) {
                type_hike.setActivated(true);
                directionTypeListener.onEvent(getSelectedType());
            } else if (v == type_walk) {
                type_walk.setActivated(true);
                directionTypeListener.onEvent(getSelectedType());
            } else if (v == type_bike) {
                type_bike.setActivated(true);
                directionTypeListener.onEvent(getSelectedType());
            } else {
                type_car.setActivated(true);
                directionTypeListener.onEvent(getSelectedType());
            }
        }
    };

    /**
     * Fills the panel from direction and remembers direction and activity. When turned is true,
     * the panel is not shown again and the altitude rows keep their current visibility before the
     * checks below. point is not read here.
     */
    public void showDirectionInfo(Activity activity, boolean turned, GeoPoint point, Direction direction) {
        this.direction = direction;
        this.activity = activity;

        // The placeholders #title, #km and #time in the string resources are replaced by plain
        // text substitution. The duration is multiplied by 1.5 before formatting, so a summary
        // duration of 3600 is formatted as 5400. The distance is formatted with 2 as the second
        // argument.
        directionTitle.setText(getContext().getString(R.string.direction_title).replace("#title", direction.place.title));
        directionDistanceTime.setText(getContext().getString(R.string.direction_km_in)
                .replace("#km", Tools.formatDistance(direction.getProperties().summary.distance, 2))
                .replace("#time", Tools.formatDuration(direction.getProperties().summary.duration * 1.5)));

        if (!turned) {
            Tools.showView(this);
        }

        directionDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDirectionInfo();
            }
        });

        if (!turned) {
            directionPitchDescent.setVisibility(GONE);
            directionGraph.setVisibility(GONE);
            directionGraphWait.setVisibility(GONE);
        }

        // With good altitudes, the whole altitude block is shown and any pending refresh timer is
        // cancelled, because no further retry is needed. The totals are cast to int, so 123.9
        // shows as 123 m.
        if (direction.hasAltitudeOk()) {
            pitch.setText((int)direction.getTotalPitch() + " m");
            descent.setText((int)direction.getTotalDescent() + " m");

            Tools.showView(directionPitchDescent);
            directionGraph.setData(activity, direction);
            Tools.showView(directionGraph);
            directionGraphWait.setVisibility(GONE);

            if (directionTimer != null) {
                directionTimer.cancel();
                directionTimer = null;
            }
        } else {
            // Without altitudes, a waiting view is shown and one task is scheduled for 10000 ms
            // later. java.util.Timer runs the task on its own background thread, so
            // refreshListener is called off the main thread, and only if it has been set by then.
            Tools.showView(directionGraphWait);

            directionTimer = new Timer();
            directionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (refreshListener != null) {
                        refreshListener.onEvent();
                    }
                }
            }, 10000);
        }
    }

    /**
     * Can be called when no timer is pending. The dismiss listener is notified on every call.
     */
    public void hideDirectionInfo() {
        Tools.hideView(this);
        if (directionTimer != null) {
            directionTimer.cancel();
            directionTimer = null;
        }

        if (listener2 != null) {
            listener2.onDismiss();
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener2) {
        this.listener2 = listener2;
    }

    public void setOnDirectionPointSelectedListener(OnDirectionPointSelectedListener listener) {
        this.listener = listener;
        // The same listener is also handed to the graph view.
        directionGraph.setListener(listener);
    }

    public void setOnRefreshListener(BasicListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setOnDirectionTypeListener(DirectionTypeListener listener) {
        this.directionTypeListener = listener;
    }

    /**
     * Checks the icons in a fixed order and falls back to the car profile when none of the first
     * three is activated.
     */
    public String getSelectedType() {
        if (type_hike.isActivated()) {
            return "foot-hiking";
        } else if (type_walk.isActivated()) {
            return "foot-walking";
        } else if (type_bike.isActivated()) {
            return "cycling-regular";
        } else {
            return "driving-car";
        }
    }
}
