/*
 * Shows leaderboard statistics. Each resume asks CommonUpdater.getStats to refresh; then, on the
 * UI thread, it builds a FilterBar of all stat types, caches each type's stats keyed by type code
 * and draws the type with id 0. Choosing a filter redraws ll_graph for that type, either as
 * horizontal bars scaled to the top score or, for the code "FIRST_ON_PEAKS_COMPLETE", as a
 * numbered list built from each stat's JSON data. Bar widths depend on ll_graph's width, so the
 * first draw waits for a layout pass and records the measured size.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.stats.Stat;
import cz.jaldenix.lovcivrcholu.model.dataclasses.stats.StatType;
import cz.jaldenix.lovcivrcholu.network.updators.CommonUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.FilterBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatsFragment extends Fragment {

    //views
    ProgressBar progressBar;
    LinearLayout ll_filter, ll_graph;
    FilterBar filter;
    /**
     * Stays 0 until the first global layout callback measures ll_graph; drawGraph uses 0 to mean
     * "not laid out yet".
     */
    int ll_graphWidth;
    int ll_graphHeight;

    //data
    private HashMap<String, List<Stat>> stats;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progressBar);
        ll_filter = view.findViewById(R.id.ll_filter);
        ll_graph = view.findViewById(R.id.ll_graph);
    }


    @Override
    public void onResume() {
        super.onResume();
        updateStatsData();
    }

    private void updateStatsData(){
        // Shown at the start of each refresh and hidden only at the end of the UI-thread runnable
        // below.
        progressBar.setVisibility(View.VISIBLE);
        CommonUpdater.getStats(getActivity(), new TaskListener() {

            @Override
            public void threadComplete(Runnable task, int taskId, int resultCode, String resultMessage, String resultDetail, Object result) {
                // When the fragment is not visible or is detached, this callback redraws nothing
                // and leaves the views as they are until the next refresh.
                if(isVisible() && getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Must run before filter.setSelectedValue below,
                                                                                    // because it creates the filter field.
                                                                                    createFilter();

                                                                                    // The map is rebuilt from the database on every
                                                                                    // refresh, with one entry per stat type code; both
                                                                                    // drawing methods read stats only from it.
                                                                                    stats = new HashMap<>();
                                                                                    for(StatType type:LovciVrcholu.getDatabaseHelper().getStatTypes()){
                                                                                        stats.put(type.code, LovciVrcholu.getDatabaseHelper().getStats(type));
                                                                                    }
                                                                                    // The first drawn type and the filter's selected id
                                                                                    // are both 0, so the highlighted filter matches the
                                                                                    // graph.
                                                                                    drawGraph(LovciVrcholu.getDatabaseHelper().getStatType(0L));
                                                                                    filter.setSelectedValue(0L);
                                                                                    progressBar.setVisibility(View.GONE);
                                                                                }
                                                                            });
            }

            @Override
            public void taskMessage(Runnable task, String message) {

            }
        });
    }


    /**
     * Replaces any previous filter with a new horizontally scrolling bar as wide as the fragment's
     * root view. Each value is a (type id, title) pair, and a click reads the selected id back
     * from the bar to draw that type.
     */
    private void createFilter() {
        ll_filter.removeAllViews();

        filter = new FilterBar(getActivity());
        filter.setEnableHorizontalScroll(true, getView().getWidth());

        List<Pair> values = new ArrayList<>();

        for(StatType type:LovciVrcholu.getDatabaseHelper().getStatTypes()){
            values.add(new Pair(type.id, type.title));
        }

        filter.setValues(values, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatType type = LovciVrcholu.getDatabaseHelper().getStatType(filter.getFilterId());
                drawGraph(type);
        }});


        ll_filter.addView(filter);
    }



    /**
     * Clears ll_graph, then draws the rows either right away or, if the width is not known yet,
     * after the next layout pass. The code "FIRST_ON_PEAKS_COMPLETE" goes to the list view, and
     * every other code goes to bars.
     */
    private void drawGraph(final StatType type) {
        ll_graph.removeAllViews();

        if(ll_graphWidth == 0){
            //view není vykreslené, tzn nedá se zjistit šířka layoutu
            ll_graph.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removing the listener inside the callback makes it run once; otherwise every
                    // later layout pass, including those caused by adding rows, would draw again.
                    ll_graph.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ll_graphWidth = ll_graph.getMeasuredWidth();
                    ll_graphHeight = ll_graph.getMeasuredHeight();

                    // In this branch a null type or null code is sent to drawListInner, which
                    // returns early for a null type.
                    if(type == null || type.code == null || type.code.compareTo("FIRST_ON_PEAKS_COMPLETE") == 0)
                        drawListInner(type);
                    else
                        drawGraphInner(type);
                }
            });
        }
        else {
            //view je vykrsené - statistiky lze rovnou vykreslit
            if (type != null && type.code != null) {
                // Once the size is known, a null type or code draws nothing.
                if (type.code.compareTo("FIRST_ON_PEAKS_COMPLETE") != 0)
                    drawGraphInner(type);
                else
                    drawListInner(type);
            }
        }

    }


    private void drawGraphInner(StatType type) {
        Log.v("drawGraphInner", type.code);

        // The highest score is found first so each bar can be scaled against it.
        int maxPoints = 0;

        for(Stat stat: stats.get(type.code)){
            if(maxPoints < stat.points)
                maxPoints = stat.points;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );


        for(Stat stat: stats.get(type.code)){
            View graphLine = this.getLayoutInflater().inflate(R.layout.graph_line, null);
            graphLine.setLayoutParams(layoutParams);

            View bar = graphLine.findViewById(R.id.bar);
            TextView tv_name = (TextView)graphLine.findViewById(R.id.tv_name);
            TextView tv_points = (TextView)graphLine.findViewById(R.id.tv_points);
            TextView tv_position = (TextView)graphLine.findViewById(R.id.tv_position);


            // Positions are zero-based, so position 0 is shown as "1.".
            tv_position.setText((stat.position + 1) + ".");
            tv_name.setText(stat.player);
            tv_points.setText(stat.points + "");

            // Bar width is set on the existing layout params before the row is added, so it
            // applies on the row's first layout.
            bar.getLayoutParams().width = calculateWith(stat.points, maxPoints);
            // Colour depends on the row's position and the number of stats of this type.
            setBarColor(bar, stat.position, stats.get(type.code).size());
            graphLine.setLayoutParams(layoutParams);


            ll_graph.addView(graphLine, layoutParams);
        }
    }



    /**
     * Rows are numbered by a running counter starting at 1 instead of stat.position. The points
     * field shows the JSON name plus the date as dd.MM.yyyy, and bars keep the width from the
     * layout.
     */
    private void drawListInner(StatType type) {
        if(type == null)
            return;

        Log.v("drawListInner", type.code);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        int i = 0;
        for(Stat stat: stats.get(type.code)){
            i++;

            Stat.StatJsonData jsonData = stat.getJsonData();

            View graphLine = this.getLayoutInflater().inflate(R.layout.graph_line, null);
            graphLine.setLayoutParams(layoutParams);

            View bar = graphLine.findViewById(R.id.bar);
            TextView tv_name = (TextView)graphLine.findViewById(R.id.tv_name);
            TextView tv_points = (TextView)graphLine.findViewById(R.id.tv_points);
            TextView tv_position = (TextView)graphLine.findViewById(R.id.tv_position);


            tv_position.setText((i) + ".");
            tv_name.setText(jsonData.title);
            tv_points.setText(jsonData.name + " " + Tools.formatDate(jsonData.date, "dd.MM.yyyy"));
            graphLine.setLayoutParams(layoutParams);


            ll_graph.addView(graphLine, layoutParams);
        }
    }


    /**
     * Takes ll_graph's current width minus 68dp and multiplies it by the share of the top score,
     * e.g. width 1000px, 68dp = 204px at density 3, so 796px; 50 of 200 points gives 0.25, so
     * 199px.
     */
    private int calculateWith(int valuePoints, int maxPoints){
        float width = ll_graph.getWidth() - Tools.convertDpToPx(getContext(), 68);
        float percentage = ((float)valuePoints / maxPoints);

        return (int)(width * percentage);
    }

    /**
     * Red grows with position in integer steps of 255/size, while green stays at 144, e.g. with 10
     * stats the step is 25, so position 0 gives rgb(0,144,0) and position 9 gives rgb(225,144,0).
     */
    private void setBarColor(View bar, int position, int maxPosition){
        int diff = 255 / maxPosition;
        int value = 0 + (diff * position);

        int r = value;
        int g = 144;
        int b = 0;

        // Only a position large enough to push the red value past 255 turns the bar pure red
        // (255,0,0).
        if(value > 255){
            r = 255;
            g = 0;
        }

        bar.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(r, g, b)));
    }
}
