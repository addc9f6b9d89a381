/*
 * Draws one bar per page in a centred row, with the selected bar twice as wide and fully opaque.
 * onMeasure and onDraw both use a row width of (count + 1) mark widths plus the gaps, because the
 * extra width of the selected bar is one more mark width.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page marks for a pager: setCount gives the number of pages, onItemSelect the page shown. Each
 * page is a short bar, the selected one drawn light and wider.
 */
public class PageIndicator extends View {

    private static final int COLOR_SELECTED = 0xFFFFFFFF;
    private static final int COLOR_OTHER = 0x66FFFFFF;

    private int mCount;
    private int mSelected;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mMarkWidth;
    private final float mMarkHeight;
    private final float mGap;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mMarkWidth = 8 * density;
        mMarkHeight = 3 * density;
        mGap = 5 * density;
    }

    public void setCount(int count) {
        mCount = count;
        // Moves the selection back to the first page when the count shrinks below it.
        if (mSelected >= count) {
            mSelected = 0;
        }
        requestLayout();
        invalidate();
    }

    public void onItemSelect(int position) {
        mSelected = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The selected mark is twice as wide as the others.
        int width = (int) ((mCount + 1) * mMarkWidth + Math.max(mCount - 1, 0) * mGap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) mMarkHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        // For example, with 3 pages, 8 px marks and 5 px gaps, the row is 4 * 8 + 2 * 5 = 42 px
        // wide.
        float rowWidth = (mCount + 1) * mMarkWidth + (mCount - 1) * mGap;
        float x = (getWidth() - rowWidth) / 2;
        float top = (getHeight() - mMarkHeight) / 2;
        for (int i = 0; i < mCount; i++) {
            float w = i == mSelected ? mMarkWidth * 2 : mMarkWidth;
            mPaint.setColor(i == mSelected ? COLOR_SELECTED : COLOR_OTHER);
            canvas.drawRect(x, top, x + w, top + mMarkHeight, mPaint);
            // Each bar starts one gap after the end of the bar before it, so the wider selected
            // bar moves every bar after it to the right.
            x += w + mGap;
        }
    }
}
