/*
 * Draws the page dots with sizes taken from the screen density: a radius of 3 dp and an 8 dp gap
 * between dots. onMeasure and onDraw both work out the row's width as total × 2 × radius + (total
 * − 1) × gap. onDraw centres the row in the view and moves one dot pitch at a time.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, one per page, centred in the view; the dot of the current page is drawn light and
 * the others dim. A current page outside 0..total-1 lights no dot.
 */
public class DocIndicator extends View {

    private static final int COLOR_CURRENT = 0xFFFFFFFF;
    private static final int COLOR_OTHER = 0x66FFFFFF;

    private int mTotal;
    private int mCurrent;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;

    public DocIndicator(Context context) {
        this(context, null);
    }

    public DocIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DocIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mGap = 8 * density;
    }

    public void setTotal(int total) {
        mTotal = total;
        // The measured width depends on the dot count, so a new total needs a layout pass as well
        // as a redraw.
        requestLayout();
        invalidate();
    }

    public void setCurrent(int current) {
        mCurrent = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 5 dots at density 2 have a radius of 6 and a gap of 16, which gives 5 × 12
        // + 4 × 16 = 124 px plus padding; the max keeps a total of zero from producing a negative
        // gap term.
        int width = (int) (mTotal * mRadius * 2 + Math.max(mTotal - 1, 0) * mGap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A total of zero or less draws nothing.
        if (mTotal <= 0) {
            return;
        }
        float rowWidth = mTotal * mRadius * 2 + (mTotal - 1) * mGap;
        // x is the centre of the first dot, set so the row sits centred in the view's full width.
        float x = (getWidth() - rowWidth) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mTotal; i++) {
            mPaint.setColor(i == mCurrent ? COLOR_CURRENT : COLOR_OTHER);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += mRadius * 2 + mGap;
        }
    }
}
