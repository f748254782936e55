/*
 * Builds network requests about peaks, their images and user check-ins, queues them on the
 * application's DataUpdater, and writes server answers into the local database. Most public entry
 * points get the DataUpdater from the LovciVrcholu application and check the connection through
 * Tools and Library. They then either queue a task with a label or show a not-connected or
 * slow-network toast. The token-taking builders set query params or a JSON body and register
 * listeners, then return the task without running it when runNetworkTask is false; they return
 * null when the user token is null. Sync answers are arrays of id/status/item records whose status
 * picks delete, update or insert, and inserts and updates are written in batches. The static count
 * field is shared by every downloadPlaceImages call.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Library;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Class to updating Places (peaks) data
 */

public class PlaceUpdater {

    /**
     * Queues a GET /getAltitude for point p with the logged user's token; the answer goes only to
     * listener l and nothing is stored here. If the network is OK the task is queued; if it is
     * fast enough or offline, the not-connected toast is shown; only the remaining case, online
     * but slow, gets the slow-network toast, posted through runOnUiThread.
     */
    public static void findAltitude(Activity activity, TaskListener l, GeoPoint p) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // request altitude from server
        if (Tools.isNetworkOK(activity)) {
            try {
                // runNetworkTask is false so the DataUpdater queue runs the task; the dataSending
                // string is passed along as the task's label.
                data.addNetworkTask(findAltitude(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),
                        l, false, p), activity.getString(R.string.dataSending));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Tools.isNetworkSpeedOk(activity) || !Library.isOnline(activity)) {
            NotConnectedToast.showNotConnected(activity);
        }else{
            if(activity!=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Returns null when user_token is null; the token is only checked and is not added to the
     * params. Coordinates are sent as decimal strings under the keys lat and log, e.g. a latitude
     * of 49.5 becomes lat=49.5.
     */
    private static NetworkTask findAltitude(String user_token, TaskListener l, boolean runNetworkTask, GeoPoint p) throws JSONException {
        if(user_token == null){
            return null;
        }

        ArrayList<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("lat", ""+p.getLatitude()));
        params.add(new Pair("log", ""+p.getLongitude()));

        // GET with no body; the listener is optional.
        NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/getAltitude", params,null);
        if(l!=null)networkTask.addTaskListener(l);
        // With runNetworkTask false the task is only returned, so the caller decides when it runs.
        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }

    /**
     * Same connection flow as findAltitude but for /findGeographicPosition. The slow-network toast
     * is made on the calling thread here, so the method needs a thread with a Looper, normally the
     * UI thread.
     */
    public static void findGeographicPosition(Activity activity, TaskListener l, GeoPoint p) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // request geographic position from server
        if (Tools.isNetworkOK(activity)) {
            try {
                data.addNetworkTask(findGeographicPosition(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),
                        l, false, p), activity.getString(R.string.dataSending));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Tools.isNetworkSpeedOk(activity) || !Library.isOnline(activity)) {
            NotConnectedToast.showNotConnected(activity);
        }else{
            Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same params and null-token rule as the altitude builder, sent to /findGeographicPosition.
     */
    private static NetworkTask findGeographicPosition(String user_token, TaskListener l, boolean runNetworkTask, GeoPoint p) throws JSONException {
        if(user_token == null){
            return null;
        }

        ArrayList<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("lat", ""+p.getLatitude()));
        params.add(new Pair("log", ""+p.getLongitude()));

        NetworkTask networkTask = new NetworkTask(null, RequestMethod.GET, "/findGeographicPosition", params,null);
        if(l!=null)networkTask.addTaskListener(l);
        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }

    /**
     * Posts a place the user created, wrapping l in a listener that settles the local pending copy
     * before passing the result on. On 200 the place the server returns replaces the pending one:
     * it is removed from the places to send and stored as a regular peak. Any other status deletes
     * the pending place p, so a failed or refused submission does not stay in the local store.
     */
    public static void sendUserPeak(final Activity activity, final TaskListener l, final Place p) {
        final DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // send place to server
        if (Tools.isNetworkOK(activity)) {
            try {
                data.addNetworkTask(postUserPeak(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),
                        new TaskListener() {

                    @Override
                    public void threadComplete(Runnable runner, final int what, int status, final String response, final String addInfo, final Object ref) {

                        if(status == 200 ){
                            // peak was approved and saved to database, rewrite local unsynchronised place by saved place
                            try {
                                Place approvedPlace = Place.fromJson( new JSONObject(response));
                                // delete
                                LovciVrcholu.getDatabaseHelper().deletePlaceToSend(approvedPlace);
                                //save
                                LovciVrcholu.getDatabaseHelper().insertPeak(approvedPlace);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                // Answer text that is not valid place JSON is passed to l as
                                // status 500, even though the server sent 200; nothing was
                                // deleted, so the pending place stays.
                                status = 500;
                            }

                        }else{
                            // peak was NOT approved, delete local unsynchronised place
                            LovciVrcholu.getDatabaseHelper().deletePlaceToSend(p);
                            LovciVrcholu.getDatabaseHelper().getAllImages();


                        }

                        // l is optional; it gets the original arguments except that status may
                        // have been changed to 500.
                        if (l != null){
                            l.threadComplete(runner, what, status,response, addInfo, ref);
                        }

                    }

                    @Override
                    public void taskMessage(Runnable runnable, String txt) {

                    }
                }, false, p), activity.getString(R.string.dataSending));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Tools.isNetworkSpeedOk(activity) || !Library.isOnline(activity)) {
            NotConnectedToast.showNotConnected(activity);
        }else{
            Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Uploads image i for place through ImageUpdater.postImage. On 200 the local row with i.id is
     * deleted and the server's image is inserted in its place. A parse error keeps the old row,
     * and l still gets the server's status unchanged.
     */
    public static void sendUserPeakImage(Activity activity, final TaskListener l, Place place, final Image i) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // send image to server
        if (Tools.isNetworkOK(activity)) {
            try {
                data.addNetworkTask(ImageUpdater.postImage(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),
                        place, i, new TaskListener() {

                    @Override
                    public void taskMessage(Runnable task, String message) {

                    }

                    @Override
                    public void threadComplete(Runnable runner, final int what, final int status, final String response, final String addInfo, final Object ref) {

                        // rewrite local unsynchronised image by saved image
                        if(status == 200) try {
                            // deserialize and save as new file
                            Image nPlace = Image.fromJson(new JSONObject(response));
                            //delete image
                            LovciVrcholu.getDatabaseHelper().deleteImage(i.id);
                            // Marks the stored copy as already uploaded.
                            nPlace.sended = true;
                            LovciVrcholu.getDatabaseHelper().insertImage(nPlace);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        if(l != null) {
                            l.threadComplete(runner, what, status, response, addInfo, ref);
                        }

                    }
                }, false), activity.getString(R.string.dataSending));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (Tools.isNetworkSpeedOk(activity) || !Library.isOnline(activity)) {
            NotConnectedToast.showNotConnected(activity);
        }else{
            Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overload that always shows the update-images label.
     */
    public static void updatePlaceImages(Activity activity, TaskListener l, Place place) {
        updatePlaceImages( activity,  l,  place, true);
    }

    /**
     * With showToast false the label given to addNetworkTask is null. Unlike the sending methods,
     * every failed isNetworkOK shows the not-connected toast, a slow but online network included.
     */
    public static void updatePlaceImages(Activity activity, TaskListener l, Place place, boolean showToast) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();
        // get new info
        if (Tools.isNetworkOK(activity)) {
            try {
                data.addNetworkTask(ImageUpdater.imagesPlaceUpdate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),
                        place, l, false), showToast ? activity.getString(R.string.updateImages): null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            NotConnectedToast.showNotConnected(activity);
        }

    }

    /**
     * Number of image downloads still running. Every call adds to it while queuing and every
     * download callback takes one off; it is static, so all calls share it.
     */
    static int count;
    /**
     * Queues a download for each image in list whose local file is missing, and calls l once count
     * drops back to zero. l must not be null: it is called directly for a null or empty list, when
     * every file is already present, and from the last callback. Example: three images with one
     * already on disk queue two downloads, count goes from 0 to 2, and l fires when the second
     * callback brings it to 0. No connection check is made first.
     */
    public static void downloadPlaceImages(Activity activity, final TaskListener l, Place place, final List<Image> list) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();
        final DataUpdater dataF=data;
        // download images
        if(list==null||list.size()==0){
            // Empty input reports success at once: status 200 with null payload.
            l.threadComplete(null, 0, 200, null, null, null);
            return;
        }

        for(Image i : list){
            // image have to be loaded
            File imageFile = i.getPath(activity);
            // Files already on disk are skipped and never counted.
            if(!imageFile.exists()){
                count++;
                dataF.addNetworkTask(ImageUpdater.downloadPlaceImage(imageFile, place, i, new TaskListener() {
                    @Override
                    public void threadComplete(Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                        count--;
                        // Only the callback that brings count to zero calls l, passing its own
                        // result code, so l sees the result of whichever download ends last.
                        if(count==0){
                            l.threadComplete(runnable,taskId,resultCode,resultMessage,resultDetail,result);
                        }
                    }

                    @Override
                    public void taskMessage(Runnable task, String message) {

                    }
                }, false), i.fileName);
            }
        }

        // Zero here means nothing was queued because every file existed; l still gets status 200.
        if(count==0){
            l.threadComplete(null, 0, 200, null, null, null);
        }

    }

    /**
     * Queues a download of the full image only when its file is missing, with a null label. An
     * existing file goes straight to status 200 on l, so l must not be null. No connection check
     * is made.
     */
    public static void downloadPlaceImage(Activity activity, TaskListener l, Place place, Image i) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // image have to be loaded
        File imageFile = i.getPath(activity);
        if(!imageFile.exists()){

            data.addNetworkTask(ImageUpdater.downloadPlaceImage(imageFile, place, i, l, false),null);
        }else{
            l.threadComplete(null, 0, 200, null, null, null);
        }
    }

    /**
     * Queues ImageUpdater.deletePlaceImage only when the local file exists. Otherwise it just logs
     * the path and l is never called.
     */
    public static void deletePlaceImage(Activity activity, TaskListener l, Place place, Image i) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // image has to exist locally
        File imageFile = i.getPath(activity);
        if(imageFile.exists()){

            data.addNetworkTask(ImageUpdater.deletePlaceImage(imageFile, place, i, l, false),null);
        }else{
            Log.v("deletePlaceImage", "cannot find "+imageFile);
        }
    }

    /**
     * Same as downloadPlaceImage, but the file checked and filled is the thumbnail path from
     * getPathThumb.
     */
    public static void downloadPlaceImageThumb(Activity activity, TaskListener l, Place place, Image i) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // image have to be loaded
        File imageFile = i.getPathThumb(activity);
        if(!imageFile.exists()){

            data.addNetworkTask(ImageUpdater.downloadPlaceImageThumb(imageFile, place, i, l, false),null);
        }else{
            l.threadComplete(null, 0, 200, null, null, null);
        }
    }

    /**
     * Incremental sync that takes the mountain selection from common settings, through the
     * three-argument updatePeaksDate.
     */
    public static void updatePeaks(Activity activity, TaskListener l) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();
        // get new info
        if (Tools.isNetworkOK(activity)) {
            try {
                data.addNetworkTask(updatePeaksDate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), l, false),
                        activity.getString(R.string.updatePeaks));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Sync for an explicit mountains string. all set to true asks for every place from version
     * date 0 rather than recent changes only.
     */
    public static void updatePeaks(Activity activity, String mountains, boolean all, TaskListener l) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();
        // get new info
        if (Tools.isNetworkOK(activity)) {
            try {
                data.addNetworkTask(updatePeaksDate(LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),
                        mountains, all, l, false),
                        activity.getString(R.string.updatePeaks));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * The check-in task is built before the network is checked. With a good network it is queued.
     * Otherwise a toast is shown and l gets status 999 with null payload, so l must not be null.
     * The slow toast is used only when the device is online but too slow; every other failure,
     * offline included, gets the try-later toast.
     */
    public static void sendUserOnPeak(final Activity activity, final TaskListener l, final CheckInPoint c) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // send data to server
        try {
            NetworkTask task= sendUserOnPeak( LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(), l, false, c);
            if(Tools.isNetworkOK(activity)) {
                data.addNetworkTask(task, activity.getString(R.string.dataSending));
            }else if(!Tools.isNetworkSpeedOk(activity) && Library.isOnline(activity)){
                Toast.makeText(activity, R.string.networkSlow, Toast.LENGTH_LONG).show();
                l.threadComplete(null, 0, 999, null, null, null);

            }else{
                Toast.makeText(activity, R.string.network_not_connected_later, Toast.LENGTH_LONG).show();
                l.threadComplete(null, 0, 999, null, null, null);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues UserDeviceUpdater.updateUserOnPeaks. Whatever the result, l is told 200 and the
     * user's ratings are then refreshed through RatingUpdater with no listener; l must not be
     * null.
     */
    public static void updateUserOnPeaks(final Activity activity, final TaskListener l) {
        DataUpdater data =((LovciVrcholu) activity.getApplication()).
                getDataUpdater();

        // send data to server
        if(Tools.isNetworkOK(activity)){
            try {
                data.addNetworkTask(UserDeviceUpdater.updateUserOnPeaks(activity, LovciVrcholu.getDatabaseHelper().getLoggedUser().getToken(),new TaskListener() {
                    @Override
                    public void taskMessage(Runnable task, String message) {

                    }

                    @Override
                    public void threadComplete(Runnable task, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                        // The real resultCode and payload are dropped; l always sees success.
                        l.threadComplete(null, 0, 200, null, null, null);
                        // update Ratings
                        RatingUpdater.updateUserRatings(activity, null);
                    }
                }, false),
                        activity.getString(R.string.updateUserOnPeaks));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Public builder: POST /peakPost with p serialised as the body and no query params. A null
     * token gives a null task.
     */
    public static NetworkTask postUserPeak(String user_token, TaskListener l, boolean runNetworkTask, Place p) throws JSONException {
        if(user_token == null){
            return null;
        }

        ArrayList<Pair> params = new ArrayList<Pair>();
        NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/peakPost", params,
                p.toJsonString());
        if(l!=null)networkTask.addTaskListener(l);
        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }

    /**
     * Sends every locally stored peak as an id/rev pair under itm so the server can answer with
     * the differences. The mountain selection from common settings goes in both the body and a
     * query param. The inner listener is registered before l and applies each record: status 1
     * deletes by id, 2 updates a single peak at once, 3 collects the place for batched inserts.
     */
    private static NetworkTask updatePeaks(String user_token, TaskListener l, boolean runNetworkTask) throws JSONException {
        if(user_token == null){
            return null;
        }

        JSONObject body = new JSONObject();
        JSONArray bodyArray = new JSONArray();
        // If the helper returns null, itm is sent as an empty array.
        if(LovciVrcholu.getDatabaseHelper().getAllVrcholek()!=null){
            // add peaks in database
            for(Place p : LovciVrcholu.getDatabaseHelper().getAllVrcholek()){
                JSONObject next = new JSONObject();
                next.put("id", p.getId());
                next.put("rev",p.getRev());
                bodyArray.put(next);
            }
        }
        body.put("itm",bodyArray);


        ArrayList<Pair> params = new ArrayList<Pair>();

        // get mountains to download from common settings
        String mountains = CommonSettings.getCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD");
        // A null or empty selection sends no mountains filter at all.
        if(mountains!=null && !mountains.isEmpty()){
            body.put("mountains",mountains);
            params.add(new Pair("mountains", mountains));
        }

        final NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/peaksUpdate", params,
                body.toString());
        networkTask.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runner, final int what, final int status, final String response, final String addInfo, final Object ref) {

                // This listener leaves the database untouched for any status other than 200.
                if(status == 200 ){
                    // peaks as JSONArray
                    try {
                        // proceed peaks


                        JSONArray jArray = new JSONArray(response);
                        List<Place> placesToDownload = new ArrayList<>();
                        // Progress is i divided by the length, times 100, cut to an int and sent
                        // after each record: for 4 records it reports 0%, 25%, 50% and 75%. runner
                        // is cast to NetworkTask, so this listener expects to be called by one.
                        for(int i= 0; i<jArray.length(); i++){
                            JSONObject jTerm = jArray.getJSONObject(i);

                            // get peek id
                            int id = jTerm.getInt("id");

                            // requested operation
                            int state = jTerm.getInt("status");

                            JSONObject item = null;
                            // Delete records may have no item; it then stays null and only the
                            // update and insert cases read it.
                            if(jTerm.has("item")) {
                                item = jTerm.getJSONObject("item");
                            }

                            // proceed
                            switch (state){
                                // Status values other than 1, 2 and 3 are skipped.
                                case 1: {
                                    // delete some peak
                                    PlaceUpdater.delete(id);
                                    break;
                                }
                                case 2: {
                                    // update some peak
                                    PlaceUpdater.update(id, item);
                                    break;
                                }
                                case 3: {
                                    // download peak , add into databse
                                    placesToDownload.add(Place.fromJson(item));
                                    // The insert batch is written once it exceeds 1000, that is at
                                    // 1001 places, which keeps memory bounded for large answers.
                                    if(placesToDownload.size() > 1000){
                                        PlaceUpdater.downloadAll(placesToDownload);
                                        placesToDownload.clear();
                                    }
                                    break;
                                }
                            }
                            // set new progress
                            ((NetworkTask)runner).notifyTaskMessage(( (int) ((float)i/(float)(jArray.length())*100) + "%"));
                        }
                        // store the remaining places of the last batch
                        if(placesToDownload.size() > 0){
                            // update
                            PlaceUpdater.downloadAll(placesToDownload);
                            // The last partial batch is written after the loop.
                            placesToDownload.clear();
                        }

                    } catch (JSONException e) {
                        // A JSON error stops processing partway through; records already applied
                        // and batches already written stay, while places still held in an
                        // unwritten batch are lost.
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void taskMessage(Runnable runnable, String txt) {

            }
        });

        // The caller's listener is added after the inner one.
        if(l!=null)networkTask.addTaskListener(l);
        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }

    /**
     * Asks /peaksUpdateDate for places changed since a version date, in the user's language, for
     * the given mountains. A null mountains is sent as the text "null", because string
     * concatenation turns null into that word.
     */
    private static NetworkTask updatePeaksDate(String user_token, final String mountains, final boolean all, TaskListener l, boolean runNetworkTask) throws JSONException {
        if(user_token == null){
            return null;
        }


        // exchange peak information with server, download data and add it to database



        ArrayList<Pair> params = new ArrayList<Pair>();

        long timeSync;

        // all sends versionDate 0 to get every place. Otherwise 86,400,000 ms (24 hours) is taken
        // off the newest stored version date, so changes stamped shortly before the last sync come
        // back again; e.g. 100,000,000 becomes 13,600,000.
        if(all) {
            // get all
            timeSync=0;
        }else{
            // else - get ONLY changes since last version date, with a 24 hours margin
            timeSync =  LovciVrcholu.getDatabaseHelper().getPlaceMaxVersionDate()-24*60*60*1000;
        }

        params.add(new Pair("lng", Tools.getUserLanguageCodeCode()));
        params.add(new Pair("versionDate", ""+timeSync));
        // get mountains to query
        params.add(new Pair("mountains", ""+mountains));

        final NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/peaksUpdateDate", params,
                null);
        networkTask.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runner, final int what, final int status, final String response, final String addInfo, final Object ref) {

                if(status == 200 ){
                    // peaks as JSONArray
                    try {
                        // proceed places

                        JSONArray jArray = new JSONArray(response);
                        List<Place> placesToDownload = new ArrayList<>();
                        // Updates are batched here as well and go through updateAll, which deletes
                        // and then re-inserts.
                        List<Place> placesToUpdate = new ArrayList<>();
                        for(int i= 0; i<jArray.length(); i++){
                            JSONObject jTerm = jArray.getJSONObject(i);

                            // get peek id
                            int id = jTerm.getInt("id");

                            // requested operation
                            int small = jTerm.getInt("status");

                            JSONObject item = null;
                            if(jTerm.has("item")) {
                                item = jTerm.getJSONObject("item");
                            }

                            // proceed
                            switch (small){
                                case 1: {
                                    // delete some peak
                                    PlaceUpdater.delete(id);
                                    break;
                                }
                                case 2: {
                                    // update some peak
                                    placesToUpdate.add(Place.fromJson(item));
                                    // Like inserts, the update batch is written at 1001 places.
                                    if(placesToUpdate.size() > 1000){
                                        // update all
                                        PlaceUpdater.updateAll(placesToUpdate);
                                        placesToUpdate.clear();
                                    }
                                    break;
                                }
                                case 3: {
                                    // download peak , add into databse
                                    placesToDownload.add(Place.fromJson(item));
                                    if(placesToDownload.size() > 1000){
                                         PlaceUpdater.downloadAll(placesToDownload);
                                         placesToDownload.clear();
                                    }
                                    break;
                                }
                            }
                            // set new progress
                            ((NetworkTask)runner).notifyTaskMessage(( (int) ((float)i/(float)(jArray.length())*100) + "%"));
                        }
                        // store the remaining places of the last batch
                        if(placesToUpdate.size() > 0){
                            // update
                            PlaceUpdater.updateAll(placesToUpdate);
                            // Remaining updates are written before remaining inserts.
                            placesToUpdate.clear();
                        }
                        // Remaining inserts are written last.
                        if(placesToDownload.size() > 0){
                            // update
                            PlaceUpdater.downloadAll(placesToDownload);
                            placesToDownload.clear();
                        }

                    } catch (JSONException e) {
                        // As in updatePeaks, places still held in unwritten batches are lost on a
                        // JSON error.
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void taskMessage(Runnable runnable, String txt) {

            }
        });

        if(l!=null)networkTask.addTaskListener(l);
        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }

    /**
     * Handles the answer the same way as the other overload, but is always incremental and takes
     * mountains from common settings, leaving the param out when it is unset.
     */
    private static NetworkTask updatePeaksDate(String user_token, TaskListener l, boolean runNetworkTask) throws JSONException {
        if(user_token == null){
            return null;
        }


        // exchange peak information with server, download data and add it to database



        ArrayList<Pair> params = new ArrayList<Pair>();

        long timeSync;


            // Newest stored version date minus 24 hours in milliseconds, the same margin as the
            // other overload.
            timeSync = LovciVrcholu.getDatabaseHelper().getPlaceMaxVersionDate() - 24 * 60 * 60 * 1000;


        params.add(new Pair("lng", Tools.getUserLanguageCodeCode()));
        params.add(new Pair("versionDate", ""+timeSync));

        // get mountains to download from common settings
        String mountains = CommonSettings.getCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD");
        // A null or empty selection leaves out the mountains param.
        if(mountains!=null && !mountains.isEmpty()){
            params.add(new Pair("mountains", mountains));
        }

        final NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/peaksUpdateDate", params,
                null);
        networkTask.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runner, final int what, final int status, final String response, final String addInfo, final Object ref) {

                if(status == 200 ){
                    // peaks as JSONArray
                    try {
                        // proceed places

                        JSONArray jArray = new JSONArray(response);
                        List<Place> placesToDownload = new ArrayList<>();
                        List<Place> placesToUpdate = new ArrayList<>();
                        for(int i= 0; i<jArray.length(); i++){
                            JSONObject jTerm = jArray.getJSONObject(i);

                            // get peek id
                            int id = jTerm.getInt("id");

                            // requested operation
                            int small = jTerm.getInt("status");

                            JSONObject item = null;
                            if(jTerm.has("item")) {
                                item = jTerm.getJSONObject("item");
                            }

                            // proceed
                            switch (small){
                                case 1: {
                                    // delete some peak
                                    PlaceUpdater.delete(id);
                                    break;
                                }
                                case 2: {
                                    // update some peak
                                    placesToUpdate.add(Place.fromJson(item));
                                    if(placesToUpdate.size() > 1000){
                                        // update all
                                        PlaceUpdater.updateAll(placesToUpdate);
                                        placesToUpdate.clear();
                                    }
                                    break;
                                }
                                case 3: {
                                    // download peak , add into databse
                                    placesToDownload.add(Place.fromJson(item));
                                    if(placesToDownload.size() > 1000){
                                        PlaceUpdater.downloadAll(placesToDownload);
                                        placesToDownload.clear();
                                    }
                                    break;
                                }
                            }
                            // set new progress
                            ((NetworkTask)runner).notifyTaskMessage(( (int) ((float)i/(float)(jArray.length())*100) + "%"));
                        }
                        // store the remaining places of the last batch
                        if(placesToUpdate.size() > 0){
                            // update
                            PlaceUpdater.updateAll(placesToUpdate);
                            placesToUpdate.clear();
                        }
                        if(placesToDownload.size() > 0){
                            // update
                            PlaceUpdater.downloadAll(placesToDownload);
                            placesToDownload.clear();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void taskMessage(Runnable runnable, String txt) {

            }
        });

        if(l!=null)networkTask.addTaskListener(l);
        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }

    /**
     * Inserts one place parsed from f; id is not used.
     */
    public static void download(int id, JSONObject f) throws JSONException {
        LovciVrcholu.getDatabaseHelper().insertPeak(Place.fromJson(f));
    }

    /**
     * Bulk insert of places already parsed; every batch write in the sync listeners ends here.
     */
    public static void downloadAll(List<Place> a) throws JSONException {
        LovciVrcholu.getDatabaseHelper().insertPeaks(a);
    }

    /**
     * Updates one peak parsed from f; id is not used.
     */
    public static void update(int id, JSONObject f) throws JSONException {
        LovciVrcholu.getDatabaseHelper().updatePeak(Place.fromJson(f));
    }

    /**
     * Replaces places by first deleting all their ids, then inserting the list. The ids are joined
     * with commas, e.g. places 5, 9 and 12 give "5,9,12". An empty list would leave ids empty, but
     * the sync listeners only pass non-empty batches.
     */
    public static void updateAll(List<Place> a) throws JSONException {
        // get ids to delete
        String ids = "";
        for(Place p : a){
            ids+=(ids.length()==0 ? "" : ",")+p.id;
        }
        LovciVrcholu.getDatabaseHelper().deletePeaksAll(ids);
        downloadAll(a);
    }

    /**
     * Removes one peak by its id.
     */
    public static void delete(int id) {
        LovciVrcholu.getDatabaseHelper().deletePeak(id);
    }


    /**
     * POST /userCheckPeak with a JSON body of peakID, userID, date, lat and log copied from c; the
     * token is only checked for null, and a null token gives a null task.
     */
    public static NetworkTask sendUserOnPeak(String user_token, TaskListener l, boolean runNetworkTask, CheckInPoint c) throws JSONException {
        if(user_token == null){
            return null;
        }

        // JSON object
        final JSONObject body = new JSONObject();
        // peak id
        body.put("peakID", c.peakID);
        // user id
        body.put("userID", c.userID);
        // date
        body.put("date", c.date);
        // lat
        body.put("lat", c.lat);
        // log
        body.put("log", c.log);


        ArrayList<Pair> params = new ArrayList<Pair>();

        NetworkTask networkTask = new NetworkTask(null, RequestMethod.POST, "/userCheckPeak", params,
                body.toString());
        if(l!=null)networkTask.addTaskListener(l);

        if(runNetworkTask)networkTask.execute();
        return networkTask;
    }
}
