/*
 * Asks the logged-in user for their password and deletes the account on the server and then
 * locally. The save button checks the typed password against the stored hash before calling
 * UserDeviceUpdater.deleteUser, passing the checkbox choice along. Only a 200 response deletes the
 * local user, clears canceled and closes the dialog. The caller reads the outcome through
 * getCanceled.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cz.jaldenix.bulblisteners.TaskListener;
import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.network.updators.UserDeviceUpdater;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class UserDeletePopup extends BaseDialog {

  /**
   * Set only by the one-argument constructor; the toasts and the network callback both need it.
   */
  Activity activity;

  EditText et_passwd;
  CheckBox cb_noHistory;
  Button b_save;

  /**
   * Starts true and becomes false only after a successful deletion, so any other way of closing
   * reports the dialog as cancelled.
   */
  private Boolean canceled = true;

  public UserDeletePopup(Activity a) {
    super(a);

    this.activity = a;
  }

  public UserDeletePopup(Context context, int themeResId) {
    super(context, themeResId);
  }

  protected UserDeletePopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.user_delete_popup);

    cb_noHistory = findViewById(R.id.cb_noHistory);
    et_passwd = findViewById(R.id.et_passwd);
    b_save = findViewById(R.id.b_save);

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

  private void init() {
    b_save.setOnClickListener(deleteClickListener);
  }

  View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // An empty password is rejected before any hashing or network call.
      if ((et_passwd.getText().toString() == null) || et_passwd.getText().toString().isEmpty()) {
        Toast.makeText(activity, R.string.userPasswdError, Toast.LENGTH_SHORT).show();

        return;
      }

      // The typed password is hashed with Tools.hashPasswd and compared with the stored value, and
      // only an exact match goes on to deletion.
      if (LovciVrcholu.getDatabaseHelper().getLoggedUser().passwd.compareTo(Tools.hashPasswd(et_passwd.getText().toString())) == 0) {
        deleteUser();
      } else {
        Toast.makeText(activity, R.string.delete_profile_wrong_password, Toast.LENGTH_SHORT).show();
      }
    }

    private void deleteUser() {
      UserDeviceUpdater.deleteUser(activity, LovciVrcholu.getDatabaseHelper().getLoggedUser(), cb_noHistory.isChecked(),
              new TaskListener() {
                @Override
                public void threadComplete(Runnable runner, int what, int resultCode, String mUrl, String responseText, Object object) {
                  // The local record is removed only after the server returns 200. Dismissal and
                  // error toasts are posted to the UI thread from this callback.
                  if (resultCode == 200) {
                    // delete user from database
                    LovciVrcholu.getDatabaseHelper().deleteUser(LovciVrcholu.getDatabaseHelper().getLoggedUser());

                    canceled = false;
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        dismiss();
                      }
                    });
                  } else {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        Toast.makeText(activity, R.string.networkError, Toast.LENGTH_SHORT).show();
                      }
                    });
                  }
                }

                @Override
                public void taskMessage(Runnable runner, String result) {
                }
              });
    }

  };


  public Boolean getCanceled() {
    return canceled;
  }
}
