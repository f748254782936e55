/*
 * A badge card inflated from R.layout.badge: a title, an icon tinted with the badge colour, and a
 * progress bar built from a background view and a foreground view whose widths are set in code.
 * Data arrives through initBadge, or initFake for a placeholder. fillView draws the badge, or
 * hides the view in fake mode, and runs both from onFinishInflate and when the init methods find
 * the view shown. A one-shot global-layout listener saves the measured size into width and height.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Badge;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;

public class BadgeComponent extends LinearLayout {

    TextView tv_title;
    ImageView iv_badge;
    View pb_background;
    View pb_foreground;
    TextView pb_tv_progress;

    /**
     * When true, fillView hides the view instead of rendering the badge.
     */
    private boolean fake = false;
    private Badge badge;
    /**
     * Chooses a bar width of 100dp (true, the default) or 250dp. Changing it has no effect until
     * fillView runs again.
     */
    private boolean small = true;


    /**
     * Both stay 0 until the first global layout pass has finished.
     */
    public int width, height;

    public BadgeComponent(Context context) {
        super(context);
	    initView();
    }

    public BadgeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
	    initView();
    }

    public BadgeComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
	    initView();
    }

    public BadgeComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
	    initView();
    }

    public BadgeComponent(Context context, boolean small){
        super(context);
        this.small = small;
	    initView();
    }

    public boolean isSmall(){
        return small;
    }

    public void setSmall(boolean small){
        this.small = small;
    }
    private void initView() {
        inflate(getContext(), R.layout.badge, this);
	    tv_title = (TextView) findViewById(R.id.tv_title);
	    iv_badge = (ImageView) findViewById(R.id.iv_badge);
	    pb_background = findViewById(R.id.pb_background);
	    pb_foreground = findViewById(R.id.pb_foreground);
	    pb_tv_progress = (TextView) findViewById(R.id.pb_tv_progress);

        // The listener removes itself on its first call, so the size is captured only once. API
        // levels below 16 provide only the older method name.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        if (Build.VERSION.SDK_INT < 16) {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // Here you can get the size :)
                        width = getMeasuredWidth();
                        height = getMeasuredHeight();
                    }
                }
        );
    }

    /**
     * Renders at once only if the view is currently shown; otherwise the badge waits in the field
     * until fillView is called.
     */
    public void initBadge(Badge badge){
        this.badge = badge;
        if (isShown()) fillView();
    }

    public void initFake(){
        fake = true;
        if (isShown()) fillFake();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With XML inflation badge is normally still null at this point, so fillViewInternal
        // returns early unless fake is set.
        fillView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void fillView(){
        if (! fake)
            fillViewInternal();
        else fillFake();
    }

    private void fillViewInternal(){

        if (badge == null) return;

        // Example: with small set this is 100dp in pixels; the text and the background share this
        // width, and the foreground takes a fraction of it.
        int width = Tools.convertDpToPx(getContext(),small?100f:250f);
	    pb_tv_progress.getLayoutParams().width = width;
	    pb_background.getLayoutParams().width = width;
	    tv_title.setText(badge.title);
	    // Converts percent to a fraction and caps it at 1. For example, 150 becomes 1 (full bar,
	    // whole drawable, "100%"), and 3 becomes 0.03, which is below 0.05, so the foreground is
	    // hidden while the text still reads "3%".
	    double progress = badge.progress/100.0;
        if (progress > 1) progress = 1;
        int foregroundWidth = (int) (width * progress);
	    pb_foreground.getLayoutParams().width = foregroundWidth;
	    pb_foreground.setVisibility(progress>0.05f?VISIBLE : INVISIBLE);
	    pb_foreground.setBackgroundResource(progress==1?R.drawable.progress_back_whole : R.drawable.progress_back_part);

        // Falls back to black when the badge has no colour. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        String color = badge.color==null?"#000000":badge.color;

        Log.v("Badge", badge.title+ " color:" + color + " ; forWidth:" + foregroundWidth + "/" + progress);
        if (badge.icon != null && ! badge.icon.isEmpty()){
        }

        iv_badge.setColorFilter(Color.parseColor(color));
	    // The int cast truncates, so 0.456 is shown as "45%".
	    pb_tv_progress.setText((int)(progress*100)+"%");
    }

    /**
     * Uses the uncapped value and needs initBadge to have been called first; for example, 100 and
     * 150 both count as completed.
     */
    public boolean isCompleted(){
        return badge.progress / 100.0 >= 1;
    }

    /**
     * INVISIBLE keeps the placeholder's space in a row of badges.
     */
    private void fillFake(){
        setVisibility(INVISIBLE);
    }

    public Badge getBadge(){
        return badge;
    }
}
