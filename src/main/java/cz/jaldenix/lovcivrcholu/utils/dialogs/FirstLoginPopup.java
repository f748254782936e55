/*
 * Shows the welcome dialog with an HTML-formatted text and an agree button. Pressing agree stores
 * first_run as false in the common settings and then closes the dialog. show and dismiss pair the
 * dialog's own show and dismiss with Tools.showView and Tools.hideView on the inherited view
 * field.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class FirstLoginPopup extends BaseDialog {

    public FirstLoginPopup(Context context) {
        super(context);
    }

    public FirstLoginPopup(Context context, int theme) {
        super(context, theme);
    }

    protected FirstLoginPopup(Context context, boolean cancelable,
                              DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_welcome);
        findViewById(R.id.b_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is the only place that writes the setting, and it does so before
                // dismiss.
                LovciVrcholu.getDatabaseHelper().insertCommonSettings("first_run", "false");
                dismiss();
            }
        });


        // Html.fromHtml(String, int) exists only from API 24 (N). Older devices fall back to the
        // single-argument form, which is deprecated from N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(getContext().getString(R.string.first_login_2),
                    Html.FROM_HTML_MODE_COMPACT ));
        } else {
            ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(getContext().getString(R.string.first_login_2)));
        }

    }

    public void show() {
        super.show();
        // The view is shown after the dialog itself is shown. dismiss reverses this order and
        // hides the view before the dialog is torn down.
        Tools.showView(view);
    }

    public void dismiss() {
        Tools.hideView(view);
        super.dismiss();
    }


}
