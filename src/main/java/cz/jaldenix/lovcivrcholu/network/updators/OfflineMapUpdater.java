/*
 * Starts and tracks offline map downloads and related queries. Each download method checks
 * connectivity, builds a NetworkTask, records it in the static tasks list and queues it on the
 * application's DataUpdater with the download-map label. The shared list lets addTaskListener,
 * removeTaskListener, isRunning and stopDownloadTask act on every task started so far, from any
 * screen; only stopDownloadTask empties it. getOfflineMap3 downloads every file of a map set and
 * merges their completions and speeds into one callback and one status text, using the static
 * speeds window and avg.
 */
package cz.jaldenix.lovcivrcholu.network.updators;

import android.app.Activity;
import android.util.Pair;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.MapMetadata;
import cz.jaldenix.lovcivrcholu.model.enums.RequestMethod;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.network.NetworkTask;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class OfflineMapUpdater {
    /**
     * Every task queued here is appended and stays until stopDownloadTask, finished ones included.
     */
    private static List<NetworkTask> tasks = new ArrayList<>();
    /**
     * Speed samples shared by all getOfflineMap3 downloads; it keeps at most 100 entries, dropping
     * the oldest first.
     */
    private static ArrayList<Integer> speeds = new ArrayList<>();
    private static float avg = 0;

    public OfflineMapUpdater() {

    }

    /**
     * Queues a NetworkTask built from the direct URL, the name and the target file, the same
     * constructor getOfflineMap2 and getOfflineMap3 use.
     */
    public static void updateOfflineMap(final Activity activity, final String urls, String name, File file) {
        if(!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }

        DataUpdater dataUpdater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();

        NetworkTask task = new NetworkTask(activity, urls, name, file);
        tasks.add(task);

        dataUpdater.addNetworkTask(task, activity.getString(R.string.downloadMap));
    }

    /**
     * Reads the size of the resource at url from the connection's Content-Length and passes it to
     * taskListener.taskMessage as a string; -1 arrives when no length is sent. An IOException is
     * only printed, so the listener then hears nothing.
     */
    public static void getOfflineMapSize(final Activity activity, final String url, final TaskListener taskListener) {
        if(!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }

        new BackgroundTask(activity) {

            @Override
            public void run() {
                try {

                    URL requestMapUrl = new URL(url);
                    URLConnection connection = requestMapUrl.openConnection();
                    connection.connect();

                    int file_size = connection.getContentLength();

                    if(taskListener!=null){
                        taskListener.taskMessage(this, file_size+"");
                    }

                } catch(IOException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    public static void getOfflineMapsMeta(final Activity activity, final TaskListener taskListener) {
        if(!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }

        DataUpdater dataUpdater = ((LovciVrcholu)activity.getApplication()).getDataUpdater();

        List<Pair> parameters = new ArrayList<>();
        parameters.add(new Pair("lng", Tools.getUserLanguageCodeCode()));
             
        // Metadata comes from GET /getMapFilesMetadata3 with the user's language, and the caller's
        // listener receives the response.
        NetworkTask task = new NetworkTask(null, RequestMethod.GET, "/getMapFilesMetadata3", parameters, null);
        tasks.add(task);
        task.addTaskListener(taskListener);

        dataUpdater.addNetworkTask(task, activity.getString(R.string.downloadMap));
    }

    public static void getOfflineMap(final Activity activity, final TaskListener taskListener, final String filepath, final File savePath) {
        if(!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }

        DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

        List<Pair> parameters = new ArrayList<>();
        parameters.add(new Pair("name", filepath));
     
        // Requests /getMapFile relative to the server with the map name as a parameter, passing
        // savePath to the task.
        NetworkTask task = new NetworkTask(null, RequestMethod.GET, "/getMapFile", parameters, true, savePath);
        tasks.add(task);
        task.addTaskListener(taskListener);

        dataUpdater.addNetworkTask(task, activity.getString(R.string.downloadMap));

    }

    public static void getOfflineMap2(final Activity activity, final TaskListener taskListener, final String filepath, final File savePath) {
        if(!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }

        DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

        List<Pair> parameters = new ArrayList<>();
        parameters.add(new Pair("name", filepath));
     
        // Unlike getOfflineMap, the full URL is assembled here with filepath appended as it
        // stands.
        NetworkTask task = new NetworkTask(null, "https://maps.example/api/getMapFile?name=" + filepath, filepath, savePath);
        tasks.add(task);
        task.addTaskListener(taskListener);
        dataUpdater.addNetworkTask(task, activity.getString(R.string.downloadMap));
    }

    public static void getOfflineMap3(final Activity activity, final TaskListener taskListener, final MapMetadata metadata, final TextView sizeView) {
        if(!Tools.isNetworkOK(activity)) {
            NotConnectedToast.showNotConnected(activity);
            return;
        }

        final DataUpdater dataUpdater = ((LovciVrcholu) activity.getApplication()).getDataUpdater();

        // A null fileNames means a single-file map; otherwise each comma-separated entry gets its
        // own download, so "a,b" yields two tasks.
        final String[] toDownload;
        if(metadata.fileNames == null) {
            toDownload = new String[]{metadata.fileName};
        }else{
            toDownload = metadata.fileNames.split(",");
        }
        // A one-element array, so the anonymous listeners below can increment one shared count of
        // finished files for this call.
        final long[] completeFiles = {0};

        for(String filename : toDownload) {

            File savePath = Tools.getCustomMapFilePath(activity, filename);

            Log.v("map",filename);
            List<Pair> parameters = new ArrayList<>();
            parameters.add(new Pair("name", filename));

            NetworkTask task = new NetworkTask(null, "https://maps.example/api/getMapFile?name=" + filename, filename, savePath);
            tasks.add(task);
            // Overwritten on each pass, so after the loop it points at the last queued task; it is
            // reset to null once all files finish.
            metadata.downloadTask = task;
            task.addTaskListener(new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                    // Every completion counts, whatever resultCode is. The caller is told once,
                    // when the count reaches the number of files, and receives the metadata as the
                    // result.
                    completeFiles[0]++;
                    if(completeFiles[0] >= toDownload.length) {
                        taskListener.threadComplete(runnable, taskId, resultCode, resultMessage, resultDetail, metadata);
                        metadata.downloadTask = null;
                    }
                }

                @Override
                public void taskMessage(final Runnable runnable, String message) {
                    // Keep a rolling window of the last 100 speed samples and show their average
                    speeds.add(((NetworkTask)runnable).getKbps() * 1024);
                    if(speeds.size() > 100) speeds.remove(0);
                    avg = 0;
                    for(Integer i : speeds) {
                        avg += i;
                    }
                    // The list holds at least the sample just added, so the divisor is never zero.
                    avg /= speeds.size();
                    // TextView changes must be made on the UI thread, so the update is posted
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The sum is numeric before "%" is appended: with 2 files, 1 done and
                            // the running task at 50, it shows 1*25 + 50/2 = 50% followed by the
                            // formatted average speed.
                            sizeView.setText(completeFiles[0] * 25 + (((NetworkTask)runnable).getPercent() / toDownload.length) + "% " + Tools.formatSize((long)avg, 2) + "/s");
                        }
                    });
                }
            });
            dataUpdater.addNetworkTask(task, activity.getString(R.string.downloadMap));
        }
    }

    /**
     * Attaches listener to every recorded task, finished ones included; a null listener is
     * ignored.
     */
    public static void addTaskListener(TaskListener listener) {
        if(listener == null || tasks == null) return;
        for(NetworkTask task : tasks) {
            task.addTaskListener(listener);
        }
    }
    public static void removeTaskListener(TaskListener listener) {
        if(listener == null || tasks == null) return;
        for(NetworkTask task : tasks) {
            task.removeTaskListener(listener);
        }
    }
    /**
     * True while at least one recorded task has its running flag set.
     */
    public static boolean isRunning() {
        if(tasks == null || tasks.size() == 0) return false;
        for(NetworkTask task : tasks) {
            if(task.running) return true;
        }
        return false;
    }
    /**
     * Cancels every recorded task and forgets them all, so later listener or isRunning calls no
     * longer reach them.
     */
    public static void stopDownloadTask() {
        if(tasks == null || tasks.size() == 0) return;
        for(NetworkTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
