/*
 * Shows a dialog where the user types a name and sends a friend request to the server through
 * UserDeviceUpdater. Before sending, it checks the typed name against the logged user and every
 * stored friend, and shows a toast instead of sending when either matches. The server reply
 * arrives in a callback that switches to the activity's UI thread. Only a 200 reply clears the
 * canceled flag and closes the dialog, so the caller can read isCanceled() after dismissal to
 * learn whether a request went out.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Friend;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class SendFriendRequestPopup extends BaseDialog {

    EditText et_userName;
    Button b_cancel, b_send;
    /**
     * Used to start the network request and to post its result back to the UI thread.
     */
    Activity activity;

    boolean canceled = true; // true unless the popup was closed after a sent request, read via isCanceled()


    public SendFriendRequestPopup(Activity activity) {
        super(activity);
        this.activity= activity;
    }

    public SendFriendRequestPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SendFriendRequestPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    //------------------------
    // Cycle
    //------------------------

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_send_friend_request);

        et_userName = findViewById(R.id.et_userName);
        b_cancel = findViewById(R.id.b_cancel);
        b_send = findViewById(R.id.b_send);


        // setListeners -------------------------------------------------------------------------------------------------------------------------------------------------------
        b_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // Closing without sending keeps the flag true, so isCanceled() reports the dialog
                // as cancelled.
                canceled = true;
                dismiss();
            }
        });

        b_send.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // The flag is reset to true before each attempt and becomes false only in the
                // success branch of the callback, so a failed send still reads as cancelled.
                canceled = true;
                sendFriendRequest();
            }
        });
    }

    @Override
    public void show() {
        // Calls Tools.showView on the base dialog's view only after the dialog itself is shown;
        // dismiss below uses the reverse order.
        super.show();
        Tools.showView(view);
    }

    @Override
    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }




    //------------------------
    // sendFriendRequest
    //------------------------

    private void sendFriendRequest() {

        // check if not sending request for oneself
        if (et_userName.getText().toString().compareToIgnoreCase(LovciVrcholu.getDatabaseHelper().getLoggedUser().nameSurname)!=0 &&
                et_userName.getText().toString().compareToIgnoreCase(LovciVrcholu.getDatabaseHelper().getLoggedUser().userName)!=0) {

            // check if sending request to existing friend
            for (Friend friend: LovciVrcholu.getDatabaseHelper().getAllFriends()) {
                // The typed text is compared case-insensitively, but as typed and without
                // trimming, so "jan novak" matches a friend named "Jan Novak" while "Jan Novak "
                // does not.
                if (et_userName.getText().toString().compareToIgnoreCase(friend.getFriendName(LovciVrcholu.getDatabaseHelper().getLoggedUser())) == 0) {
                    Toast.makeText(getContext(), R.string.friendRequestError2, Toast.LENGTH_SHORT).show();
                    // Returning here skips the network call, and the dialog stays open for another
                    // name.
                    return;
                }
            }

            // if not -> send request
            UserDeviceUpdater.createFriendRequest(activity, new TaskListener() {
                @Override
                public void threadComplete(Runnable runnable, int taskId, int responseCode, String message, String data, Object result) {
                    // The callback can arrive off the UI thread, so the toasts and dismiss are
                    // posted to the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Any code other than 200, such as 404 or 500, counts as failure and
                            // leaves the dialog open so the user can retry.
                            if (responseCode == 200) { // request sent
                                // Set before dismiss() so that a dismiss listener that calls
                                // isCanceled() already sees false.
                                canceled = false;
                                Toast.makeText(activity, R.string.friendRequestSended, Toast.LENGTH_SHORT).show();
                                dismiss();
                            } else {
                                Toast.makeText(activity, R.string.friendRequestNotSended, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void taskMessage(Runnable runnable, String message) {
                }
            }, et_userName.getText().toString());

        } else {
            // Reached when the text equals the logged user's full name or user name.
            Toast.makeText(getContext(), R.string.friendRequestError1, Toast.LENGTH_SHORT).show();
        }
    }




    //------------------------
    // Getters / Setters
    //------------------------

    public boolean isCanceled() {
        // Read after the dialog closes to tell a sent request from a cancelled one.
        return canceled;
    }
}
