/*
 * Shows the routes of one country in a list. Each resume shows the progress bar and reads the
 * country from the stored "tv_countries" setting. It then asks RoutesUpdater to refresh the routes
 * and, when that finishes, reads all routes from the local database and binds them to the ListView
 * through the inner Adapter on the UI thread. The new-route button, the edit icon and row clicks
 * all navigate through MainActivity.showFragment with a fragment ID and a route id. Views are
 * looked up in onViewCreated and must exist before onResume, because updateRoutes and initList
 * both use them.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.Route;
import cz.jaldenix.lovcivrcholu.network.updators.RoutesUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.NotConnectedToast;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.ExpandableTextView;

import java.util.List;

public class RoutesFragment extends Fragment {

    //views
    private ListView list;
    private ProgressBar progressBar;
    private LinearLayout ll_b_newRoute;

    //data
    private List<Route> data;
    private boolean dataDownloaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.routes_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = view.findViewById(R.id.list);
        progressBar = view.findViewById(R.id.progressBar);

        ll_b_newRoute = view.findViewById(R.id.ll_b_newRoute);
        // In offline mode the button only shows a toast; otherwise it opens the route editor with
        // -1L instead of a route id, where the edit icon passes the chosen route's id.
        ll_b_newRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonSettings.isOfflineModeOn()) {
                    NotConnectedToast.showNotConnected(getActivity());
                    return;
                }

                // getActivity() returns null once the fragment is detached, so the cast and call
                // are skipped then.
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).showFragment(MainActivity.RouteCreateFragment_ID, -1L);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The bar stays visible until the updater calls back and initList hides it.
        progressBar.setVisibility(View.VISIBLE);
        updateRoutes();
    }



    /**
     * Resolves the country from the common setting and starts the network update; the listener
     * reads the database on the callback thread and posts only the view work to the UI thread.
     */
    private void updateRoutes(){
        CommonSettings xCommonSettings = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");

        // Both a missing setting and a value equal to the localized "all" label are replaced by
        // "1", which is also saved so later calls read the same value.
        if(xCommonSettings == null || xCommonSettings.VALUE.compareTo(getContext().getString(R.string.all)) == 0){
            //pokud nastavení výběru v databázi chybí nebo je vybráno vše, ulož si výchozí hodnotu
            xCommonSettings = new CommonSettings("tv_countries", "1");
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(xCommonSettings.KEY, xCommonSettings.VALUE);
        }

        // The setting's value, read as a long, is used as the country id for the update.
        Country country = LovciVrcholu.getDatabaseHelper().getCountryById(xCommonSettings.getLongValue());

        if(getActivity() != null)
            RoutesUpdater.updateRoutesList(country, getActivity(), new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                    // getRoutes takes no country, so the list shows whatever routes the database
                    // holds after the update.
                    data = LovciVrcholu.getDatabaseHelper().getRoutes();

                    // Checked again because the callback can arrive after the fragment has been
                    // detached.
                    if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initList();
                        }
                    });
                }

                @Override
                public void taskMessage(Runnable task, String message) {

                }
            });
    }




    /**
     * Binds a fresh Adapter each time, so every resume replaces the whole list with the current
     * data.
     */
    private void initList() {
        dataDownloaded = true;

        list.setDivider(null);
        list.setAdapter(new Adapter(getContext(), data));

        progressBar.setVisibility(View.GONE);
    }



    /**
     * Item ids are route ids. Rows are recycled through convertView, so every bind sets
     * visibility, text, tags and listeners again to clear the previous route's state.
     */
    class Adapter extends BaseAdapter {

        private Context mContext;
        private List<Route> items;

        public Adapter(Context context, List<Route> items) {
            mContext = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public Route getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.list_item_routes, null);
            }

            Route item = getItem(position);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView length = (TextView) v.findViewById(R.id.length);
            TextView pitch = (TextView) v.findViewById(R.id.pitch);
            TextView descent = (TextView) v.findViewById(R.id.descent);
            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
            TextView mountains = (TextView) v.findViewById(R.id.mountain);
            ExpandableTextView description = (ExpandableTextView) v.findViewById(R.id.description);
            ImageView iv_editRoute = (ImageView)v.findViewById(R.id.iv_editRoute);
            // The edit icon shows only when the route's creator id equals the logged-in user's id;
            // the logged user is fetched from the database on each bind.
            iv_editRoute.setVisibility(item.createdBy == LovciVrcholu.getDatabaseHelper().getLoggedUser().id ? View.VISIBLE:View.GONE);
            // The listener reads the route from the view's tag rather than capturing it, so a
            // recycled row opens whichever route it was last bound to.
            iv_editRoute.setTag(item);
            iv_editRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v("ListItemClick", "onClick");
                    ((MainActivity)getActivity()).showFragment(MainActivity.RouteCreateFragment_ID, ((Route)view.getTag()).id);
                }
            });


            title.setText(item.getTitle());

            // Fills the "#time" and "#distance" placeholders of the route_time string, e.g. a
            // template "#time / #distance" with time "2:30" and distance "8 km" gives "2:30 / 8
            // km".
            length.setText(getString(R.string.route_time).replace("#time", item.time).replace("#distance", item.distance));
            pitch.setText(Tools.formatDistance(item.pitch, 1));
            descent.setText(Tools.formatDistance(item.descent, 1));

            // When there is no subtitle, the description is hidden and its text is left unchanged.
            description.setVisibility(item.subtitle != null ? View.VISIBLE : View.GONE);
            if(item.subtitle != null)
                description.setText(item.subtitle);

            // Ratings are not shown in this list for any route.
            ratingBar.setVisibility(View.GONE);

            Mountains m = LovciVrcholu.getDatabaseHelper().getPohoriByID(item.mountainsID);
            // The mountain name is set only when the lookup finds a record.
            if(m != null) mountains.setText(m.getTitle());

            v.setTag(item);
            // A row click opens the route detail for the route stored in the row's tag.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("ListItemClick", "onClick");
                    ((MainActivity)getActivity()).showFragment(MainActivity.RouteDetailFragment_ID, ((Route)v.getTag()).id);
                }
           });

            return v;
        }
    }
}
