/*
 * Edits the logged user's rating of one place with a star bar and a text field, prefilled from the
 * stored rating if one exists. setPlace must be called before the dialog is first shown, since
 * onCreate runs init, which either loads the existing rating or builds a new empty one for
 * place.id. Saving writes the stars and text into that Rating object and dismisses the dialog. The
 * caller then reads getRating, isCanceled and isNewRating, because this dialog does not write the
 * rating to the database itself.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Rating;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.NoEmojiEditText;

import java.util.Date;

public class RatingPopup extends BaseDialog {

    private Place place;
    NoEmojiEditText editTextTextMultiLine;
    RatingBar ratingBar;
    Button b_save;
    private Rating rating;
    /**
     * Becomes false only after a valid save, so closing the dialog any other way leaves it true.
     */
    private Boolean canceled = true;
    private Boolean newRating = true;

    public RatingPopup(Context context) {
        super(context);
    }

    public RatingPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected RatingPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_comment_add);
        ratingBar=findViewById(R.id.ratingBar);
        ratingBar.setEnabled(true);
        editTextTextMultiLine=findViewById(R.id.editTextTextMultiLine);
        b_save=findViewById(R.id.b_save);
        b_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is checked first, so an empty comment reports the text error even when no
                // stars are set; both text and stars are needed to save.
                if (editTextTextMultiLine.getText().toString()!=null && !editTextTextMultiLine.getText().toString().isEmpty()) {
                    // A rating of zero means no star was chosen, and it is refused with a toast.
                    if (ratingBar.getRating()<=0) {
                        Toast.makeText(getContext(), R.string.ratingError, Toast.LENGTH_SHORT).show();
                    } else {
                        canceled = false;
                        rating.rating = ratingBar.getRating();
                        rating.text = editTextTextMultiLine.getText().toString();
                        rating.visible=true;
                        dismiss();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.textError, Toast.LENGTH_SHORT).show();
                }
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
        rating=LovciVrcholu.getDatabaseHelper().getMyRating(place);

        if (rating == null) {
            b_save.setText(R.string.save_rating);
            // A new rating starts with empty text, zero stars, visible set and the current time in
            // milliseconds; newRating tells the caller to create it rather than update it.
            rating = new Rating(place.id,"",0, true, (new Date()).getTime());
            newRating=true;
        } else {
            b_save.setText(R.string.edit_rating);
            ratingBar.setRating((float) rating.rating);
            editTextTextMultiLine.setText(rating.text);
            newRating=false;
        }
    }

    public Rating getRating() {
        return rating;
    }

    public Boolean isCanceled() {
        return canceled;
    }

    public Boolean isNewRating() {
        return newRating;
    }
}
