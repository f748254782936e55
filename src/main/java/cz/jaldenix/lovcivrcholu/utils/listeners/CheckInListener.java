/*
 * Turns a tap on the check-in button into a stored and sent peak visit. A position is taken from
 * the first source that is there, in the order of the activity's cached geo point, its cached
 * Location, then a live GPS read, and its distance to the place is measured. Mock checks, the
 * repeat window and the distance limit are then applied in that order. A passing check-in is
 * written to the local database and counted in the place's rating, and the map marker is
 * refreshed. It is then posted to the server, and the listener hears processComplete before the
 * post and dataPostComplete after it.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners;

import android.location.Location;
import android.view.View;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.OverallRating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.OrientationLocationTools;

import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Handles the check-in button for one place. It refuses the check-in on a missing location, a mock
 * location, a repeat within 24 hours, or a distance over 150. Otherwise it saves the check-in
 * locally, updates the local rating, and sends it.
 */
public class CheckInListener implements View.OnClickListener{
    private Place place;
    private MainActivity activity;
    private Mountains pohori;
    /**
     * Optional. When set, it is notified once after the local save and once more after a server
     * answer of 200 or 999.
     */
    private CheckInProcessListener checkInProcessListener;

    public CheckInListener(MainActivity activity, Place place, Mountains pohori, CheckInProcessListener checkInProcessListener){
        super();
        this.place = place;
        this.activity = activity;
        this.pohori = pohori;
        this.checkInProcessListener = checkInProcessListener;
    }

    @Override
    public void onClick(View v) {
        GeoPoint placeGeopoint = place.getGeoPoint();
        GeoPoint nearestLoc = activity.getLastKnownGeoPoint();
        Location locationLoc = activity.getLastKnownLocation();
        GeoPoint devicePointGPS = activity.readActualGPS();

        //check null
        if (nearestLoc == null && locationLoc == null) {
            // Only the two cached sources are checked here, so a live GPS reading alone does not
            // get past this point.
            Toast.makeText(activity, R.string.location_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // 999999 means "no distance". It is also the result when the place has no geo point, and a
        // measured distance of 999999 or more counts as missing too.
        int nearestDist = 999999;
        if (placeGeopoint != null) {
            // The distance is cut to an int, so 149.9 becomes 149 and passes the limit of 150
            // applied later.
            int nearestDistTmp = nearestLoc != null ? (int) OrientationLocationTools.distance(placeGeopoint.getLatitude(), nearestLoc.getLatitude(), placeGeopoint.getLongitude(), nearestLoc.getLongitude(), 0.0, 0.0) : 999999;
            int locationDistTmp = locationLoc != null ? (int) OrientationLocationTools.distance(placeGeopoint.getLatitude(), locationLoc.getLatitude(), placeGeopoint.getLongitude(), locationLoc.getLongitude(), 0.0, 0.0) : 999999;
            int gpsDistTmp = devicePointGPS != null ? (int) OrientationLocationTools.distance(placeGeopoint.getLatitude(), devicePointGPS.getLatitude(), placeGeopoint.getLongitude(), devicePointGPS.getLongitude(), 0.0, 0.0) : 999999;

            //use the first available location source
            if (nearestDistTmp < 999999) {
                // Whichever source wins also replaces nearestLoc, so the coordinates stored with
                // the check-in come from the same source as the distance.
                nearestDist = nearestDistTmp;
            } else if (locationDistTmp < 999999) {
                nearestDist = locationDistTmp;
                nearestLoc = new GeoPoint(locationLoc.getLatitude(), locationLoc.getLongitude(), locationLoc.getAltitude());
            } else if (gpsDistTmp < 999999) {
                nearestDist = gpsDistTmp;
                nearestLoc = devicePointGPS;
            } else nearestLoc = null;
        } else nearestLoc = null;

        //check null
        if (nearestLoc == null){
            // Reached when the place has no geo point or no source gave a distance, even though a
            // cached source existed.
            Toast.makeText(activity, R.string.location_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.v("nearestLoc",nearestLoc.getLatitude()+" "+nearestLoc.getLongitude()+" distance:"+nearestDist);
        // This check always looks at the cached Location, which may be null here when the geo
        // point was the source chosen.
        boolean isLocMocked = OrientationLocationTools.isMockLocationOn(locationLoc, activity);
        // The check-in is refused if any app on the returned fake-location list is found.
        boolean isListOfFakeLocations = !OrientationLocationTools.getListOfFakeLocationApps(activity).isEmpty();

        //check time
        boolean timeFlag = false;
        // Only the first entry returned is compared with the current time.
        List<CheckInPoint> userBadges = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven(place, true);
        if (userBadges == null || userBadges.isEmpty()){
            timeFlag = true;
        }else{
            // 86400000 ms is 24 hours. A visit stored 23 hours earlier (82800000 ms) blocks the
            // check-in. A stored date in the future also gives a difference under the limit and
            // blocks it.
            if (System.currentTimeMillis()-userBadges.get(0).date < 86400000L) timeFlag = false;
            else timeFlag = true;
        }

        //check mock location
        if (isLocMocked || isListOfFakeLocations){
            // Each refusal shows one toast and returns, so only the first failed check is
            // reported.
            Toast.makeText(activity, R.string.mock_error, Toast.LENGTH_SHORT).show();
            return;
        }else{
            if (!timeFlag){
                Toast.makeText(activity, R.string.time_error, Toast.LENGTH_SHORT).show();
                return;
            }else {
                // The message replaces the %distance% placeholder with the whole-number distance,
                // for example "212".
                if (nearestDist > 150) {
                    //too far from the peak
                    Toast.makeText(activity, activity.getString(R.string.distance_error).replace("%distance%", nearestDist + ""), Toast.LENGTH_SHORT).show();
                    return;
                } else {

                    //save vrcholek
                    final CheckInPoint checkIn = LovciVrcholu.getDatabaseHelper().setVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(),place, new Date().getTime(), nearestLoc.getLongitude(),nearestLoc.getLatitude());

                    //fill data
                    OverallRating overallRating = LovciVrcholu.getDatabaseHelper().getOverallRating(place);

                    //set ascent
                    overallRating.numOfAscent++;
                    // The visit has already been saved at this point with the logged user, the
                    // current time and the chosen coordinates, longitude before latitude. The
                    // first ascent is set only while firstAscentString is null.
                    if (overallRating.firstAscentString==null){overallRating.firstAscent=checkIn;}
                    LovciVrcholu.getDatabaseHelper().updateOverallRating(overallRating);

                    //update icon
                    if (checkInProcessListener != null) checkInProcessListener.processComplete();
                    // processComplete runs before the send, so it reports local success whatever
                    // the server answers.
                    activity.getMapFragmentOSM().updateMarker(place);

                    // Sent after the local updates: the answer re-inserts the row on the network
                    // thread, which must not overlap the reads above.
                    PlaceUpdater.sendUserOnPeak(activity, new TaskListener() {
                        @Override
                        public void threadComplete(Runnable runner, int what, int erroCode, String message, String data, Object taskDetail) {
                            // 999 finishes the flow like 200 but leaves the row unsent. With any
                            // other code nothing happens, and dataPostComplete is never called.
                            if ((erroCode == 200) || (erroCode == 999)) {

                                if (erroCode == 200) {
                                    checkIn.sended = true;
                                    // The row is deleted and then inserted again so that it is
                                    // stored with sended set to true.
                                    LovciVrcholu.getDatabaseHelper().deleteUserVrcholek(checkIn);
                                    LovciVrcholu.getDatabaseHelper().insertUserVrcholek(checkIn);
                                }

                                // The callback does not run on the UI thread, so the badge refresh
                                // and the listener call are moved onto it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((LovciVrcholu) activity.getApplication()).getDataUpdater().updateBadges();
                                        if (checkInProcessListener != null) checkInProcessListener.dataPostComplete();
                                    }
                                });

                            }

                        }

                        // Progress messages from the send are ignored.
                        @Override
                        public void taskMessage(Runnable runner, String text) {
                        }
                    },checkIn);
                    return;
                }
            }
        }
    }
}
