package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.cachemanager.CacheManager;

public class DataDownloadManagerPopup extends BaseDialog{
    private static final String TAG = "DataDownloadManagerPopup";

    ExpandableListView expandableList;
    Button b_save;
    Button b_force_update;
    ProgressBar progressBar;

    CustomExpandableListAdapter customExpandableListAdapter;
    /**
     * Groups map to their mountain lists; the same SubItem objects sit in RootItem.mountains, so a
     * flag set through either path is seen by both.
     */
    HashMap<RootItem, List<SubItem>> expandableListDetail = new HashMap<RootItem, List<SubItem>>();
    /**
     * Sorted copy of the map's keys, giving the group order by position that the adapter and the
     * child-click handler use.
     */
    List<RootItem> expandableListTitle;

    CacheManager cacheManager;
    Activity activity;

    /**
     * Stored selection with a trailing comma added, so each id can be matched as ",id," including
     * the last one.
     */
    String lastSelectedMountains;
    private boolean showSubtitle;
    LinearLayout subtitle_info;

    private boolean dataChanged = false;
    //when set, saving only stores the selection, nothing is downloaded or deleted
    public boolean doNotDownload = false;
    /**
     * Pending ids to download, each added as ",id,", so neighbours form ",5,,7,"; emptied again
     * only by deselecting.
     */
    private String toDownload = "";
    private String toDelete = "";
    //true once the structure has been parsed completely, the stored selection is only replaced then
    private volatile boolean structureParsed = false;

    /**
     * Only this constructor sets activity and cacheManager, which show, the save path and the
     * structure download all read.
     */
    public DataDownloadManagerPopup(Activity activity, CacheManager cacheManager, boolean showSubtitle) {
        super(activity);
        this.activity = activity;
        this.cacheManager = cacheManager;
        this.showSubtitle = showSubtitle;
    }

    public DataDownloadManagerPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DataDownloadManagerPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_data_download_manager);

        expandableList = findViewById(R.id.expandableList);
        b_save = findViewById(R.id.b_save);
        b_force_update = findViewById(R.id.b_force_update);
        progressBar = findViewById(R.id.progressBar);
        subtitle_info = findViewById(R.id.subtitle_info);
        b_save.setOnClickListener(saveListener);
        b_force_update.setOnClickListener(forceUpdateListener);

        // The stored value starts with "-1" (see saveSettings), e.g. "-1,5,7" becomes "-1,5,7,",
        // so contains(",5,") and contains(",7,") both match.
        lastSelectedMountains = CommonSettings.getCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD");
        if(lastSelectedMountains == null){
            lastSelectedMountains = "";
        }else{
            lastSelectedMountains = lastSelectedMountains + ",";
        }

        // With the subtitle shown, the force-update button is hidden and the save button is pinned
        // to the bottom of its RelativeLayout.
        subtitle_info.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
        b_force_update.setVisibility(showSubtitle ? View.GONE : View.VISIBLE);
        if(b_force_update.getVisibility() == View.GONE){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) b_save.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    @Override
    public void show() {
        super.show();
        Tools.showView(view);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        // Sizes the dialog to three quarters of the display height, e.g. 1920 px gives 1440 px; it
        // runs before each structure request.
        view.getLayoutParams().height = (int)(0.75 * height);

        // Each show fetches the structure again, so the list always reflects the server's current
        // groups.
        downloadStructure();
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }

    /**
     * Runs on the updater's thread, so closing and hiding the spinner are posted to the UI thread;
     * this happens whatever returnValue is.
     */
    private TaskListener forceUpdateResponse = new TaskListener() {
        @Override
        public void threadComplete(Runnable task, int count, int returnValue, String errMess, String action, Object data) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isShowing()){
                        dismiss();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void taskMessage(Runnable task, String message) {
            //unused
        }
    };

    private View.OnClickListener forceUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressBar.setVisibility(View.VISIBLE);
            // The selection is stored before the full update starts, so that update sees the
            // current choice.
            saveSettings();
            ((LovciVrcholu) activity.getApplication()).getDataUpdater().updateAll(activity, false, forceUpdateResponse,
                    true);
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            progressBar.setVisibility(View.VISIBLE);
            // Settings are saved first so the stored selection and the pending strings describe
            // the same choice before any deletion or download.
            dataChanged = false;
            saveSettings();
            if(doNotDownload){
                progressBar.setVisibility(View.GONE);
                dismiss();
                return;
            }
            // No pending change: the dialog closes here, and the else branch below does the same
            // again.
            if(toDelete.length() == 0 && toDownload.length() == 0){
                if(isShowing()){
                    dismiss();
                }
                progressBar.setVisibility(View.GONE);
            }
            if(toDelete.length() != 0){
                // Collapses ",5,,7," to ",5,7," and skips the empty pieces around the ends, so
                // each parsed piece is one id.
                String[] toDeleteADelete = toDelete.replace(",,", ",").split(","); //due to logic it is possible to double-comma
                for(String id : toDeleteADelete){
                    if(id == null || id.length() == 0){
                        continue;
                    }
                    Log.v("deleting", "mountains:"+id);
                    // Both the range records and their peaks are removed locally for each
                    // deselected id.
                    LovciVrcholu.getDatabaseHelper().deleteMountains(Long.parseLong(id));
                    LovciVrcholu.getDatabaseHelper().deleteMountainsPeaks(Long.parseLong(id));
                }
            }

            if(toDownload.length() != 0){
                Log.v("toDownload", toDownload);
                // Trace: ",5,,7," becomes ",5,7,", then "5,7," after the first character is
                // dropped, and "5,7" after the last one is dropped.
                String mountainIds = toDownload.replace(",,", ",").substring(1); //due to logic it is possible to double-comma; remove left comma
                //remove right comma
                mountainIds = mountainIds.substring(0, mountainIds.length() - 1);

                // The dialog stays open with the spinner until the peak request reports
                // completion, then closes on the UI thread.
                PlaceUpdater.updatePeaks(activity, mountainIds, true, new TaskListener() {
                    @Override
                    public void threadComplete(Runnable task, int count, int returnValue, String errMess, String action, Object data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isShowing()){
                                    dismiss();
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void taskMessage(Runnable task, String message) {

                    }
                });
            }else{
                if(isShowing()){
                    dismiss();
                }
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Runs on show; the callback parses on the updater's thread and only builds the list on the UI
     * thread.
     */
    private void downloadStructure(){
        progressBar.setVisibility(View.VISIBLE);
        UserDeviceUpdater.updateDataUpdaterFormData(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int count, int returnValue, String structure, String errMess, Object runnableTask) {
                // A non-200 response starts the same request again at once, with no delay or
                // count.
                if(returnValue != 200){
                    downloadStructure();
                    return;
                }

                // The fourth string argument of the callback is parsed as the JSON structure.
                parseData(structure);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        setUpListView();
                    }
                });

            }

            @Override
            public void taskMessage(Runnable task, String message) {
                //unused
            }
        });
    }

    /**
     * Rebuilds the map from a JSON array of groups. A mountain is preselected when its id appears
     * in the stored selection. A group is checked only when all its mountains are, so a group with
     * an empty list is checked. A parse exception leaves the list empty, and the stored selection
     * is then kept on save.
     */
    private void parseData(String json){
        // Cleared first so that a failure part-way through cannot mark a partial map as complete.
        structureParsed = false;
        expandableListDetail.clear();
        try {
            JSONArray reader = new JSONArray(json);
            for (int i = 0; i < reader.length(); i++){
                RootItem ri = new RootItem();
                ri.parse(reader.getJSONObject(i));
                expandableListDetail.put(ri, new ArrayList<SubItem>());
                //all sub-items are selected
                boolean all = true;
                if(ri.mountains != null)
                for(SubItem si : ri.mountains){
                    // Matching against ",id," keeps id 5 from matching inside 15 or 50.
                    si.selected = lastSelectedMountains.contains("," + si.id + ",");
                    expandableListDetail.get(ri).add(si);
                    if(!si.selected){
                        all = false;
                    }
                }
                ri.selected = all;
            }
            structureParsed = true;
        } catch (Exception e) {
            e.printStackTrace();
            expandableListDetail.clear();
        }

    }

    private void setUpListView(){
        // Rebuilt from the current map on every load, so positions match the new adapter.
        expandableListTitle = new ArrayList<RootItem>(expandableListDetail.keySet());
        Tools.sortRootItemByTitle(expandableListTitle);
        customExpandableListAdapter = new CustomExpandableListAdapter(getContext(), expandableListTitle, expandableListDetail);
        expandableList.setAdapter(customExpandableListAdapter);
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Flips the flag on the item stored in the map; the adapter's getChild returns the
                // same object, which the next line then reads.
                expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).selected = !expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition).selected;
                processToDownloadDelete(customExpandableListAdapter.getChild(groupPosition, childPosition).id, customExpandableListAdapter.getChild(groupPosition, childPosition).selected);
                dataChanged = true;
                customExpandableListAdapter.notifyDataSetChanged();
                // Returning false leaves the event unconsumed by this handler.
                return false;
            }
        });
    }

    private void saveSettings(){
        // "-1" is kept as a leading element, so the stored list always starts with a
        // delimiter-free value and each real id is preceded by a comma.
        String toDownload = "-1";
        for(Map.Entry<RootItem, List<SubItem>> entry : expandableListDetail.entrySet()){
            if(entry.getValue() == null){
                continue;
            }
            for(SubItem si : entry.getValue()){
                if(si.selected){
                    toDownload += "," + si.id;
                }
            }
        }
        if(!structureParsed){
            //structure not loaded, the stored selection is kept
        }else if(toDownload.compareToIgnoreCase("-1") == 0){
            CommonSettings.deleteCommonSettings("SELECTED_MOUNTAINS_TO_DOWNLOAD");
        }else{
            CommonSettings.putCommonSettingsString("SELECTED_MOUNTAINS_TO_DOWNLOAD", toDownload);
        }

        //remove cache from getPeakCount & getPeakVisitedCount
        LovciVrcholu.getDatabaseHelper().getDataCache().removeCachedNumberLike("c_peakCount");
        LovciVrcholu.getDatabaseHelper().getDataCache().removeCachedNumberLike("c_peakVisitedCount");
        LovciVrcholu.getDatabaseHelper().getDataCache().removeCachedNumberLike("m_peakCount");
        LovciVrcholu.getDatabaseHelper().getDataCache().removeCachedNumberLike("m_peakVisitedCount");

        // From the first save on, back and outside taps no longer close the dialog while work is
        // running.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Group of mountains; no equals or hashCode is defined, so as a map key it is compared by
     * identity.
     */
    public class RootItem{
        long id;
        public String title;
        int count;
        List<SubItem> mountains;
        boolean selected = false;

        /**
         * id, title and count are required and throw JSONException when absent; mountains is
         * optional and stays null without that key.
         */
        public void parse(JSONObject o) throws JSONException {
            id = o.getLong("id");
            title = o.getString("title");
            count = o.getInt("count");
            if(o.has("mountains")){
                mountains = new ArrayList<>();
                JSONArray sa = o.getJSONArray("mountains");
                for (int j = 0; j < sa.length(); j++) {
                    SubItem ri = new SubItem();
                    ri.parse(sa.getJSONObject(j));
                    mountains.add(ri);
                }
                // Sorted here so the list order follows the title comparison in Tools.
                Tools.sortSubItemByTitle(mountains);
            }
        }
    }

    public class SubItem{
        public long id;
        public String title;
        public int count;
        public boolean selected = false;

        public void parse(JSONObject o) throws JSONException {
            id = o.getLong("id");
            title = o.getString("title");
            count = o.getInt("count");
        }
    }

    /**
     * Keeps the same list and map as the dialog rather than copies, so flag changes here show in
     * saveSettings.
     */
    public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<RootItem> expandableListTitle;
        private HashMap<RootItem, List<SubItem>> expandableListDetail;

        public CustomExpandableListAdapter(Context context, List<RootItem> expandableListTitle,HashMap<RootItem, List<SubItem>> expandableListDetail) {
            this.context = context;
            this.expandableListTitle = expandableListTitle;
            this.expandableListDetail = expandableListDetail;

            // The constructor sorts the title list and each child list in place again.
            Tools.sortRootItemByTitle(expandableListTitle);
            for(Map.Entry<RootItem,List<SubItem>> entry : expandableListDetail.entrySet()) {
                Tools.sortSubItemByTitle(entry.getValue());
            }
        }


        @Override
        public SubItem getChild(int listPosition, int expandedListPosition) {
            return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).get(expandedListPosition);
        }

        @Override
        public long getChildId(int listPosition, int expandedListPosition) {
            // Ids are plain positions and hasStableIds returns false, so they are not kept across
            // data changes.
            return expandedListPosition;
        }

        @Override
        public View getChildView(int listPosition, final int expandedListPosition,boolean isLastChild, View convertView, ViewGroup parent) {
            final SubItem si = getChild(listPosition, expandedListPosition);
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                // Recycled rows are reused, so every field is set again below for the current
                // item.
                convertView = layoutInflater.inflate(R.layout.list_item, null);
            }
            TextView expandedListTextView = (TextView) convertView.findViewById(R.id.expandedListItem);
            expandedListTextView.setText(si.title);

            TextView count = convertView.findViewById(R.id.count);
            count.setText("" + si.count);

            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The tag carries the item so one shared listener knows which mountain a click belongs
            // to.
            checkbox.setTag(si);
            checkbox.setOnClickListener(subCheckBoxClickListener);
            // Checked state is set after the listener; setChecked does not fire a click listener.
            checkbox.setChecked(si.selected);

            return convertView;
        }

        @Override
        public int getChildrenCount(int listPosition) {
            return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).size();
        }

        @Override
        public RootItem getGroup(int listPosition) {
            return this.expandableListTitle.get(listPosition);
        }

        @Override
        public int getGroupCount() {
            return this.expandableListTitle.size();
        }

        @Override
        public long getGroupId(int listPosition) {
            return listPosition;
        }

        @Override
        public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            RootItem listTitle = (RootItem) getGroup(listPosition);
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.list_group, null);
            }
            TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
            TextView count = convertView.findViewById(R.id.count);
            ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
            listTitleTextView.setTypeface(null, Typeface.BOLD);
            count.setTypeface(null, Typeface.BOLD);
            listTitleTextView.setText(listTitle.title);
            count.setText("" + listTitle.count);

            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkBox);
            checkbox.setTag(listTitle);
            checkbox.setOnClickListener(rootCheckBoxClickListener);
            checkbox.setChecked(listTitle.selected);

            if(indicator != null){
                // Down arrow when expanded, up arrow when collapsed.
                indicator.setImageResource(isExpanded ? R.drawable.expandable_down : R.drawable.expandable_up);
                indicator.setImageTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.list_expand_indicator)));
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int listPosition, int expandedListPosition) {
            return true;
        }

        /**
         * Sets the group and each of its mountains to the new state and queues each mountain for
         * download or delete.
         */
        private View.OnClickListener rootCheckBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = ((CheckBox) v).isChecked();
                RootItem listTitle = (RootItem) v.getTag();
                listTitle.selected = b;
                if(expandableListDetail.containsKey(listTitle)){
                    if(expandableListDetail.get(listTitle) != null){
                        for(SubItem si : expandableListDetail.get(listTitle)){
                            si.selected = b;
                            processToDownloadDelete(si.id, si.selected);
                        }
                    }
                }
                dataChanged = true;
                notifyDataSetChanged();
            }
        };

        /**
         * Changes only the one mountain; the group's checkbox is not recomputed from its children
         * here.
         */
        private View.OnClickListener subCheckBoxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = ((CheckBox) v).isChecked();
                SubItem si = (SubItem) v.getTag();
                si.selected = b;
                processToDownloadDelete(si.id, si.selected);
                dataChanged = true;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Keeps an id out of one string while adding it to the other. Example: selecting 5 then 7
     * gives ",5,,7,", and deselecting 5 then leaves ",7," with toDelete ",5,".
     */
    private void processToDownloadDelete(long id, boolean selected){
        if(selected){
            if(!toDownload.contains("," + id + ",")){
                toDownload = toDownload + "," + id + ",";
            }
            toDelete = toDelete.replace("," + id + ",", "");
        }else{
            toDownload = toDownload.replace("," + id + ",", "");
            if(!toDelete.contains("," + id + ",")){
                toDelete = toDelete + "," + id + ",";
            }
        }
    }
}
