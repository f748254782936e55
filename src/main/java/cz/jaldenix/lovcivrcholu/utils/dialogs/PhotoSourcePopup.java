/*
 * Lets the user pick which app supplies a photo, from two parallel lists given to the constructor:
 * ResolveInfo entries give each row's icon and label, and Intents give the result. The lists are
 * matched by position, so the Intent at index n must belong to the ResolveInfo at index n, and the
 * Intent list must be at least as long. Tapping a row stores that Intent and dismisses the dialog.
 * The caller then reads it with getSelectedIntent, which stays null if the dialog was closed any
 * other way.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.List;

public class PhotoSourcePopup extends BaseDialog {

    Activity activity;
    String title;
    EditText etFilter;
    ListView listView;
    Adapter adapter;
    List<ResolveInfo> info;
    List<Intent> yourIntentsList;
    Intent selectedIntent;

    /**
     * Only this constructor fills title, info and yourIntentsList, which onCreate and the adapter
     * read.
     */
    public PhotoSourcePopup(Context context, List<ResolveInfo> info, List<Intent> yourIntentsList, String title) {
        super(context);
        this.title=title;
        this.info=info;
        this.yourIntentsList=yourIntentsList;
    }

    public PhotoSourcePopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PhotoSourcePopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_list);

        EditText etFilter=findViewById(R.id.etFilter);
        // The shared list layout has a filter field that this dialog does not use, so it is
        // hidden.
        etFilter.setVisibility(View.GONE);
        TextView textView=findViewById(R.id.title);
        textView.setText(title);

        listView=findViewById(R.id.content);
        newAdapter();
    }

    @Override
    public void show() {
        super.show();
        Tools.showView(view);
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();

    }

    private void newAdapter() {
        adapter=new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the Intent list directly, relying on it having the same
                // order as info.
                selectedIntent=yourIntentsList.get(position);
                dismiss();
            }
        });
    }

    public Intent getSelectedIntent() {
        return selectedIntent;
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return info.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the ResolveInfo's specificIndex as the row id rather than the position.
            return info.get(position).specificIndex;
        }

        @Override
        public ResolveInfo getItem(int position) {
            return info.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View rowView;
            // Reuses a recycled row when the ListView passes one and inflates a new row only when
            // none is given.
            if (view == null) {
                rowView = getLayoutInflater().inflate(R.layout.photo_source_list_item, null);
            } else {
                rowView=view;
            }

            final ResolveInfo resInfo=getItem(position);
            ImageView icon=rowView.findViewById(R.id.imageView);
            TextView text=rowView.findViewById(R.id.text);

            // Icon and label are loaded through the package manager each time a row is bound.
            icon.setImageDrawable(resInfo.loadIcon(getContext().getPackageManager()));
            text.setText(resInfo.loadLabel(getContext().getPackageManager()).toString());

            return rowView;
        }

    }

}
