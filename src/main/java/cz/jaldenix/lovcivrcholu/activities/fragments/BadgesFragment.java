/*
 * Shows the user's badges grouped by category, with each category in a framed block of rows three
 * badges wide. Each time the fragment resumes, backgroundTask shows the progress bar and asks
 * BadgeUpdater for the user's badges. When the listener reports completion, every badge is
 * reloaded with Badge.getAllBadges. Then, on the UI thread, getBadgesForCategory groups them,
 * setBadgesViews rebuilds the parent layout from those groups, and each BadgeComponent it created
 * is filled. parent and progressBar are looked up in onViewCreated, and the task's UI steps depend
 * on them.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.BackgroundTask;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.model.enums.AppTheme;
import cz.jaldenix.lovcivrcholu.network.updators.BadgeUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.BadgeComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BadgesFragment extends Fragment {

    public static final int REQUEST_TAKE_PHOTO = 1;

    private List<Badge> badges;
    /**
     * Holds every component built by the last setBadgesViews, placeholders included, so the
     * completion step can call fillView on each one.
     */
    private List<BadgeComponent> badgeComponents;
    /**
     * Maps a category name to its badges; getBadgesForCategory rebuilds it on every load.
     */
    private HashMap<String, List<Badge>> badgesCategory;
    /**
     * Keeps category names in first-seen order, because HashMap iteration order is not defined and
     * the blocks should follow the badge order.
     */
    private List<String> badgesCategoryKeys;

    private LinearLayout parent;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_badges, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parent = getView().findViewById(R.id.parent);
        progressBar = getView().findViewById(R.id.progressBar);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same task object runs on every resume, so the badge view is rebuilt each time the
        // user returns.
        backgroundTask.execute();
    }

    BackgroundTask backgroundTask = new BackgroundTask(getActivity()) {
        @Override
        public void run() {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            BadgeUpdater.getUserBadges(getActivity(), new TaskListener() {
                @Override
                public void taskMessage(Runnable runnable, String msg) {

                }

                @Override
                public void threadComplete(Runnable runnable, int requestCode, int threadStatus, String message, String innerMessage, Object resultObj) {

                    // The result is read again from Badge.getAllBadges rather than taken from
                    // resultObj.
                    badges = Badge.getAllBadges();

                    // Completion can arrive after the fragment has left its activity; getActivity
                    // is then null and no view is touched.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The order matters: setBadgesViews reads the groups built here,
                                // and fillView runs only on components that setBadgesViews
                                // created.
                                getBadgesForCategory();
                                setBadgesViews();

                                for(BadgeComponent bc : badgeComponents){
                                    bc.fillView();
                                }
                            }
                        });
                    }
                }
            });

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    };

    private void getBadgesForCategory(){
        badgesCategory = new HashMap<>();
        badgesCategoryKeys = new ArrayList<>();

        for(Badge b : badges){
            // Null or empty names become "-", so such badges share one group whose header
            // createHeader hides.
            if(b.categoryName == null || b.categoryName == "" || b.categoryName.isEmpty()){
                b.categoryName = "-";
            }

            // The first badge of a category creates its list and records the key, which keeps keys
            // free of duplicates.
            if(!badgesCategory.containsKey(b.categoryName)){
                badgesCategory.put(b.categoryName, new ArrayList<>());
                badgesCategoryKeys.add(b.categoryName);
            }

            badgesCategory.get(b.categoryName).add(b);
        }
    }

    private void setBadgesViews(){
        badgeComponents = new ArrayList<>();

        // Clearing first stops a second load from stacking a copy of every block.
        parent.removeAllViews();

        for(String key : badgesCategoryKeys){

            Log.v("setBadgesViews", key);

            Log.v("setBadgesViews", "badges:"+badgesCategory.get(key).size());

            if(badgesCategory.get(key) != null) {
                Tools.sortBadges(badgesCategory.get(key), false);
            }

            TextView tv_header = createHeader(key);
            LinearLayout grid = createGrid();
            grid.addView(tv_header);

            LinearLayout line = createLine();

            // Width is 350 px, height is WRAP_CONTENT (-2), and weight is 1. One object is shared
            // by every component in this category.
            LinearLayout.LayoutParams bc_lp = new LinearLayout.LayoutParams(350, -2, 1);
            int margin = Tools.convertDpToPx(getContext(), 8);
            bc_lp.setMargins(margin, 0,margin,0);

            // Counts the badges placed in the current row.
            int c = 0;
            for(Badge b : badgesCategory.get(key)){
                BadgeComponent bc = new BadgeComponent(getContext(), true);
                bc.setLayoutParams(bc_lp);
                bc.initBadge(b);
                bc.requestLayout();

                badgeComponents.add(bc);

                line.addView(bc);
                c++;

                // After the third badge, the row is committed and a new one is started. For
                // example, 7 badges give two full rows and leave c at 1.
                if(c > 2) {
                    grid.addView(line);
                    line = createLine();
                    c = 0;
                }

                // Once a component reports a nonzero height, its size is copied into the shared
                // params. Because all components hold that same object, the change applies to
                // earlier ones and to later placeholders as well.
                if(bc.height != 0){
                    int w = bc.width;
                    int h = bc.height;

                    bc_lp.height = h;
                    bc_lp.width = w;
                }
            }

            // fill the last line with placeholders up to three badges
            if(badgesCategory.get(key).size() < 3 || badgesCategory.get(key).size() % 3 != 0){
                // Pads the open row from c up to three. With 7 badges c is 1, so two placeholders
                // are added. When the count is a multiple of three, the condition is false and the
                // last row stays empty.
                for(int i = c; i < 3; i++){
                    BadgeComponent bc = new BadgeComponent(getContext(), true);
                    bc.setLayoutParams(bc_lp);
                    bc.initFake();

                    badgeComponents.add(bc);
                    line.addView(bc);
                }
            }

            // Adds the last row, which may be partly filled, padded or empty.
            grid.addView(line);

            parent.addView(grid);
        }
    }

    /**
     * Builds a centred category header styled for the selected theme, with an 8 dp top margin. It
     * is hidden for a null, empty or "-" name (the check ignores case).
     */
    private TextView createHeader(String name){

        int margin = Tools.convertDpToPx(getContext(), 8);

        TextView textView = new TextView(getContext());
        textView.setText(name);

        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams( -2,-2);
        tv_lp.gravity = Gravity.CENTER_HORIZONTAL;
        tv_lp.topMargin = margin;

        textView.setLayoutParams(tv_lp);

        int style;

        if(LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.LIGHT){
            style = R.style.badgeHeaderTextLight;
        } else {
            style = R.style.badgeHeaderText;
        }
        textView.setTextAppearance(getContext(), style);

        if(name == null || name.compareToIgnoreCase("-") == 0 || name.isEmpty()){
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        return textView;
    }

    /**
     * Builds one full-width vertical block per category. Its background drawable is tinted with a
     * colour chosen by the theme.
     */
    private LinearLayout createGrid(){
        LinearLayout layout = new LinearLayout(getContext());

        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(-1,-2);

        layout.setBackgroundResource(R.drawable.button_back_3);

        int back;

        if(LovciVrcholu.getDatabaseHelper().getSelectedTheme() == AppTheme.LIGHT){
            back = R.color.color_bagde_back;
        } else {
            back = R.color.color_messages_back;
        }

        layout.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(back)));


        layout.setLayoutParams(ll_lp);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        return layout;
    }

    /**
     * Builds a full-width horizontal row with an 8 dp top margin; setBadgesViews puts up to three
     * badges in it.
     */
    private LinearLayout createLine(){
        LinearLayout layout = new LinearLayout(getContext());

        LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(-1,-2);
        ll_lp.gravity = Gravity.LEFT;
        ll_lp.topMargin = Tools.convertDpToPx(getContext(), 8);

        layout.setLayoutParams(ll_lp);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        return layout;
    }
}
