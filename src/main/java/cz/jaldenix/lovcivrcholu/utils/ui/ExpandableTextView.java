/*
 * Shows a block of text cut to three lines, which toggles between collapsed and fully expanded
 * whenever the view is tapped. The text, color and size come from XML attributes or from setText.
 * A tap sets maxLines and records whether the view is expanding or collapsing. A zero-length
 * CHANGING LayoutTransition on the inner container then runs, and its end callback applies the
 * final line limit for a collapse and returns the state to idle. After each new text, a one-shot
 * layout listener uses the measured line count to decide whether the text gets an end ellipsis.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.utils.Log;

public class ExpandableTextView extends RelativeLayout {

    /**
     * The line limit while collapsed, and also the threshold for the ellipsis decision.
     */
    private final static int MAX_LINES_COLLAPSED = 3;

    /**
     * Tracks the layout transition: a tap sets it to expanding or collapsing, and it returns to
     * idle when the transition ends.
     */
    private final static int IDLE_ANIMATION_STATE = 1;
    private final static int EXPANDING_ANIMATION_STATE = 2;
    private final static int COLLAPSING_ANIMATION_STATE = 3;

    private TextView mExpandableTV;
    private RelativeLayout mParentLayout;

    private String text;
    /**
     * Field initializers run before the constructor body, so isCollapsed is already true when init
     * applies the first line limit.
     */
    private final boolean INITIAL_IS_COLLAPSED = true;
    private int mCurrentAnimationState = IDLE_ANIMATION_STATE;
    private boolean isCollapsed = INITIAL_IS_COLLAPSED;

    public ExpandableTextView(Context context) {
        this(context,null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
        readAttributes(attrs);
    }

    /**
     * Index 0 is read as the text, 1 as a color that defaults to black, and 2 as a size in pixels
     * that defaults to 16 px. Any other index is ignored.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        final int count = ta.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = ta.getIndex(i);

            // read attribute
            switch (attr) {
                case 0:
                    text = ta.getString(attr);
                    // init() has already run, so the text has to be applied here
                    if (text != null)
                        setText(text);
                    break;
                case 1:
                    mExpandableTV.setTextColor(ta.getColor(attr, Color.BLACK));
                    break;
                case 2:
                    // getDimension returns pixels, so the size is set with COMPLEX_UNIT_PX to
                    // avoid scaling it a second time as sp.
                    mExpandableTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimension(attr, 16));
                    break;
            }
        }
        ta.recycle();
    }

    private void init() {
        inflate(getContext(),R.layout.expandable_text_view,this);
        mParentLayout = findViewById(R.id.root_container);
        mExpandableTV = findViewById(R.id.expandable_tv);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("ExpandableTextView","onClick");
                // A tap during a running transition reassigns the container's current transition
                // to itself before the new state is set.
                if (isRunning())
                    mParentLayout.setLayoutTransition(mParentLayout.getLayoutTransition());
                // Expanding lifts the line limit at once. Collapsing first sets three lines, then
                // posts a reset to unlimited. The transition's end callback finally sets three
                // lines again, because the state is still collapsing at that point.
                if (isCollapsed) {
                    mCurrentAnimationState = EXPANDING_ANIMATION_STATE;
                    mExpandableTV.setMaxLines(Integer.MAX_VALUE);
                }
                else {
                    mCurrentAnimationState = COLLAPSING_ANIMATION_STATE;
                    mExpandableTV.setMaxLines(MAX_LINES_COLLAPSED); // Call at first for smooth transition
                    mExpandableTV.post(new Runnable() { // Call later to expand fully
                        @Override
                        public void run() {
                            mExpandableTV.setMaxLines(Integer.MAX_VALUE);
                        }
                    });
                }
                // The flag flips on every tap, regardless of when the transition finishes.
                isCollapsed = !isCollapsed;
            }
        });
        if (isCollapsed)
            mExpandableTV.setMaxLines(MAX_LINES_COLLAPSED);
        else
            mExpandableTV.setMaxLines(Integer.MAX_VALUE);
        applyLayoutTransition();
        if (text != null)
            setText(text);
    }

    public void setText(String text) {
        updateWithNewText(text);
    }

    /**
     * The listener removes itself after its first callback, so the ellipsis is decided once per
     * setText, against the layout that follows the new text.
     */
    private void updateWithNewText(String text) {
        mExpandableTV.setText(text);
        mExpandableTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()  {
            @Override
            public void onGlobalLayout() {
                // The text is left unclickable so taps reach the layout, and it is ellipsized only
                // when it has more lines than can be shown collapsed, or more than the current limit.
                if (isTextUnlimited()) {
                    if (canBeCollapsed()) {
                        mExpandableTV.setClickable(false);
                        mExpandableTV.setEllipsize(null);
                    } else {
                        mExpandableTV.setClickable(false);
                        mExpandableTV.setEllipsize(TextUtils.TruncateAt.END);
                    }
                } else {
                    if (isTrimmedWithLimitLines()) {
                        mExpandableTV.setClickable(false);
                        mExpandableTV.setEllipsize(null);
                    } else {
                        mExpandableTV.setClickable(false);
                        mExpandableTV.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
                mExpandableTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private boolean isTextUnlimited() {
        // Integer.MAX_VALUE serves as the no-limit marker throughout this class.
        return mExpandableTV.getMaxLines() == Integer.MAX_VALUE;
    }

    private boolean canBeCollapsed() {
        // For example, with 3 allowed lines, a 2-line text returns true and a 5-line text returns
        // false.
        return mExpandableTV.getLineCount() <= MAX_LINES_COLLAPSED;
    }

    private boolean isTrimmedWithLimitLines() {
        return mExpandableTV.getLineCount() <= mExpandableTV.getMaxLines();
    }

    /**
     * A zero duration makes the CHANGING transition finish immediately, which triggers the end
     * callback that settles the collapsed state. Only endTransition does any work.
     */
    private void applyLayoutTransition() {
        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(0);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        mParentLayout.setLayoutTransition(transition);
        transition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
            }
            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                if (COLLAPSING_ANIMATION_STATE == mCurrentAnimationState)
                    mExpandableTV.setMaxLines(MAX_LINES_COLLAPSED);
                mCurrentAnimationState = IDLE_ANIMATION_STATE;
            }
        });
    }

    private boolean isIdle() {
        return mCurrentAnimationState == IDLE_ANIMATION_STATE;
    }
    private boolean isRunning() {
        return !isIdle();
    }
}
