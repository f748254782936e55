/*
 * Shows the most recently added photos in a gallery. Each resume reruns the background task, which
 * shows the progress bar and asks ImageUpdater for the latest images. When the listener returns
 * them, they are stored in data and initGallery is posted to the UI thread to fill the gallery and
 * hide the bar. The views found in onCreateView must exist before that callback arrives.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.ImagePlace;
import cz.jaldenix.lovcivrcholu.network.updators.ImageUpdater;
import cz.jaldenix.lovcivrcholu.utils.ui.Gallery;

import java.util.ArrayList;

public class LastPhotosFragment extends Fragment {

    private ArrayList<ImagePlace> data;
    private Gallery gallery;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.last_photos_fragment,
                container, false);

        gallery = (Gallery)rootView.findViewById(R.id.gallery);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task is built with null, so the current activity is handed to it before every
        // execute.
        loadLastPhotos.setParentActivity(getActivity());
        loadLastPhotos.execute();
    }


    /**
     * Relies on both views from onCreateView and on data already being replaced by the listener.
     */
    private void initGallery() {
        gallery.setActivity(getActivity());
        gallery.setImagePlaces(data);
        progressBar.setVisibility(View.GONE);
    }



    //načte naposledy přidané fotky
    BackgroundTask loadLastPhotos = new BackgroundTask(null) {
        @Override
        public void run() {
            showView(R.id.progressBar);
            data = new ArrayList<>();

            ImageUpdater.getLastImages(getActivity(), new TaskListener() {
                @Override
                public void threadComplete(Runnable callingTask, int taskCode, int resultCode, String strData, String dataRaw, Object result) {

                    // Whatever the updater passes as result replaces the empty list created in
                    // run.
                    data = (ArrayList<ImagePlace>)result;

                    // If the fragment is detached by now, getActivity returns null and the result
                    // is stored but not shown.
                    if(getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initGallery();
                            }
                        });

                    }
                }

                @Override
                public void taskMessage(Runnable callingTask, String message) {}
            });
        }
    };
}
