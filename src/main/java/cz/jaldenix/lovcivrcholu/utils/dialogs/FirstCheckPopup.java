/*
 * Shows a fixed message, whose string resource holds HTML markup, with an OK button that closes
 * the dialog. On API 24 and newer the text is parsed in compact HTML mode. Older versions use the
 * single-argument fromHtml, since the mode flag does not exist there.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;

public class FirstCheckPopup extends BaseDialog {
    public FirstCheckPopup(Context context) {
        super(context);
    }

    public FirstCheckPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected FirstCheckPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_first_checkin);

        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Html.FROM_HTML_MODE_COMPACT and the two-argument fromHtml are only available from
        // Android N, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(getContext().getString(R.string.first_check_2), Html.FROM_HTML_MODE_COMPACT));
        } else {
            ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(getContext().getString(R.string.first_check_2)));
        }
    }
}
