/*
 * Extends the library rating bar only so that it refuses click listeners.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.iarcuschin.simpleratingbar.SimpleRatingBar;

public class MyRatingBar extends SimpleRatingBar {

    public MyRatingBar(Context context) {
        super(context);
    }

    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener argument is discarded, so no click listener is ever installed through this
     * method, whether it is called from code or from inflation.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // disable onclick on rating bar
    }
}
