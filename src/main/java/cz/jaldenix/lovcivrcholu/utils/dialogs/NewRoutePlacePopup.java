/*
 * Dialog that collects a title and description for a route stop, either editing a RouteStop passed
 * in or creating one at a map point. show fills the fields from an existing stop, initInternal
 * creates the stop from geoPoint when none was given, and the save button writes the texts and the
 * logged user's id into it. Nothing is stored here: the dialog only closes, and isSaved and
 * getRouteStop expose the result.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.User;
import cz.jaldenix.lovcivrcholu.model.dataclasses.routes.RouteStop;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.NoEmojiEditText;

import org.osmdroid.util.GeoPoint;

public class NewRoutePlacePopup extends BaseDialog {

    NoEmojiEditText et_title, et_dsc;

    private Boolean canceled = true;
    private boolean editMode = false;
    private RouteStop routeStop;

    Button b_save;

    private Activity activity;
    private GeoPoint geoPoint;
    private User user;

    private boolean saved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_new_route_place);

        et_title = (NoEmojiEditText) findViewById(R.id.et_title);
        et_dsc = (NoEmojiEditText) findViewById(R.id.et_dsc);

        b_save = (Button) findViewById(R.id.b_save);
        b_save.setOnClickListener(saveClickListener);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                initInternal();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        Tools.showView(view);

        // Prefills only from an existing stop; a null title or subtitle leaves that field as it
        // is.
        if (routeStop != null && routeStop.title != null) {
            et_title.setText(routeStop.title);
        }

        if (routeStop != null && routeStop.subtitle != null) {
            et_dsc.setText(routeStop.subtitle);
        }
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }

    /**
     * Edit mode: keeps the given stop, so initInternal leaves it and its coordinates unchanged.
     */
    public NewRoutePlacePopup(Activity context, RouteStop routeStop) {
        super(context);
        this.activity = context;
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
        this.routeStop = routeStop;
    }

    /**
     * New stop: initInternal builds it from this point when the dialog is shown.
     */
    public NewRoutePlacePopup(Activity context, GeoPoint geoPoint) {
        super(context);
        this.activity = context;
        this.geoPoint = geoPoint;
        user = LovciVrcholu.getDatabaseHelper().getLoggedUser();
    }

    public NewRoutePlacePopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    public NewRoutePlacePopup(Context context, boolean editMode) {
        super(context);
        this.editMode = editMode;
    }

    protected NewRoutePlacePopup(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void initInternal() {
        // Creates a stop only when there is none, so a stop passed in or made on an earlier show
        // is kept.
        if (routeStop == null) {
            routeStop = new RouteStop();
            routeStop.lat = geoPoint.getLatitude();
            routeStop.log = geoPoint.getLongitude();
        }
    }

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Title and description must both be non-empty, and the title is checked first, so an
            // empty title shows only the title error; both texts are stored as typed, without
            // trimming.
            if (et_title.getText().toString() != null && !et_title.getText().toString().isEmpty()) {
                if (et_dsc.getText().toString() != null && !et_dsc.getText().toString().isEmpty()) {
                    canceled = false;

                    routeStop.title = et_title.getText().toString();
                    routeStop.subtitle = et_dsc.getText().toString();
                    routeStop.createdBy = user.id;

                    // Set before dismiss, so isSaved already returns true once the dialog has
                    // closed.
                    saved = true;
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.placeDescriptionError, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.placeTitleError, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public boolean isSaved() {
        return saved;
    }

    /**
     * Returns the edited or newly created stop; null before the first show when no stop was passed
     * in.
     */
    public RouteStop getRouteStop() {
        return routeStop;
    }
}
