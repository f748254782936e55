/*
 * Gives every popup the same window setup: a subclass passes its layout to the two-argument
 * onCreate, which removes the title, clears the window background and wraps the layout in a shared
 * frame before it becomes the content view, leaving the layout's root in view for the subclass to
 * use.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;

import cz.jaldenix.lovcivrcholu.R;

/**
 * Base of the app's popups: a dialog without a title and with a transparent window, whose
 * content is the subclass's layout placed in the frame of popup_base_layout.
 */
public class BaseDialog extends Dialog {

    /**
     * The root of the subclass's layout, a child of the popup_base_layout frame. Subclasses fade
     * it in after show() and out before dismiss().
     */
    protected View view;

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Called by subclasses from onCreate(Bundle). Inflates layoutResId into the root ViewGroup of
     * popup_base_layout and makes that the content view, so findViewById works right after.
     */
    protected void onCreate(Bundle savedInstanceState, @LayoutRes int layoutResId) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With the window background transparent, only what the frame and the layout draw is
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflated with no parent, so the frame's root layout parameters are dropped;
        // setContentView then gives it its own.
        ViewGroup frame = (ViewGroup) getLayoutInflater().inflate(R.layout.popup_base_layout, null);
        // Passing frame as the parent with attachToRoot false lets the layout's own layout_
        // attributes resolve against the frame; addView then attaches it.
        view = getLayoutInflater().inflate(layoutResId, frame, false);
        frame.addView(view);
        setContentView(frame);
    }
}
