/*
 * Warning dialog with two buttons: cancel closes it, while reset filter sets the public
 * resetFilters flag and then closes it, so code reading the flag after dismissal can tell which
 * button was used.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class NoPeakWarningPopup extends BaseDialog {

    Button b_cancel, b_resetFilter;
    /**
     * Only the reset button sets this, so it stays false when the dialog closes any other way.
     */
    public boolean resetFilters = false;

    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.popup_no_peaks);

        b_cancel = (Button) findViewById(R.id.b_cancel);
        b_resetFilter = (Button) findViewById(R.id.b_resetFilter);

        b_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        b_resetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss, so the flag is in place by the time the dialog closes.
                resetFilters = true;
                dismiss();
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

    public NoPeakWarningPopup(Activity context) {
        super(context);
        this.activity = context;
    }

    public NoPeakWarningPopup(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NoPeakWarningPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
