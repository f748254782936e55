/*
 * Builds server requests for place images and runs or queues them: rotating, downloading full
 * images and thumbnails, uploading, deleting, listing recent or random images and syncing the
 * local image table. Methods that take an Activity check connectivity first, then hand the task to
 * the application's DataUpdater with a progress label, or show a not-connected toast instead. The
 * other methods build a NetworkTask and attach a listener that handles the HTTP status. They then
 * either execute the task at once or return it so the caller can queue it. Image bytes arrive as
 * Base64 text and are decoded into the destination file.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.ImagePlace;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every member is static and each call builds a fresh parameter list and a fresh
 * NetworkTask.
 */
public class ImageUpdater {

    /**
     * Queues the rotate request on the shared DataUpdater under the data-sending label, so the
     * task is built with execute false and the queue runs it; offline, nothing is built and only
     * the toast is shown.
     */
    public static void imageRotate90(final Activity activity, final File destinationFile, final File destinationFileThumb, final Place place, final Image image, final TaskListener listener) {

        DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        if (Tools.isNetworkOK(activity)) {
            NetworkTask task = ImageUpdater.imageRotate90(destinationFile, destinationFileThumb, place, image, listener, false);
            dataUpdater.addNetworkTask(task, activity.getString(R.string.dataSending));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Sends PUT /imageRotate90 naming the image by country, locality, place and file name;
     * districtId is always "-1", as in the download and delete requests below.
     */
    private static NetworkTask imageRotate90(final File destinationFile, final File destinationFileThumb, final Place place, final Image image, final TaskListener listener, boolean execute) {
        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("countryId", "" + place.countryID));
        postData.add(new Pair<String, String>("localityId", "" + place.localityID));
        postData.add(new Pair<String, String>("districtId", "-1"));
        postData.add(new Pair<String, String>("placeId", "" + place.id));
        postData.add(new Pair<String, String>("file", "" + image.fileName));
        NetworkTask task = new NetworkTask(null, RequestMethod.PUT, "/imageRotate90", postData, null);
        task.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runnable, int what, int arg1,
                                       String arg2, String arg3, Object nicely) {
                // On any status other than 200 neither cached file is removed and the caller's
                // listener is never called, so a caller waiting on that listener hears only about
                // success.
                if (arg1 == 200) {
                    // cached copies are stale after rotation
                    destinationFile.delete();
                    destinationFileThumb.delete();
                    // The caller's listener is invoked with no null check, so a non-null listener
                    // is required.
                    listener.threadComplete(runnable, what, arg1, arg2, arg3, nicely);
                }
            }

            @Override
            public void taskMessage(Runnable runnable, String string) {
            }
        });
        // With execute true the task starts here; the public overload passes false so only
        // DataUpdater starts it.
        if (execute) {
            task.execute();
        }
        return task;

    }

    /**
     * Downloads an arbitrary URL into the given path through the Activity-based NetworkTask
     * constructor; the listener is optional and is registered unchanged, so it gets the task's own
     * callback arguments.
     */
    public static void downloadImageFromURL(final Activity activity, final TaskListener listener, final String destinationFile, final String urlString, boolean showDialog) {
        if (Tools.isNetworkOK(activity)) {
            DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
            NetworkTask task = new NetworkTask(activity, destinationFile, urlString, null);
            if (listener != null) {
                task.addTaskListener(listener);
            }
            // With showDialog false, null is passed in place of the label string.
            dataUpdater.addNetworkTask(task, showDialog ? activity.getString(R.string.downloadImage) : null);
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Asks for the 15 latest images (random "false") in the user's language code; the listener's
     * last argument is always an ArrayList of ImagePlace rather than the raw response.
     */
    public static void getLastImages(final Activity activity, final TaskListener listener) {

        DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("limit", "15"));
        postData.add(new Pair<String, String>("random", "false"));
        postData.add(new Pair<String, String>("lng", Tools.getUserLanguageCodeCode()));

        if (Tools.isNetworkOK(activity)) {
            NetworkTask task = new NetworkTask(null, RequestMethod.GET, "/imagesPlaceLast", postData, null);
            task.addTaskListener(new TaskListener() {

                @Override
                public void threadComplete(Runnable runnable, int what, int arg1,
                                           String arg2, String arg3, Object nicely) {
                    if (arg1 == 200) {

                        // If parsing fails partway, the list keeps the entries read so far: a bad
                        // element at index 4 leaves places 0 to 3, and the listener still gets
                        // them.
                        ArrayList<ImagePlace> newImagePlaces = new ArrayList<ImagePlace>();
                        try {
                            JSONArray json = new JSONArray(arg2);
                            for (int i = 0; i < json.length(); i++) {
                                ImagePlace place = ImagePlace.fromJson(json.getJSONObject(i));
                                newImagePlaces.add(place);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            listener.threadComplete(runnable, what, arg1, arg2, arg3, newImagePlaces);
                        }
                    } else {
                        // A non-200 reply still reaches the listener, with an empty list, so the
                        // last argument is a list in both branches.
                        if (listener != null) {
                            listener.threadComplete(runnable, what, arg1, arg2, arg3, new ArrayList<ImagePlace>());
                        }
                    }

                }

                @Override
                public void taskMessage(Runnable runnable, String string) {
                }
            });
            dataUpdater.addNetworkTask(task, activity.getString(R.string.updateImages));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Sends GET /imageRandom with an empty parameter list; the caller's listener is registered
     * directly and receives the response unparsed.
     */
    public static void getRandomImage(final Activity activity, final TaskListener listener) {

        DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();
        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

        if (Tools.isNetworkOK(activity)) {
            NetworkTask task = new NetworkTask(null, RequestMethod.GET, "/imageRandom", postData, null);
            if (listener != null) {
                task.addTaskListener(listener);
            }
            dataUpdater.addNetworkTask(task, activity.getString(R.string.updateImages));
        } else {
            NotConnectedToast.showNotConnected(activity);
        }
    }

    /**
     * Requests the images of one place by placeId, passing the image's file to the NetworkTask
     * constructor; the task is only started here when execute is true.
     */
    public static NetworkTask getPlaceImages(String loggedUserToken, final Place place, final Image image, final TaskListener listener, boolean execute)
            throws JSONException {

        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("placeId", "" + place.id));
        NetworkTask task = new NetworkTask(null, "/imagesPlace", postData, image.getImageFile());
        task.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runnable, int what, int arg1,
                                       String arg2, String arg3, Object nicely) {
                if (arg1 == 200) {
                    try {
                        JSONArray json = new JSONArray(arg2);
                        List<Image> images = new ArrayList<Image>();
                        for (int i = 0; i < json.length(); i++) {
                            Image image = Image.fromJson(json.getJSONObject(i));
                            images.add(image);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void taskMessage(Runnable runnable, String string) {
            }
        });
        // The caller's listener is added after the internal one and gets the task's own arguments,
        // not Image objects.
        if (listener != null) {
            task.addTaskListener(listener);
        }
        if (execute) {
            task.execute();
        }
        return task;

    }

    /**
     * Sends the image serialized by toJsonString under "imageJson" together with its file; no
     * status handling is attached, so the caller's listener sees every reply.
     */
    public static NetworkTask postImage(String loggedUserToken, final Place place, final Image image, final TaskListener listener, boolean execute)
            throws JSONException {

        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("imageJson", image.toJsonString()));
        NetworkTask task = new NetworkTask(null, "/image", postData, image.getImageFile());
        if (listener != null) {
            task.addTaskListener(listener);
        }
        if (execute) {
            task.execute();
        }
        return task;

    }

    /**
     * Fetches a full image with GET /image. When place is null, the location ids are taken from
     * the image itself, so both cases send the same four location parameters plus the file name.
     */
    public static NetworkTask downloadPlaceImage(final File destinationFile, final Place place, final Image image, final TaskListener listener, boolean execute)
            {

        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        if (place != null) {
            postData.add(new Pair<String, String>("countryId", "" + place.countryID));
            postData.add(new Pair<String, String>("localityId", "" + place.localityID));
            postData.add(new Pair<String, String>("districtId", "-1"));
            postData.add(new Pair<String, String>("placeId", "" + place.id));
        } else {
            postData.add(new Pair<String, String>("countryId", "" + image.countryId));
            postData.add(new Pair<String, String>("localityId", "" + image.localityId));
            postData.add(new Pair<String, String>("districtId", "-1"));
            postData.add(new Pair<String, String>("placeId", "" + image.placeId));
        }
        postData.add(new Pair<String, String>("file", "" + image.fileName));
        NetworkTask task = new NetworkTask(null, RequestMethod.GET, "/image", postData, null);
        task.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runnable, int what, int arg1,
                                       String arg2, String arg3, Object nicely) {
                if (arg1 == 200) {
                    // The parent directories are created first because createNewFile and
                    // FileOutputStream fail when the directory is missing; a null parent means a
                    // bare relative name and nothing to create.
                    if (destinationFile.getParent() != null) {
                        destinationFile.getParentFile().mkdirs();
                    }
                    try {
                        destinationFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(destinationFile);
                        // The response body is Base64 text decoded with NO_WRAP; a new
                        // FileOutputStream truncates the file, so an older copy is fully replaced.
                        byte[] decodedString = Base64.decode(arg2.getBytes(), Base64.NO_WRAP);
                        fos.write(decodedString);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Runs only on 200 and after the write attempt, even when an IOException was
                    // only logged; no null check, so a listener is required.
                    listener.threadComplete(runnable, what, arg1, arg2, arg3, nicely);
                }

            }

            @Override
            public void taskMessage(Runnable runnable, String string) {
            }
        });
        if (execute) {
            task.execute();
        }
        return task;

    }

    /**
     * Sends DELETE /image with the image id, its location, its updateToken and its file name;
     * unlike the downloads there is no fallback, so place must be non-null. The destination file
     * is not touched.
     */
    public static NetworkTask deletePlaceImage(final File destinationFile, final Place place, final Image image, final TaskListener listener, boolean execute) {

        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        postData.add(new Pair<String, String>("imageId", "" + image.id));
        postData.add(new Pair<String, String>("countryId", "" + place.countryID));
        postData.add(new Pair<String, String>("localityId", "" + place.localityID));
        postData.add(new Pair<String, String>("districtId", "-1"));
        postData.add(new Pair<String, String>("placeId", "" + place.id));
        postData.add(new Pair<String, String>("updateToken", "" + image.updateToken));
        postData.add(new Pair<String, String>("file", "" + image.fileName));
        NetworkTask task = new NetworkTask(null, RequestMethod.DELETE, "/image", postData, null);
        task.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runnable, int what, int arg1,
                                       String arg2, String arg3, Object nicely) {
                // Every reply is forwarded unchanged, so the caller must check the status in arg1
                // itself.
                listener.threadComplete(runnable, what, arg1, arg2, arg3, nicely);

            }

            @Override
            public void taskMessage(Runnable runnable, String string) {
            }
        });
        if (execute) {
            task.execute();
        }
        return task;

    }

    /**
     * Thumbnail counterpart of downloadPlaceImage: same parameters and the same Base64-to-file
     * write, but it uses /imageThumbnail.
     */
    public static NetworkTask downloadPlaceImageThumb(final File destinationFile, final Place place, final Image image, final TaskListener listener, boolean execute) {

        ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
        if (place != null) {
            postData.add(new Pair<String, String>("countryId", "" + place.countryID));
            postData.add(new Pair<String, String>("localityId", "" + place.localityID));
            postData.add(new Pair<String, String>("districtId", "-1"));
            postData.add(new Pair<String, String>("placeId", "" + place.id));
        } else {
            postData.add(new Pair<String, String>("countryId", "" + image.countryId));
            postData.add(new Pair<String, String>("localityId", "" + image.localityId));
            postData.add(new Pair<String, String>("districtId", "-1"));
            postData.add(new Pair<String, String>("placeId", "" + image.placeId));
        }

        postData.add(new Pair<String, String>("file", "" + image.fileName));
        NetworkTask task = new NetworkTask(null, RequestMethod.GET, "/imageThumbnail", postData, null);
        task.addTaskListener(new TaskListener() {

            @Override
            public void threadComplete(Runnable runnable, int what, int arg1,
                                       String arg2, String arg3, Object nicely) {
                if (arg1 == 200) {
                    if (destinationFile.getParent() != null) {
                        destinationFile.getParentFile().mkdirs();
                    }
                    try {
                        destinationFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(destinationFile);
                        byte[] decodedString = Base64.decode(arg2.getBytes(), Base64.NO_WRAP);
                        fos.write(decodedString);
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Unlike the full download, the listener is called for every status, so callers
                // also hear about failures; the file is written only on 200.
                listener.threadComplete(runnable, what, arg1, arg2, arg3, nicely);

            }

            @Override
            public void taskMessage(Runnable runnable, String string) {
            }
        });
        if (execute) {
            task.execute();
        }
        return task;

    }

    /**
     * With a null token no request is made and null is returned. Otherwise the body is
     * {"itm":[{"id":..,"rev":..},..]} built from the locally stored images of the place, and the
     * server answers with one status per image id.
     */
    public static NetworkTask imagesPlaceUpdate(String token, Place place, TaskListener listener, boolean execute)
            throws JSONException {
        if (token != null) {
            JSONObject data = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // When the database returns null for the place, "itm" is sent as an empty array.
            if (LovciVrcholu.getDatabaseHelper().getAllImages(place) != null) {
                for (Image image : LovciVrcholu.getDatabaseHelper().getAllImages(place)) {
                    JSONObject jsonPlace = new JSONObject();
                    jsonPlace.put("id", image.getId());
                    jsonPlace.put("rev", image.getRev());
                    jsonArray.put(jsonPlace);
                }
            }
            data.put("itm", jsonArray);
            ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
            postData.add(new Pair<String, String>("placeId", "" + place.id));
            NetworkTask task = new NetworkTask(null, RequestMethod.POST, "/imagesPlaceUpdate", postData, data.toString());
            task.addTaskListener(new TaskListener() {

                @Override
                public void threadComplete(Runnable runnable, int what, int arg1,
                                           String arg2, String arg3, Object nicely) {
                    if (arg1 == 200) {
                        // The raw reply is logged at verbose level under the tag "image" before
                        // parsing.
                        Log.v("image", arg2);
                        try {
                            JSONArray jsonArray = new JSONArray(arg2);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                int id = jsonObject.getInt("id");
                                int status = jsonObject.getInt("status");

                                JSONObject item = null;
                                if (jsonObject.has("item")) {
                                    item = jsonObject.getJSONObject("item");
                                }
                                // Status 1 removes the local row, 2 overwrites it from "item" and
                                // 3 inserts "item" as a new row; any other value is skipped.
                                // Statuses 2 and 3 rely on "item" being present, because those
                                // helpers write into it.
                                switch (status) {
                                    case 1: // delete
                                        delete(id);
                                        break;
                                    case 2: // update
                                        update(id, item);
                                        break;
                                    case 3: // download
                                        download(id, item);
                                        break;
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void taskMessage(Runnable runnable, String string) {
                }
            });
            if (listener != null) {
                task.addTaskListener(listener);
            }
            if (execute) {
                task.execute();
            }
            return task;
        }
        return null;

    }

    /**
     * Puts "sended" as true into the server's JSON before parsing, so the stored Image carries
     * that flag; this changes the passed JSONObject itself.
     */
    public static void download(int id, JSONObject jsonObject) throws JSONException {
        jsonObject.put("sended", true);
        LovciVrcholu.getDatabaseHelper().insertImage(Image.fromJson(jsonObject));
    }

    /**
     * Same flag handling as download, but it replaces an existing row through updateImage.
     */
    public static void update(int id, JSONObject jsonObject) throws JSONException {
        jsonObject.put("sended", true);
        LovciVrcholu.getDatabaseHelper().updateImage(Image.fromJson(jsonObject));
    }

    /**
     * Removes the local row whose id the server reported as deleted.
     */
    public static void delete(int id) {
        LovciVrcholu.getDatabaseHelper().deleteImage(id);
    }

}
