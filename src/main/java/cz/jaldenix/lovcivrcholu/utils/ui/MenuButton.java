/*
 * Inflates a menu row with an icon and a label, and fills both once from XML attributes while the
 * view is being constructed.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;

public class MenuButton extends LinearLayout {

    LinearLayout root;

    ImageView icon;
    TextView text;

    int icon_ref;

    String textString;

    public MenuButton(Context context) {
        super(context);
        initView(null);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(attrs);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    public MenuButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    /**
     * Every constructor ends here, after its super call. Without attributes, or with a zero icon
     * reference, the icon is hidden. A missing or empty label leaves the layout's text as it was
     * inflated.
     */
    private void initView(AttributeSet attrs) {
        inflate(getContext(),R.layout.menu_button,this);

        root = findViewById(R.id.root);
        icon = findViewById(R.id.icon);
        text = findViewById(R.id.text);

        if (attrs != null)
            readViewParams(attrs);

        if (textString != null && !textString.isEmpty())
            text.setText(textString);

        if (icon_ref != 0) {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(icon_ref);
        } else {
            icon.setVisibility(GONE);
        }
    }

    /**
     * Styleable index 0 is read as the icon resource id, with 0 meaning none, and index 1 as the
     * label. Other indices are ignored.
     */
    private void readViewParams(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MenuButton);
        final int count = ta.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = ta.getIndex(i);
            switch(attr)
            {
                case 0:
                    icon_ref = ta.getResourceId(attr, 0);
                    break;
                case 1:
                    textString = ta.getString(attr);
                    break;
            }
        }
        ta.recycle();
    }
}
