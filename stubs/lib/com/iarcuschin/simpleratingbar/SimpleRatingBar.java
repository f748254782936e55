/*
 * Stands in for SimpleRatingBar of the simpleratingbar library, which no registry here serves: a
 * small replacement of the part of its API this project uses, written for this project.
 */
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of stars filled up to the rating, e.g. 3.5 of 5 fills three stars and half of the fourth.
 */
public class SimpleRatingBar extends View {

    /**
     * Always five stars in this stub, whereas the library's star count is set through its
     * srb_numberOfStars attribute or setNumberOfStars.
     */
    private final int mNumberOfStars = 5;
    private float mRating;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Here attrs only reaches View: no srb_ attribute such as colours or star size is read, so the
     * stars always take this fixed colour, and no touch handling lets the user set a rating as the
     * library does.
     */
    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFillPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        mBorderPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        mRating = Math.max(0, Math.min(mNumberOfStars, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int starSize = (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(starSize * mNumberOfStars + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(starSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float size = Math.min(width / mNumberOfStars, getHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < mNumberOfStars; i++) {
            float left = getPaddingLeft() + i * width / mNumberOfStars;
            starPath(left + size / 2, getPaddingTop() + size / 2, size * 0.45f);
            float fill = Math.max(0, Math.min(1, mRating - i));
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(left, getPaddingTop(), left + size * fill, getPaddingTop() + size);
                canvas.drawPath(mStar, mFillPaint);
                canvas.restore();
            }
            canvas.drawPath(mStar, mBorderPaint);
        }
    }

    /**
     * Five-pointed star around (cx, cy) with the given outer radius.
     */
    private void starPath(float cx, float cy, float radius) {
        mStar.reset();
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float r = k % 2 == 0 ? radius : radius * 0.4f;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) mStar.moveTo(x, y); else mStar.lineTo(x, y);
        }
        mStar.close();
    }
}
