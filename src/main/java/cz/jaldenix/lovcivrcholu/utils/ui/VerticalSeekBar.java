/*
 * Reuses the horizontal SeekBar by swapping width and height at every stage: measuring with the
 * specs exchanged, reporting the measured sizes exchanged, rotating the canvas before drawing, and
 * turning the touch Y position back into progress.
 */
package cz.jaldenix.lovcivrcholu.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar turned by 90 degrees: the minimum is at the bottom, the maximum at the top. The bar
 * is measured, drawn and touched with width and height swapped.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out its track for a width of h, so the horizontal drawing spans the
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures as if the height spec were its width; the result is swapped back
        // so a tall bar is reported as tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees turns the x axis upward; translating by -getHeight() then brings
        // the drawing back into view, so x = 0 lands on the bottom edge and x = height on the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * The horizontal bar's left padding lies at the bottom after the rotation, its right padding
     * at the top. ProgressBar clamps the result to 0..max.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Both horizontal paddings now lie along the vertical, so they are taken off the
                // height.
                int length = getHeight() - getPaddingLeft() - getPaddingRight();
                // Avoids dividing by zero when no room is left inside the paddings; the touch is
                // still consumed.
                if (length > 0) {
                    // With height 500 and paddings of 20, length is 460; a touch at y = 250 gives
                    // fromBottom 230 and, with max 100, progress 50.
                    float fromBottom = getHeight() - getPaddingLeft() - event.getY();
                    setProgress(Math.round(getMax() * fromBottom / length));
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The horizontal bar places its thumb by getWidth(); the swapped size change puts it back
     * along the height.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The override swaps the sizes again, so the superclass gets width = height; the old sizes
        // are passed as 0.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
