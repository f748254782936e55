/*
 * Shows a dialog where the user picks a message type from a spinner, types text and posts it to
 * the server with MessagesUpdater. For an ordinary type, the typed text becomes the message body.
 * For DIAGNOSTIC_DATA, the code first builds a SystemDiagnosticMessage from the user's stored
 * check-ins, photos and ratings, several device and network states, some shared settings and four
 * permission results, and sends its JSON form as the body. Both paths build the Message with the
 * same fixed arguments and handle the reply the same way: on 200 a success toast and dismissal,
 * otherwise a failure toast with the dialog left open for a retry.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.bulbtools.Library;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CheckInPoint;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Message;
import cz.jaldenix.lovcivrcholu.model.dataclasses.SystemDiagnosticMessage;
import cz.jaldenix.lovcivrcholu.model.enums.MessageType;
import cz.jaldenix.lovcivrcholu.network.updators.MessagesUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.ui.NoEmojiEditText;

import java.util.Date;

public class SendMessagePopup extends BaseDialog {

    Button b_cancel, b_send;
    ImageView psm_icon;
    Spinner sp_messageType;
    NoEmojiEditText et_text;
    /**
     * Used for the network post, the UI-thread callbacks, the device-state checks and the
     * permission checks.
     */
    Activity activity;


    public SendMessagePopup(Activity activity) {
        super(activity);
        this.activity= activity;
    }

    public SendMessagePopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SendMessagePopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    //------------------------------------------------------------------------------------------------------------------
    // onCreate etc.
    //------------------------------------------------------------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_send_message);

        psm_icon = findViewById(R.id.psm_icon);
        sp_messageType = findViewById(R.id.sp_messageType);
        et_text = findViewById(R.id.et_text);
        b_cancel = findViewById(R.id.b_cancel);
        b_send = findViewById(R.id.b_send);


        // setListeners -------------------------------------------------------------------------------------------------------------------------------------------------------
        b_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // Cancelling posts nothing and keeps no state, so the next show starts a new
                // attempt.
                dismiss();
            }
        });

        b_send.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // The spinner position indexes MessageType.values() directly, so the entries of
                // R.array.messageTypes must follow the enum's declaration order: position 2 maps
                // to the third constant. More string entries than constants would throw
                // ArrayIndexOutOfBoundsException here.
                if (MessageType.values()[sp_messageType.getSelectedItemPosition()] != MessageType.DIAGNOSTIC_DATA) {
                    sendMessage();
                } else {
                    sendDiagnosticMessage();
                }
            }
        });


        // Message types combobox
        String[] items = getContext().getResources().getStringArray(R.array.messageTypes);
        // The labels come from a string resource and are not derived from the enum, which is why
        // their order has to match MessageType by hand.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.list_item_spinner, items);
        sp_messageType.setAdapter(adapter);
        // Tints the spinner background white.
        sp_messageType.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
    }

    @Override
    public void show() {
        super.show();
        // Calls Tools.showView on the base dialog's view after the dialog is shown; dismiss calls
        // Tools.hideView before closing.
        Tools.showView(view);
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }


    //------------------------------------------------------------------------------------------------------------------
    // Actions
    //------------------------------------------------------------------------------------------------------------------

    private void sendMessage() {
        // Passes the logged user's id, the current time in epoch milliseconds, the selected type's
        // enum name and the typed text. The other literal arguments match those used in
        // sendDiagnosticMessage.
        Message postedMessage = new Message(0L, 0, true, LovciVrcholu.getDatabaseHelper().getLoggedUser().id, -1L, new Date().getTime(), 0L, MessageType.values()[sp_messageType.getSelectedItemPosition()].name(), et_text.getText().toString());
        MessagesUpdater.postMessage(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int taskId, int responseCode, String message, String data, Object result) {
                // The reply can arrive off the UI thread, so the toast and dismiss run through
                // runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only 200 counts as delivered; any other code keeps the dialog and its
                        // text for another try.
                        if (responseCode==200) {
                            Toast.makeText(activity, R.string.messageSended, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            Toast.makeText(activity, R.string.messageNoSended, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            @Override
            public void taskMessage(Runnable runnable, String message) { }
        }, postedMessage);
    }



    /**
     * Collects all diagnostic data on the calling thread before the post starts, so a user with
     * many check-ins, photos or ratings means more database work on the click path.
     */
    private void sendDiagnosticMessage() {
        SystemDiagnosticMessage systemDiagnosticMessage = new SystemDiagnosticMessage();

        // The typed text travels inside the JSON body along with the gathered data.
        systemDiagnosticMessage.message = et_text.getText().toString();
        // Passes a filter string built from the user id; for id 42 it reads "userID=42".
        systemDiagnosticMessage.cip_items = CheckInPoint.fetch("userID="+LovciVrcholu.getDatabaseHelper().getLoggedUser().id, null);
        // Photos and ratings are limited to the logged user, the same as the check-ins above.
        systemDiagnosticMessage.photo_items = LovciVrcholu.getDatabaseHelper().getAllImages(LovciVrcholu.getDatabaseHelper().getLoggedUser());
        systemDiagnosticMessage.rating_items = LovciVrcholu.getDatabaseHelper().getAllRatings(LovciVrcholu.getDatabaseHelper().getLoggedUser());

        // system states
        systemDiagnosticMessage.networkType = Tools.getNetworkType(activity);
        systemDiagnosticMessage.isEmulator = Tools.isEmulator();
        systemDiagnosticMessage.isNetworkOK = Tools.isNetworkOK(activity);
        systemDiagnosticMessage.isSystemInDarkMode = Tools.isSystemInDarkMode(activity);
        systemDiagnosticMessage.isNetworkSpeedOk = Tools.isNetworkSpeedOk(activity);
        systemDiagnosticMessage.isOnline = Library.isOnline(activity);
        // values from CommonSettings
        systemDiagnosticMessage.experimentalFunctions = CommonSettings.getCommonSettingsBoolean("experimental_functions");
        systemDiagnosticMessage.offlineMode = CommonSettings.getCommonSettingsBoolean("offline_mode");
        systemDiagnosticMessage.tileZoomMode = CommonSettings.getCommonSettingsBoolean("tile_zoom_mode");
        systemDiagnosticMessage.guideShown = CommonSettings.getCommonSettingsBoolean("guideShown");
        systemDiagnosticMessage.notifyNearPeak = CommonSettings.getCommonSettingsBoolean("notifyNearPeak");
        // Unlike the keys above, this one is read as a string.
        systemDiagnosticMessage.READ_PHONE_STATE_DATE = CommonSettings.getCommonSettingsString("rpsd");

        // permissions
        systemDiagnosticMessage.ACCESS_MEDIA_LOCATION = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION);
        systemDiagnosticMessage.READ_PHONE_STATE = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        systemDiagnosticMessage.ACCESS_FINE_LOCATION = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        systemDiagnosticMessage.ACCESS_COARSE_LOCATION = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);



        // send
        Message postedMessage = new Message(0L, 0, true, LovciVrcholu.getDatabaseHelper().getLoggedUser().id, -1L, new Date().getTime(), 0L, MessageType.values()[sp_messageType.getSelectedItemPosition()].name(), systemDiagnosticMessage.toJsonString());
        MessagesUpdater.postMessage(activity, new TaskListener() {
            @Override
            public void threadComplete(Runnable runnable, int taskId, int responseCode, String message, String data, Object result) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The reply is handled the same way as in sendMessage: success toasts and
                        // closes, failure toasts and keeps the dialog open.
                        if (responseCode==200) {
                            Toast.makeText(activity, R.string.messageSended, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            Toast.makeText(activity, R.string.messageNoSended, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            @Override
            public void taskMessage(Runnable runnable, String message) { }
        }, postedMessage);
    }
}
