/*
 * Lists the peaks the user has checked in at. Each resume runs a BackgroundTask that reads all
 * check-ins, loads the matching places with one "id in (...)" query and groups the check-ins per
 * place into VisitedPlaceHolder objects holding the latest check-in date. initList then sorts the
 * holders and binds AdapterVisitedPlaces, whose rows show title, last ascent, the user's rating,
 * the check-in count and a background image. A place with no local image that has not been
 * refreshed yet starts PlaceUpdater.updatePlaceImages. Each download's listener is kept per image
 * view so a recycled view can cancel a stale one. Tapping a row opens the peak detail by item id,
 * which is the place id.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.model.dataclasses.VisitedPlaceHolder;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.AsyncImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class VisitedPlacesFragment extends Fragment {

    //views
    private ListView list;
    private ProgressBar progressBar;

    //data
    private List<VisitedPlaceHolder> data;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.visited_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.progressBar);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The task is built with a null parent, so the current activity is set on every resume
        // before it runs.
        loadTaskVisitedPlaces.setParentActivity(getActivity());
        loadTaskVisitedPlaces.execute();
    }


    BackgroundTask loadTaskVisitedPlaces = new BackgroundTask(null) {

        @Override
        public void run() {
            showView(R.id.progressBar);

            // Each run starts a new list, so repeated resumes do not pile up holders.
            data = new ArrayList<>();
            List<CheckInPoint> checkIns = LovciVrcholu.getDatabaseHelper().getAllVrcholekNavstiven();
            // The "-1," seed lets the ",id," check match every id, including the first, and keeps
            // the SQL list non-empty, e.g. peaks 5, 7, 5 give "-1,5,7," and then "id in (-1,5,7)".
            String in = "-1,";

            for(CheckInPoint checkin:checkIns){
                if (!in.contains("," + checkin.peakID + ","))
                    in += checkin.peakID + ",";
            }

            // Always true because of the seed; it only strips the trailing comma.
            if (in.length() > 0)
                in = in.substring(0, in.length() - 1);

            List<Place> vrcholky = LovciVrcholu.getDatabaseHelper().getAllVrcholek("id in (" + in + ")");

            for (Place vrcholek: vrcholky){
                VisitedPlaceHolder holder = new VisitedPlaceHolder();
                holder.place = vrcholek;

                // Every check-in is scanned once for each place; matching ones are added to the
                // holder, and the latest date becomes lastAscend.
                for (CheckInPoint checkIn: checkIns){
                    if (vrcholek.id == checkIn.peakID){
                        holder.checkInPoints.add(checkIn);

                        if(checkIn.date > holder.lastAscend)
                            holder.lastAscend = checkIn.date;
                    }

                }
                data.add(holder);
            }

            // Binding happens on the UI thread, and it is skipped if the fragment has been
            // detached in the meantime.
            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initList();
                }
            });
        }
    };

    /**
     * inicializuje listview
     */
    private void initList() {
        // Sorts the list in place before it is bound.
        Tools.sortVisitedPlaces(data, false);
        list.setAdapter(new AdapterVisitedPlaces(getContext(), data));

        //	Otevře detail vrcholu
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int pozice, long id) {
                ((MainActivity)getActivity()).showFragment(MainActivity.PeakDetailFragment_ID, id);
            }
        });

        progressBar.setVisibility(View.GONE);
    }




    class AdapterVisitedPlaces extends BaseAdapter {

        private Context mContext;
        private List<VisitedPlaceHolder> items;

        public AdapterVisitedPlaces(Context context, List<VisitedPlaceHolder> items) {
            mContext = context;
            this.items = items;
            this.loading = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).place.id;
        }

        /**
         * Maps each image view to the listener of the download currently aimed at it, so a rebound
         * view can cancel the earlier request.
         */
        private HashMap<AsyncImageView, VisitedPlaceHolder.NewTaskListener> loading;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.visited_list_item, null);
            }

            LinearLayout item = v.findViewById(R.id.ll_root);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView date = (TextView) v.findViewById(R.id.date);
            TextView ratingText = (TextView) v.findViewById(R.id.ratingText);
            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
            TextView numOfAscends = (TextView) v.findViewById(R.id.numOfAscends);
            AsyncImageView aiv_image_background = v.findViewById(R.id.aiv_image_background);

            final VisitedPlaceHolder visited = items.get(position);
            // The holder remembers the view it was last bound to, and a finished download draws
            // into that view.
            visited.aiv_image_background = aiv_image_background;

            title.setText(visited.place.title);

            date.setText(Tools.formatDate(visited.lastAscend));

            // The rating is read from the database on each bind; without one the bar is hidden and
            // a prompt text is shown.
            Rating rating = LovciVrcholu.getDatabaseHelper().getMyRating(visited.place);

            if (rating == null) {
                ratingBar.setVisibility(View.GONE);
                ratingText.setText(R.string.please_add_rating);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingText.setText(rating.text);
                ratingBar.setRating((float)rating.rating);
            }

            numOfAscends.setText(visited.checkInPoints.size() + "");

            //get image
            Image img = LovciVrcholu.getDatabaseHelper().getFirstUserPlaceImage(visited.place, null);

            // For a local image, any pending download for this recycled view is cancelled first so
            // a late result cannot overwrite the new image.
            if (img != null && item != null){
                cancelDownload(aiv_image_background);
                aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                aiv_image_background.loadImage(getActivity(), visited.place, img, true);
            }
            else{
                // imagesUpdated is set only when a download's callback runs, so until then each
                // bind without an image cancels the previous request for that view and starts
                // another. The splash image is shown meanwhile.
                if(!visited.imagesUpdated)
                    downloadImage(visited);
                aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                aiv_image_background.setImage(getActivity(), R.drawable.splash_image);
            }

            return v;
        }


        /**
         * Marks the stored listener as canceled, which its callback checks, and then forgets it.
         */
        private void cancelDownload(AsyncImageView view) {
            if(loading.containsKey(view)){
                loading.get(view).setCanceled(true);
                loading.remove(view);
            }
        }

        /**
         * stahuje obrázek k navštívenému vrcholu,
         * pokud obrázek neexistuje lokálně, stahne ho z webu a zobrazí
         *
         * @param visited - trosková data k navštívenému vrcholu
         */
        private void downloadImage(final VisitedPlaceHolder visited) {
            cancelDownload(visited.aiv_image_background);

            visited.taskListener = new VisitedPlaceHolder.NewTaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                    // Set whether or not the download succeeded or was cancelled, so this holder
                    // does not request images again.
                    visited.imagesUpdated = true;

                    // canceled is checked both before posting and on the UI thread, because
                    // cancelDownload can run between the two.
                    if(!canceled && getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Image img = LovciVrcholu.getDatabaseHelper().getFirstUserPlaceImage(visited.place, null);

                                if(img != null && !canceled){
                                    visited.aiv_image_background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    visited.aiv_image_background.loadImage(getActivity(), visited.place, img, true);
                                }
                            }
                        });
                }

                @Override
                public void taskMessage(Runnable task, String message) {

                }
            };

            PlaceUpdater.updatePlaceImages(getActivity(), visited.taskListener , visited.place, false);
            // The listener is recorded under the view it targets, so cancelDownload can find it on
            // the next bind of that view.
            loading.put(visited.aiv_image_background, visited.taskListener);
        }
    }
}
