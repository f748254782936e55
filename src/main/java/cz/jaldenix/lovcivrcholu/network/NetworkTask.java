/*
 * Runs one network job in the background: either a plain download from a full URL into a local
 * file, or a backend API call made through RestRequest. The API call can be a request with a body,
 * an upload of a file's bytes, or a large download written into a file. run picks the path from
 * fileURL and bigFileFromAPI, but first checks a static server-down gate that every instance
 * shares. Results reach listeners through notifyListenersThreadComplete as a status code plus
 * body, and URL downloads also send progress messages. The static serverErrors and serverDownFrom
 * fields count consecutive API calls that got no HTTP status, and they hold further calls back for
 * fifteen minutes once the count passes three.
 */
package cz.jaldenix.lovcivrcholu.network;

import android.app.Activity;
import android.util.Pair;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.bulbtools.Library;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

public class NetworkTask extends BackgroundTask {
    private static final String TAG = NetworkTask.class.getSimpleName();
    public static final int SERVER_DOWN = 0;
    public static final int RESPONSE_OK = 200;
    private static long HOUR = 1000 * 60 * 60;
    private static long HOURHalf = 1000 * 60 * 30;
    private static long HOURQuater = 1000 * 60 * 15;
    /**
     * Counts consecutive API calls that ended with code SERVER_DOWN. It is shared across all
     * instances and reset to 0 by any call that returns a status.
     */
    public static int serverErrors = 0;
    public static Date serverDownFrom = null;
    public boolean running = false;
    private RequestMethod method;
    private List<? extends Pair> params;
    private String api;
    private String data;
    private RestRequest request;
    public String response;
    public int responseCode;
    public String title;
    public long responseTime;
    private String authHeaderValue;
    public String fileURL;
    private File file;
    private String fileName;
    private File targetFile;
    private File internalTargetFile;
    private boolean bigFileFromAPI = false;

    /**
     * API request whose body is data, sent with the given method. With fileURL left null, run
     * takes the downloadFromAPI path.
     */
    public NetworkTask(Activity parentActivity, RequestMethod method, String api, List<? extends Pair> params, String data) {
        super(parentActivity);
        this.api = api;
        this.params = params;
        this.data = data;
        this.method = method;
    }

    /**
     * With fromAPI true, file is the destination of a GET streamed to disk. With fromAPI false and
     * a non-null file, the file is uploaded as a POST body.
     */
    public NetworkTask(Activity parentActivity, RequestMethod method, String api, List<? extends Pair> params, boolean fromAPI, File file) {
        super(parentActivity);
        this.api = api;
        this.params = params;
        this.data = null;
        this.method = method;
        this.file = file;
        bigFileFromAPI = fromAPI;
    }

    /**
     * Plain URL download. When targetFile is null, the destination is built from fileName by
     * Tools.getCustomFilePath at download time.
     */
    public NetworkTask(Activity parentActivity, String fileURL, String fileName, File targetFile) {
        super(parentActivity);
        this.fileURL = fileURL;
        this.fileName = fileName;
        this.targetFile = targetFile;
    }

    /*
        Formular post
     */
    public NetworkTask(Activity parentActivity, String api, List<? extends Pair> params, File file) {
        super(parentActivity);
        this.api = api;
        this.params = params;
        this.data = data;
        this.method = method;
        // bigFileFromAPI stays false and fileURL null, so downloadFromAPI sends this file with
        // RestRequest's upload POST.
        this.file = file;
    }

    public NetworkTask(String title, Activity parentActivity, RequestMethod method, String api, List<? extends Pair> params, String data) {
        super(parentActivity);
        this.title = title;
        this.api = api;
        this.params = params;
        this.data = data;
        this.method = method;
    }

    /**
     * Looks up the logged user on every call. With no logged user, authHeaderValue keeps its
     * earlier value, which is null at first, so no Authorization header is added.
     */
    public void setAuth() {
        User u = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        if (u != null) this.authHeaderValue = u.token;
    }

    @Override
    public void run() {
        running = true;

        if (isServerOk()) {
            if (fileURL != null && !bigFileFromAPI) downloadFileFromURL();
            else downloadFromAPI();
        } else {
            // No request is made and serverErrors is left untouched, so the gate reopens only by
            // time passing.
            notifyListenersThreadComplete(SERVER_DOWN, "", null);
        }
        running = false;
    }

    public boolean showDownloadMessage = true;
    /**
     * Progress state of downloadFileFromURL, read through the getters below. total is in bytes and
     * percent runs from 0 to 100.
     */
    long total = 0;
    int percent = 0;
    int kbps = 0;
    int lastKbps = 0;

    /*
    Will download the file to the selected path or auto generated folder
     */
    private void downloadFileFromURL() {
        InputStream input = null;
        OutputStream output = null;
        try {
            Log.v("downloadFileFromURL", fileURL);
            URL url = new URL(fileURL);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int lenghtOfFile = connection.getContentLength();
            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(url.openStream(), 8192);

            // An explicit targetFile wins; otherwise the path comes from fileName.
            if (targetFile != null) internalTargetFile = targetFile;
            else internalTargetFile = Tools.getCustomFilePath(parentActivity, fileName);
            if (internalTargetFile.exists()) internalTargetFile.delete();
            // Output stream to write file
            output = new FileOutputStream(internalTargetFile);
            byte data[] = new byte[1024];

            long time = System.currentTimeMillis();
            while (true) {
                int count = input.read(data);
                if (count == -1) break;
                total += count;
                output.write(data, 0, count);
                // Counts read calls, not kilobytes. Each read returns at most 1024 bytes, so
                // lastKbps*1024 is at most the bytes moved in the last full second. For example,
                // 300 reads in one second display as the size of 307200 bytes per second.
                kbps++;
                if (System.currentTimeMillis() - time > 1000) {
                    time = System.currentTimeMillis();
                    lastKbps = kbps;
                    kbps = 0;
                }
                // For example, 512000 of 1024000 bytes gives 50. A message is sent only when the
                // whole-number percent changes, so a download sends about one message per percent.
                int p = (int) ((total * 100) / lenghtOfFile);
                if (percent != p) {
                    percent = p;
                    notifyListenersTaskMessage(percent + "% " + Tools.formatSize(lastKbps * 1024, 2) + "/s");
                }
                // The partial file is deleted and the loop ends. The OK notification that follows
                // goes to the listener list that cancel() has already cleared.
                if (cancel) {
                    if (internalTargetFile != null && internalTargetFile.exists())
                        internalTargetFile.delete();
                    break;
                }
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            notifyListenersThreadComplete(RESPONSE_OK, "OK", null);
        } catch (Exception e) {
            try {
                if (output != null) output.close();
            } catch (Exception e2) {
                //tu nic nevadi
            }
            // Any error, including a bad URL or a failed write, removes the partial file and
            // reports code 500 with an empty body.
            if (internalTargetFile != null && internalTargetFile.exists()) {
                //vymaz nedokonceny
                if (internalTargetFile.exists()) internalTargetFile.delete();
            }
            e.printStackTrace();
            notifyListenersThreadComplete(500, "", null);
        }
    }

    private void downloadFromAPI() {
        setAuth();
        request = new RestRequest();
        try {
            // Branch order matters. A file without bigFileFromAPI is an upload; bigFileFromAPI is
            // a download into file, which must then be non-null; anything else is a request with
            // method and data.
            if (file != null && !bigFileFromAPI)
                request.execute(authHeaderValue, "https://app-backend.example/api" + this.api, null, this.params, this.file);
            else if (bigFileFromAPI) {
                request.executeBigFile(authHeaderValue, file.getAbsolutePath(), "https://app-backend.example/api" + this.api, null, this.params, null, null);
            } else
                request.execute(this.method, authHeaderValue, "https://app-backend.example/api" + this.api, null, this.params, this.data);

            this.response = request.response;
            this.responseCode = request.responseCode;
            this.responseTime = request.responseTime;

            // Code 0 means RestRequest got no HTTP status. The first three such results only
            // increment the counter. The fourth, and each one after it, sets serverDownFrom to
            // now. Any real status code resets both fields.
            if (responseCode == SERVER_DOWN) {
                serverErrors++;
                if (serverErrors > 3) serverDownFrom = new Date();
                Log.v("serverErrors", "" + serverErrors);
                Log.v("serverDownFrom", serverDownFrom != null ? Library.formatDate(serverDownFrom.getTime(), "dd. MM.") : "null");
            } else {
                serverErrors = 0;
                serverDownFrom = null;
            }

            // Listeners get the raw code even when it is not 200. In that case the response is
            // usually null.
            notifyListenersThreadComplete(responseCode, this.response, null);
        } catch (Exception e) {
            e.printStackTrace();
            notifyListenersThreadComplete(500, "", null);
        }
    }

    /**
     * Returns true when no outage is recorded, or when more than 15 minutes have passed since it
     * was recorded. For example, if serverDownFrom was set 10 minutes ago, it returns false.
     * serverDownFrom is not cleared here; it is reset only by a later call that gets a status.
     */
    public static boolean isServerOk() {
        if (serverDownFrom == null) return true;
        else {
            long serverDownDuration = new Date().getTime() - serverDownFrom.getTime();
            return serverDownDuration > HOURQuater;
        }
    }

    /**
     * Sets the flag that the URL download loop polls, disconnects any running RestRequest, and
     * drops all listeners so no further callbacks arrive.
     */
    public void cancel() {
        cancel = true;
        if (request != null) request.cancel();
        listeners.clear();
    }

    public void notifyTaskMessage(String message) {
        //Notify all registered threadListeners about the change
        synchronized (listeners) {
            for (TaskListener listener : listeners) {
                listener.taskMessage(this, message);
            }
        }
    }

    public long getTotal() {
        return total;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Returns the read count of the second that is still running. getLastKbps returns the count of
     * the last completed second.
     */
    public int getKbps() {
        return kbps;
    }

    public int getLastKbps() {
        return lastKbps;
    }

    public long getResponseTime() {
        return responseTime;
    }
}
