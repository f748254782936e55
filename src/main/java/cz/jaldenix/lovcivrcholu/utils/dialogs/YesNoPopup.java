/*
 * Reusable yes/no question dialog whose texts come from string resource ids. The caller sets the
 * title and subtitle, and optionally button labels and visibility, through one of the setData
 * overloads, and may turn on one-line mode. show then applies all of these to the views after
 * super.show. Either button stores its answer in result and dismisses, so the caller reads result
 * once the dialog is gone. Settings must be made before show, because that is the only place they
 * are applied.
 */
package cz.jaldenix.lovcivrcholu.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.Tools;

/**
 * Helper class for popup dialog, asking simple yes/no question to the user.
 *
 */
public class YesNoPopup extends BaseDialog
{
    private TextView title;
    private TextView subtitle;
    private Button b_yes;
    private Button b_no;

    /**
     * These have no default, so one of the setData overloads must be called before show.
     */
    private int titleTextRes;
    private int subtitleTextRes;
    /**
     * The yes and no strings are used unless the four- or six-argument setData replaces them.
     */
    private int yesButtonTextRes = R.string.yes;
    private int noButtonTextRes = R.string.no;
    private boolean yesButtonVisible = true;
    private boolean noButtonVisible = true;

    public boolean oneLineMode = false;
    /**
     * Set by whichever button is pressed; closing the dialog another way leaves its earlier value,
     * false if no button was ever pressed.
     */
    public boolean result = false;

    public YesNoPopup(Context context)
    {
        super(context);
    }

    public YesNoPopup(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    protected YesNoPopup(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.yes_no_popup);

        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        b_yes = (Button) findViewById(R.id.b_yes);
        b_no = (Button) findViewById(R.id.b_no);


        b_yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                result = true;
                dismiss();
            }
        });

        b_no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                result = false;
                dismiss();
            }
        });
    }

    @Override
    public void show()
    {
        // super.show runs first so onCreate has bound the views before they are filled in.
        super.show();

        title.setText(titleTextRes);
        subtitle.setText(subtitleTextRes);
        b_yes.setText(yesButtonTextRes);
        b_no.setText(noButtonTextRes);
        b_yes.setVisibility(yesButtonVisible?View.VISIBLE:View.GONE);
        b_no.setVisibility(noButtonVisible?View.VISIBLE:View.GONE);

        // One-line mode hides the subtitle and centres the title in a box at least 100 dp high,
        // converted to pixels for the screen. There is no else branch, so these changes stay for
        // later show calls on the same instance.
        if(oneLineMode)
        {
            subtitle.setVisibility(View.GONE);
            title.setMinHeight(Tools.convertDpToPx(getContext(), 100.0F));
            title.setGravity(Gravity.CENTER);
            title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
    }

    /**
     * Sets only the two texts; button labels and visibility keep their current values.
     */
    public void setData(int titleTextRes, int subtitleTextRes)
    {
        this.titleTextRes = titleTextRes;
        this.subtitleTextRes = subtitleTextRes;
    }

    public void setData(int titleTextRes, int subtitleTextRes, int yesButtonTextRes, int noButtonTextRes)
    {
        this.titleTextRes = titleTextRes;
        this.subtitleTextRes = subtitleTextRes;
        this.yesButtonTextRes = yesButtonTextRes;
        this.noButtonTextRes = noButtonTextRes;
    }

    /**
     * A false flag hides that button with GONE, so it takes no space in the layout.
     */
    public void setData(int titleTextRes, int subtitleTextRes, int yesButtonTextRes, int noButtonTextRes, boolean yesButtonVisible, boolean noButtonVisible)
    {
        this.titleTextRes = titleTextRes;
        this.subtitleTextRes = subtitleTextRes;
        this.yesButtonTextRes = yesButtonTextRes;
        this.noButtonTextRes = noButtonTextRes;
        this.yesButtonVisible = yesButtonVisible;
        this.noButtonVisible = noButtonVisible;
    }

    /**
     * Same effect as setting the public oneLineMode field; it is read only in show.
     */
    public void setOneLineMode(boolean onlyOneLine)
    {
        this.oneLineMode = onlyOneLine;
    }
}
