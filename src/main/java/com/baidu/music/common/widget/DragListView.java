package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List whose rows can be dragged to a new place. A drag starts when a touch goes down on a row's
 * grip: its right end, a square as wide as the row is high. While dragging, a picture of the row
 * follows the finger, the row itself is hidden and the list scrolls when the finger nears its top
 * or bottom edge. Lifting the finger reports drop(from, to) in list positions (headers
 * included): the dragged row's and the row under the finger's, or the first or last row when
 * the finger is above or below them. Only header and footer rows cannot be picked or dropped on.
 */
public class DragListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private static final int DRAG_ALPHA = 0xB0;

    private DropListener mDropListener;

    private int mDragPosition = INVALID_POSITION;
    private int mHoverPosition = INVALID_POSITION;
    private View mDragView;
    private Bitmap mDragBitmap;
    private int mDragOffsetY;
    private int mDragY;
    private final Paint mDragPaint = new Paint();
    private final int mEdge;
    private final int mScrollStep;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mEdge = (int) (48 * density);
        mScrollStep = (int) (8 * density);
        mDragPaint.setAlpha(DRAG_ALPHA);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /** True when position is a row of the adapter's data, not a header or footer. */
    private boolean isDataPosition(int position) {
        return position >= getHeaderViewsCount()
                && position < getCount() - getFooterViewsCount();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION) {
            if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
                    && startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragTo(y);
                break;
            case MotionEvent.ACTION_UP:
                dragTo(y);
                int from = mDragPosition;
                int to = mHoverPosition;
                stopDrag();
                if (mDropListener != null && to != INVALID_POSITION) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || !isDataPosition(position)) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || x < row.getRight() - row.getHeight()) {
            return false;
        }
        mDragPosition = position;
        mHoverPosition = position;
        mDragView = row;
        mDragOffsetY = y - row.getTop();
        mDragY = y;
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(mDragBitmap));
        }
        row.setVisibility(View.INVISIBLE);
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private void dragTo(int y) {
        mDragY = y;
        // Near an edge the list scrolls so rows out of sight can be reached.
        if (y < mEdge && getFirstVisiblePosition() > 0) {
            smoothScrollBy(-mScrollStep, 0);
        } else if (y > getHeight() - mEdge && getLastVisiblePosition() < getCount() - 1) {
            smoothScrollBy(mScrollStep, 0);
        }
        int position = rowAt(y);
        if (position == INVALID_POSITION && getChildCount() > 0) {
            if (y < getChildAt(0).getTop()) {
                position = getFirstVisiblePosition();
            } else if (y >= getChildAt(getChildCount() - 1).getBottom()) {
                position = getLastVisiblePosition();
            } else {
                // Between two rows (on a divider): the place stays as it was.
                position = mHoverPosition;
            }
        }
        position = Math.max(getHeaderViewsCount(),
                Math.min(getCount() - getFooterViewsCount() - 1, position));
        if (position != mHoverPosition) {
            mHoverPosition = position;
            onDragMoved(mDragPosition, position);
        }
        invalidate();
    }

    /**
     * List position of the row laid out at height y, from the rows' layout bounds (rows slid
     * aside while dragging still count at their own place).
     */
    private int rowAt(int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return INVALID_POSITION;
    }

    private void stopDrag() {
        if (mDragView != null) {
            mDragView.setVisibility(View.VISIBLE);
        }
        onDragEnded();
        mDragView = null;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        mDragPosition = INVALID_POSITION;
        mHoverPosition = INVALID_POSITION;
        getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /** Keeps only the view now showing the dragged row hidden, as rows are recycled on scroll. */
    private void hideDraggedRow() {
        View row = getChildAt(mDragPosition - getFirstVisiblePosition());
        if (row != mDragView) {
            if (mDragView != null) {
                mDragView.setVisibility(View.VISIBLE);
            }
            mDragView = row;
            if (row != null) {
                row.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** The dragged row (list position from) is now over list position hover. */
    protected void onDragMoved(int from, int hover) {
    }

    /** The drag finished or was cancelled; rows go back to their places. */
    protected void onDragEnded() {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mDragPosition != INVALID_POSITION) {
            hideDraggedRow();
        }
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
        }
    }
}
