/*
 * Shows an osmdroid info window over the map for either a peak (Place) or another map point
 * (MapPOI); the constructor used decides which of item or mapPOI is set, and init picks its fill
 * path from that. On open, init binds the layout views, wires the click handlers and fills the
 * texts, and for a peak it also asks RatingUpdater for fresh ratings and redraws them on the UI
 * thread. For a peak, fillViewPlace starts a timer that recomputes the user's distance every 10 s
 * while the window is open, switching between the check-in button and the visitor count; onClose
 * cancels it. The host activity must be a MainActivity, since it is cast for navigation, position
 * and check-in.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapPOI;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.network.updators.RatingUpdater;
import cz.jaldenix.lovcivrcholu.utils.LatLng;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.OrientationLocationTools;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.CheckInListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.CheckInProcessListener;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnDirectionCIWClickListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class CustomInfoWindow extends InfoWindow {
    /**
     * Host screen; several methods cast it to MainActivity, so any other Activity type fails at
     * the first cast.
     */
    Activity activity;
    /**
     * When null, the window is treated as a point-of-interest window: init fills it from mapPOI
     * and the peak-only views are hidden.
     */
    public Place item;
    public MapPOI mapPOI;
    MapView map;
    /**
     * Logged user read when the window is built or rebound; fillViewPlace uses it to decide
     * whether the peak counts as visited.
     */
    User user;

    LinearLayout parent;
    RelativeLayout directions;
    RelativeLayout infoWindow;
    TextView title;
    TextView height;
    TextView points;
    TextView distance;
    TextView ratingText;
    TextView usersOnPeak;
    Button hunt_down;

    OnDirectionCIWClickListener onDirectionClickListener;


    /**
     * Owned by this window: replaced on every fillViewPlace and cancelled in onClose.
     */
    Timer updateDistanceTimer;

    public CustomInfoWindow(Activity activity, MapView mMapView, Place item, MapView map, OnDirectionCIWClickListener onDirectionClickListener) {
        super(R.layout.info_window_map2, mMapView);
        this.activity = activity;
        this.item = item;
        this.map = map;
        this.onDirectionClickListener = onDirectionClickListener;
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();

        // Root layout whose background is switched to mark a peak the user has not visited.
        parent = (LinearLayout) mView.findViewById(R.id.parent);
    }

    /**
     * Leaves item null, which makes init take the point-of-interest branch.
     */
    public CustomInfoWindow(Activity activity, MapView mMapView, MapPOI mapPOI, MapView map, OnDirectionCIWClickListener onDirectionClickListener) {
        super(R.layout.info_window_map2, mMapView);
        this.activity = activity;
        this.mapPOI = mapPOI;
        this.map = map;
        this.onDirectionClickListener = onDirectionClickListener;
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();

        parent = (LinearLayout) mView.findViewById(R.id.parent);
    }

    /**
     * Rebinds this window to another peak and host by inflating a fresh view; the view fields are
     * looked up again in init on the next open.
     */
    public void updateReferences(Activity activity, MapView mMapView, Place item, MapView map) {
        this.activity = activity;
        this.item = item;
        this.map = map;
        this.mMapView = mMapView;
        // The map's parent is passed as root for layout parameters only; the view is not attached here.
        mView = activity.getLayoutInflater().inflate(R.layout.info_window_map2, (ViewGroup) mMapView.getParent(), false);

        // Links the new view back to this window, since the replaced view's tag pointed at the old
        // layout.
        mView.setTag(this);
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();

        parent = (LinearLayout) mView.findViewById(R.id.parent);
    }

    @Override
    public void onClose() {
        // Cancelling stops the timer thread; otherwise it would keep running after close, even
        // though its task skips updates while the window is closed.
        if (updateDistanceTimer != null)
            updateDistanceTimer.cancel();
    }

    @Override
    public void onOpen(Object item) {
        // Inicializuj view infookna
        init();
    }

    private void init() {
        // With the host gone, touching its views or resources is not possible, so every info
        // window on the map and this one are closed instead of filled.
        if(activity == null || activity.isFinishing() || activity.isDestroyed()){
            Log.v("CIW", "something si wrong 1");
            InfoWindow.closeAllInfoWindowsOn(map);
            this.close();
        }

        else {
            if (mView != null) {
                // Inicializuj komponenty
                directions = (RelativeLayout) mView.findViewById(R.id.directions);
                title = (TextView) mView.findViewById(R.id.title);
                height = (TextView) mView.findViewById(R.id.height);
                points = (TextView) mView.findViewById(R.id.points);
                distance = (TextView) mView.findViewById(R.id.distance);
                ratingText = (TextView) mView.findViewById(R.id.ratingText);
                hunt_down = (Button) mView.findViewById(R.id.hunt_down);
                infoWindow = (RelativeLayout) mView.findViewById(R.id.infoWindow);
                usersOnPeak = (TextView) mView.findViewById(R.id.usersOnPeak);

                // Onclick listener na infookno
                infoWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null && item != null)
                            ((MainActivity) activity).showFragment(MainActivity.PeakDetailFragment_ID, item.id);
                        else
                            close();

                    }
                });

                // Ratings are shown first from local data, then refreshed once the update task
                // reports back; the refresh is posted to the UI thread because views may only be
                // changed there.
                if (item != null) {
                    fillViewPlace();
                    // Updatuj aktualne ratingy
                    RatingUpdater.updatePlaceOverallRatings(activity, new TaskListener() {
                        @Override
                        public void threadComplete(Runnable runnable, int taskCode, int taskStatus, String message, String code, Object optionalObject) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fillPlaceRatings();
                                }
                            });
                        }

                        @Override
                        public void taskMessage(Runnable runnable, String message) {

                        }
                    }, item);
                }


                // Onclick listener na tlacitko navigace
                directions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onDirectionClickListener != null && item != null)
                            onDirectionClickListener.onNavigate(item);
                        if (onDirectionClickListener != null && mapPOI != null)
                            onDirectionClickListener.onNavigate(mapPOI);
                        close();
                    }
                });

                if (item != null)
                    fillViewPlace();
                else
                    fillViewMapPOI();
            } else {
                // No inflated view to fill, so every info window on the map is closed.
                Log.v("CIW", "something si wrong 2");
                InfoWindow.closeAllInfoWindowsOn(map);
            }
        }
    }

    public OnDirectionCIWClickListener getOnDirectionClickListener() {
        return onDirectionClickListener;
    }

    public void setOnDirectionClickListener(OnDirectionCIWClickListener onDirectionClickListener) {
        this.onDirectionClickListener = onDirectionClickListener;
    }

    // Naplneni infookna daty peaku
    private void fillViewPlace() {
        // Only unvisited peaks change background; visited ones keep the layout's default.
        if(!LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(user, item)) {
            parent.setBackgroundResource(R.drawable.info_window_nenavstivene);
        }
        title.setText(item.title);
        height.setText(item.height + " m n.m.");
        // The string resource carries a %points% placeholder that is replaced with the peak's
        // point value.
        points.setText(activity.getString(R.string.points).replace("%points%", "" + item.points));

        // After a check-in finishes, the whole peak view is refilled so the visited background,
        // button and counts reflect the new check-in.
        if(item != null)
            hunt_down.setOnClickListener(new CheckInListener((MainActivity) activity, item, LovciVrcholu.getDatabaseHelper().getPohoriByID(item.mountainsID), new CheckInProcessListener() {
                @Override
                public void processComplete() {
                    fillViewPlace();
                }

                @Override
                public void dataPostComplete() {

                }
            }));

        // Restarted on every fill, so a refill after check-in replaces rather than stacks the
        // timer.
        createUpdateDistanceTimer();

        // Informace o hodnoceni
        OverallRating overallRating = LovciVrcholu.getDatabaseHelper().getOverallRating(item);
        if (overallRating != null) {
            if (overallRating.numOfRatings != 0)
                ratingText.setText(String.format("%,.1f", overallRating.rating / (float) overallRating.numOfRatings) + "*");
            else
                ratingText.setText("");
            // Count picks a plural form: 0 uses the "none" string, 1 the singular, 2 to 4 the few
            // form, 5 and more the many form; e.g. 3 selects users_on_peak_2_4 with %number%
            // replaced by 3.
            long ascent = overallRating.numOfUniqueAscent;
            if (ascent == 0)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_none));
            else if (ascent == 1)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_1).replace("%number%", "" + ascent));

            // 2-4 navstevy
            else if (ascent > 1 && ascent < 5)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_2_4).replace("%number%", "" + ascent));

                // více než 4 navstevy
            else if (ascent > 4)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_5).replace("%number%", "" + ascent));
        } else {
            // With no stored rating both views are hidden; fillPlaceRatings shows ratingText again
            // once the update brings data.
            Tools.hideView(ratingText);
            Tools.hideView(usersOnPeak);
        }
        setDistance();
    }

    /**
     * Called after the asynchronous rating update; it rereads the stored rating and does nothing
     * if the host is finishing or no rating exists. usersOnPeak visibility is left to setDistance.
     */
    private void fillPlaceRatings() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            OverallRating overallRating = LovciVrcholu.getDatabaseHelper().getOverallRating(item);
            if (overallRating == null)
                return;

            if (ratingText.getVisibility() != View.VISIBLE)
                Tools.showView(ratingText);
            if (overallRating.numOfRatings != 0)
                ratingText.setText(String.format("%,.1f", overallRating.rating / (float) overallRating.numOfRatings) + "*");
            else
                ratingText.setText("");

            // Informace o poctu uzivatelu, kteri byli na peaku
            long ascent = overallRating.numOfUniqueAscent;
            if (ascent == 0)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_none));
            else if (ascent == 1)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_1).replace("%number%", "" + ascent));

                // 2-4 navstevy
            else if (ascent > 1 && ascent < 5)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_2_4).replace("%number%", "" + ascent));

                // více než 4 navstevy
            else if (ascent > 4)
                usersOnPeak.setText(activity.getString(R.string.users_on_peak_5).replace("%number%", "" + ascent));
        }
    }

    /**
     * Recomputes distance and swaps the lower row: when the check-in button is shown the visitor
     * count is hidden, and the other way round. An unknown position (-1) makes the distance
     * invisible but keeps its layout space.
     */
    private void setDistance() {
        // Informace o vzdalenosti od uzivatele
        int distance = getDistance();
        if (distance >= 0) {
            this.distance.setText(OrientationLocationTools.formatDistance(distance));
            this.distance.setVisibility(View.VISIBLE);
        } else
            this.distance.setVisibility(View.INVISIBLE);

        hunt_down.setVisibility(showHuntButton(distance) ? View.VISIBLE : View.GONE);

        // Informace o poctu uzivatelu na peaku se zobrazi misto tlacitka
        usersOnPeak.setVisibility(showHuntButton(distance) ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true only when the user is between 0 and 150 m from the peak and the first check-in
     * returned for it, if any, is at least 24 h old; e.g. 100 m away with that check-in 20 h ago
     * gives false.
     */
    public boolean showHuntButton(int distance) {
        boolean showHuntButton = true;

        if(item == null && LovciVrcholu.getDatabaseHelper() != null)
            return false;

        List<CheckInPoint> checkInPoints = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven(item, true);
        if (checkInPoints != null && !checkInPoints.isEmpty()) {
            long time = checkInPoints.get(0).date;
            // 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int.
            showHuntButton = System.currentTimeMillis() - time >= 1000 * 60 * 60 * 24;
        }

        if (distance <= 150 && showHuntButton && distance >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * First run after 1 s, then every 10 s. TimerTask runs on the timer's own thread, so
     * setDistance is posted to the UI thread, and only while the window is open.
     */
    private void createUpdateDistanceTimer(){
        // Udelej timer na aktualizovani vzdalenosti
        if(updateDistanceTimer != null)
            updateDistanceTimer.cancel();
        updateDistanceTimer = new Timer();
        updateDistanceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(isOpen() && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDistance();
                        }
                    });
                }
            }
        }, 1000, 10000);
    }

    /**
     * Ziska vzdalenost mezi pozici uzivatele a stredem peaku
     * @return Vzdalenost mezi pozici uzivatele apeakem v metrech. -1 pokud pozice uzivatele neni znama
     */
    private int getDistance() {
        // Uses the last position known to MainActivity, so the result is only as fresh as that
        // position.
        GeoPoint lastKnownPosition = ((MainActivity) activity).getLastKnownPosition();
        LatLng item_loc = item.getLocation();
        if (lastKnownPosition != null && item_loc != null) {
            return (int) OrientationLocationTools.distance(
                    item_loc.getLatitude(),
                    lastKnownPosition.getLatitude(),
                    item_loc.getLongitude(),
                    lastKnownPosition.getLongitude(),
                    0, 0);
        } else {
            return -1;
        }
    }

    /**
     * Distance is computed once here with no timer, and the peak-only views (points, rating,
     * check-in button, visitor count) are hidden; height is cleared because a map point has none.
     */
    private void fillViewMapPOI() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            title.setText(mapPOI.title);
            height.setText("");

            // Ziskej polohu uzivatele a bodu
            GeoPoint lastKnownPosition = ((MainActivity) activity).getLastKnownPosition();
            GeoPoint source = mapPOI.getGeoPoint();
            if (lastKnownPosition != null && source != null) {
                int distance = (int) OrientationLocationTools.distance(
                        source.getLatitude(),
                        lastKnownPosition.getLatitude(),
                        source.getLongitude(),
                        lastKnownPosition.getLongitude(),
                        0, 0);
                this.distance.setText(OrientationLocationTools.formatDistance(distance));

            } else {
                // Without both positions the distance text stays hidden instead of showing a stale
                // value.
                this.distance.setVisibility(View.INVISIBLE);
            }
            points.setVisibility(View.GONE);
            ratingText.setVisibility(View.GONE);
            hunt_down.setVisibility(View.GONE);
            usersOnPeak.setVisibility(View.GONE);
        }
    }
}
