/*
 * Groups what is shown for one visited place: the Place, its check-in points, a background image
 * view, lastAscend and a task listener. checkInPoints starts as an empty list rather than null,
 * and imagesUpdated starts false.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class VisitedPlaceHolder {

    public AsyncImageView aiv_image_background;
    public Place place;
    public List<CheckInPoint> checkInPoints = new ArrayList<>();
    public boolean imagesUpdated = false;
    public NewTaskListener taskListener;
    public long lastAscend;

    /**
     * Both callbacks do nothing. The only state is the canceled flag, which callers set and read
     * themselves.
     */
    public static class NewTaskListener implements TaskListener{
        public boolean canceled = false;

        public NewTaskListener() {
        }

        @Override
        public void threadComplete(Runnable r, int requestCode, int taskCode, String resultStatusMessage, String resultDetails, Object extras) {

        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        @Override
        public void taskMessage(Runnable r, String message) {

        }
    }
}
