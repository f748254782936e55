/*
 * Asks the user to confirm deleting a place photo, showing the photo itself. setData must be
 * called before show, because the show listener and the delete both read the activity and image it
 * stores. A photo with no usable local file is removed only from the local database. Otherwise
 * deletion goes through the server first, and the local record goes only after a 200 response.
 * isDeleted tells the caller afterwards whether the photo was removed.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Image;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.network.updators.PlaceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;

import java.io.File;

public class DeletePhotoPopup extends BaseDialog {
    Button b_cancel;
    Button b_delete;
    ImageView imageView;

    Activity activity;
    Image image;
    Place place;

    boolean deleted = false;

    public DeletePhotoPopup(Context context) {
        super(context);
    }

    public DeletePhotoPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DeletePhotoPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_delete_photo);

        b_cancel = findViewById(R.id.b_cancel);
        b_delete = findViewById(R.id.b_delete);
        imageView = findViewById(R.id.image);

        b_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        b_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteImage();
            }
        });

        // The image is loaded when the dialog appears, which is after setData has been called on
        // the usual show path.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setImage();
            }
        });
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

    public void setData(Activity activity, Image image, Place place) {
        this.activity = activity;
        this.image = image;
        this.place = place;
    }

    private void setImage(){
        imageView.setImageURI(Uri.fromFile(image.getPath(activity)));
    }

    /**
     * Stays false when the user cancels or the server delete fails.
     */
    public boolean isDeleted(){
        return deleted;
    }

    private void deleteImage(){
        File file = image.getPath(activity);
        // A file that is missing, unreadable or zero bytes long counts as not yet downloaded, so
        // no server call is made.
        if(!file.exists() || !file.canRead() || file.length() == 0){
            //image not yet downloaded
            LovciVrcholu.getDatabaseHelper().deleteImage(image.id);
            deleted = true;
            dismiss();
            return;
        }
        PlaceUpdater.deletePlaceImage(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable task, int count, int returnValue, String errMess, String action, Object data) {
                // The local record is removed on the callback thread, before the UI update is
                // posted.
                if(returnValue == 200){
                    //local delete data
                    LovciVrcholu.getDatabaseHelper().deleteImage(image.id);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(returnValue == 200) {
                            deleted = true;
                            dismiss();
                        }else{
                            // On failure the dialog stays open so the user can try again or
                            // cancel.
                            Toast.makeText(activity, R.string.deletePhotoError, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void taskMessage(Runnable task, String message) {

            }
        }, place, image);
    }
}
