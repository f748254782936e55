/*
 * Shows every stored rating of one place as a list of comment rows, with a button to add or update
 * the logged user's own rating. The caller must call setPlace before the dialog is first shown,
 * because onCreate runs init, which loads all ratings, the user's own rating and the visited state
 * for that place. Pressing the button sets newRating and dismisses the dialog, so after it closes
 * isNewRating tells whether the user asked to rate.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.util.List;

public class PeakRatingsPopup extends BaseDialog {

    private Place place;
    LinearLayout commentsList;
    Button b_rate;
    private List<Rating> ratings;
    private Boolean canceled = true;
    /**
     * Stays false unless the rate button was pressed; read through isNewRating once the dialog has
     * closed.
     */
    private Boolean newRating = false;

    public PeakRatingsPopup(Context context) {
        super(context);
    }

    public PeakRatingsPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PeakRatingsPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_comment_list);
        commentsList=findViewById(R.id.commentsList);
        b_rate=findViewById(R.id.b_rate);
        b_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newRating=true;
                dismiss();
            }
        });

        init();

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

    public void setPlace(Place place) {
        this.place=place;
    }

    private void init() {
        ratings=LovciVrcholu.getDatabaseHelper().getAllRatings(place);
        // The label depends on whether the logged user already has a rating here: no rating gives
        // the add text, an existing one gives the update text.
        b_rate.setText(LovciVrcholu.getDatabaseHelper().getMyRating(place)==null?R.string.add_rating:R.string.update_rating);

        // Only a user whose visit to this place is recorded may rate it; for anyone else the
        // button is removed from the layout with GONE.
        if (LovciVrcholu.getDatabaseHelper().isVrcholekNavstiven(LovciVrcholu.getDatabaseHelper().getLoggedUser(),place)) {
            b_rate.setVisibility(View.VISIBLE);
        } else {
            b_rate.setVisibility(View.GONE);
        }

        // Clearing first keeps rows from piling up if init runs again.
        commentsList.removeAllViews();

        if (ratings!=null) {
            for (Rating rating: ratings) {
                View view = getLayoutInflater().inflate(R.layout.list_item_comment, null);
                TextView title = view.findViewById(R.id.title);
                TextView text = view.findViewById(R.id.text);
                RatingBar ratingBar = view.findViewById(R.id.ratingBar);

                // A null or empty user name falls back to the anonymous-user string.
                title.setText((rating.userName!=null && !rating.userName.isEmpty())?rating.userName: getContext().getString(R.string.anonym_user));
                text.setText(rating.text);
                ratingBar.setRating((float) rating.rating);

                commentsList.addView(view);
            }
        }

    }

    public boolean isNewRating() {
        return newRating;
    }

}
