package com.baidu.music.common.widget.waterfall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.cell.CellListLoading;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Waterfall grid: items of differing heights in COLUMN_COUNT columns, each item going under the
 * column that is shortest so far, below an optional full-width header and above an optional
 * footer. While the adapter is empty, a loading view fills the space under the header.
 * <p>
 * Positions are kept per item once worked out: its top and bottom in the grid's content
 * (content 0 being the top of the header) and its column. The offset is where content 0 sits in
 * the view: 0 at the top, -300 when scrolled 300 px down. Scrolling is by drag (touch mode 1) and
 * fling (touch mode 2).
 * <p>
 * Pushing past the end with the footer in its pull state (1) turns it to release (3) once pushed
 * past a quarter of the footer's height; letting go then switches it to refreshing (2) and calls
 * the OnRefreshCompleteListener to load more. refershComplete puts the footer back to pull, and
 * state 4 (nothing more) is left alone.
 */
public class StaggeredGridView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    public interface OnScrollListener {
        void onScroll(int oldOffset, int offset, int firstVisiblePositon);
    }

    public interface OnRefreshCompleteListener {
        void onRefresh();
    }

    public static final int TOUCH_MODE_IDLE = 0;
    public static final int TOUCH_MODE_DRAGGING = 1;
    public static final int TOUCH_MODE_FLINGING = 2;

    public static final int FOOT_STATE_PULL = 1;
    public static final int FOOT_STATE_REFRESHING = 2;
    public static final int FOOT_STATE_RELEASE = 3;
    public static final int FOOT_STATE_NOTHING = 4;

    private static final int COLUMN_COUNT = 2;
    private static final int SPRING_BACK_DURATION = 250;

    /** Layout params of a grid item; width and height fixed by the item, or measured. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        int position = -1;
        int viewType;

        public LayoutParams(int height) {
            super(MATCH_PARENT, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private BaseAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = mAdapter == null ? 0 : mAdapter.getCount();
            if (mItemCount > count) {
                mItemCount = count;
            }
            recycleAllItems();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mItemCount = 0;
            recycleAllItems();
            requestLayout();
        }
    };

    private int[] mItemTops = new int[0];
    private int[] mItemBottoms = new int[0];
    private int[] mItemColumns = new int[0];
    /** Items whose place is known, always positions 0..mItemCount-1. */
    private int mItemCount;

    private int mOffset;
    private int mFirstPosition;

    private View mHeader;
    private int mHeaderHeight;
    private View mFooter;
    private int mFooterHeight;
    private CellPullRefreshFooter mRefreshFooter;
    private int mFootState = FOOT_STATE_PULL;
    private CellListLoading mLoadingView;

    private final SparseArray<View> mActiveItems = new SparseArray<View>();
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

    private OnScrollListener mOnScrollListener;
    private OnRefreshCompleteListener mOnRefreshCompleteListener;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private int mTouchMode = TOUCH_MODE_IDLE;
    private float mLastY;
    private float mDownY;

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new Scroller(context);
        mLoadingView = new CellListLoading(context);
        setWillNotDraw(false);
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnRefreshCompleteListener(OnRefreshCompleteListener listener) {
        mOnRefreshCompleteListener = listener;
    }

    /** Full-width header of the given height above the items. */
    public void addHeader(View header, int height) {
        if (mHeader != null) {
            removeViewInLayout(mHeader);
        }
        mHeader = header;
        mHeaderHeight = height;
        mItemCount = 0;
        requestLayout();
    }

    /** The footer whose pull state this grid drives. */
    public void setFooter(CellPullRefreshFooter footer) {
        mRefreshFooter = footer;
        footer.updateState(mFootState);
    }

    /** Full-width footer of the given height under the last item. */
    public void addFooter(View footer, int height) {
        if (mFooter != null) {
            removeViewInLayout(mFooter);
        }
        mFooter = footer;
        mFooterHeight = height;
        requestLayout();
    }

    /**
     * Sets the adapter. newAdapter starts listening to it and drops the item views built for the
     * one before; reset also forgets every item's place and goes back to the top. Without either,
     * the places found so far are kept and new items are placed after them (a further page).
     */
    public void setAdapter(BaseAdapter adapter, boolean newAdapter, boolean reset) {
        if (mAdapter != adapter || newAdapter) {
            if (mAdapter != null) {
                try {
                    mAdapter.unregisterDataSetObserver(mObserver);
                } catch (IllegalStateException notRegistered) {
                    // Already unregistered: nothing to undo.
                }
            }
            mAdapter = adapter;
            if (adapter != null) {
                adapter.registerDataSetObserver(mObserver);
            }
            recycleAllItems();
            mScrap.clear();
        }
        if (reset) {
            mItemCount = 0;
            mOffset = 0;
            mFirstPosition = 0;
        }
        int count = adapter == null ? 0 : adapter.getCount();
        if (mItemCount > count) {
            mItemCount = count;
        }
        requestLayout();
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public int getOffset() {
        return mOffset;
    }

    /** Puts content 0 at the given view height (used to restore a saved scroll). */
    public void setOffset(int offset) {
        mOffset = offset;
        requestLayout();
    }

    /** The first item in view as of the last layout (or as restored, until the next one). */
    public int getFirstPosition() {
        return mFirstPosition;
    }

    public void setFirstPosition(int position) {
        mFirstPosition = position;
    }

    public int getTocuMode() {
        return mTouchMode;
    }

    /** Tops (content px) of the items placed so far, by position. */
    public int[] getmItemTops() {
        return Arrays.copyOf(mItemTops, mItemCount);
    }

    /** Bottoms (content px) of the items placed so far, by position. */
    public int[] getmItemBottoms() {
        return Arrays.copyOf(mItemBottoms, mItemCount);
    }

    /** Columns of the items placed so far, by position; kept by clearAllState for a restore. */
    public int[] getRestoreOffset() {
        return mItemColumns.length == 0 ? null : Arrays.copyOf(mItemColumns, mItemColumns.length);
    }

    public void setmItemTops(int[] tops) {
        mItemTops = tops == null ? new int[0] : Arrays.copyOf(tops, tops.length);
        restorePlaces();
    }

    public void setmItemBottoms(int[] bottoms) {
        mItemBottoms = bottoms == null ? new int[0] : Arrays.copyOf(bottoms, bottoms.length);
        restorePlaces();
    }

    public void setRestoreOffset(int[] columns) {
        mItemColumns = columns == null ? new int[0] : Arrays.copyOf(columns, columns.length);
        restorePlaces();
    }

    /** Places are usable for as many items as all three restored arrays cover. */
    private void restorePlaces() {
        mItemCount = Math.min(mItemColumns.length, Math.min(mItemTops.length, mItemBottoms.length));
    }

    /**
     * Forgets the places of the items (columns stay readable through getRestoreOffset), goes back
     * to the top and, with removeViews, drops the item views too.
     */
    public void clearAllState(boolean removeViews) {
        stopScroller();
        Arrays.fill(mItemTops, 0);
        Arrays.fill(mItemBottoms, 0);
        mItemCount = 0;
        mOffset = 0;
        mFirstPosition = 0;
        if (removeViews) {
            recycleAllItems();
            mScrap.clear();
        }
        requestLayout();
    }

    public boolean hasEmptyContent() {
        return mAdapter == null || mAdapter.getCount() == 0;
    }

    public CellListLoading getLoadingView() {
        return mLoadingView;
    }

    public void showLoading() {
        mLoadingView.showLoading();
        mLoadingView.setVisibility(View.VISIBLE);
        requestLayout();
    }

    /**
     * Shows the loading view as it should be now: no network gives the retry message, mobile data
     * with Wi-Fi-only on gives the message whose button turns Wi-Fi-only off, otherwise loading.
     */
    public void restoreLoading(View.OnClickListener retry, View.OnClickListener closeOnlyWifi) {
        Context context = getContext();
        if (!NetworkHelpers.isNetworkAvailable(context)) {
            mLoadingView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                    context.getString(R.string.blank_not_network), "",
                    context.getString(R.string.blank_retry_btn), retry);
        } else if (NetworkHelpers.isUsingMobileNetwork(context)
                && PreferencesController.getInstance().getOnlyUseWifi()) {
            mLoadingView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                    context.getString(R.string.blank_only_wifi), "",
                    context.getString(R.string.blank_only_wifi_btn), closeOnlyWifi);
        } else {
            mLoadingView.showLoading();
        }
        mLoadingView.setVisibility(View.VISIBLE);
        requestLayout();
    }

    public int getFootRefreshState() {
        return mFootState;
    }

    public void setFootRefreshState(int state) {
        mFootState = state;
        if (mRefreshFooter != null) {
            mRefreshFooter.updateState(state);
        }
    }

    public void setFootRefreshStateNothing() {
        setFootRefreshState(FOOT_STATE_NOTHING);
    }

    /** Loading more has finished: the footer offers pulling again unless nothing more is left. */
    public void refershComplete() {
        if (mFootState != FOOT_STATE_NOTHING) {
            setFootRefreshState(FOOT_STATE_PULL);
        }
    }

    public void stopScroller() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mTouchMode = TOUCH_MODE_IDLE;
    }

    /** Moves the content by dy; notify tells the scroll listener. */
    public void offsetChildren(int dy, boolean notify) {
        setOffsetInternal(mOffset + dy, notify);
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        for (int i = 0; i < mActiveItems.size(); i++) {
            addScrap(mActiveItems.valueAt(i));
        }
        mActiveItems.clear();
    }

    // ---------------------------------------------------------------- layout

    private int getSlotWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT;
    }

    private int getContentTopOfItems() {
        return mHeader != null ? mHeaderHeight : 0;
    }

    private boolean allItemsPlaced() {
        return mAdapter != null && mItemCount >= mAdapter.getCount();
    }

    /** Bottom of the lowest item placed so far, or the top of the items when there are none. */
    private int getItemsEnd() {
        int end = getContentTopOfItems();
        for (int i = 0; i < mItemCount; i++) {
            end = Math.max(end, mItemBottoms[i]);
        }
        return end;
    }

    /** Lowest offset that still shows content: the footer's bottom at the view's bottom. */
    private int getMinOffset() {
        int contentEnd = getItemsEnd() + (mFooter != null && !hasEmptyContent() ? mFooterHeight : 0);
        return Math.min(0, getHeight() - contentEnd);
    }

    private void ensureCapacity(int size) {
        if (mItemTops.length < size) {
            int newSize = Math.max(size, mItemTops.length * 2 + 16);
            mItemTops = Arrays.copyOf(mItemTops, newSize);
            mItemBottoms = Arrays.copyOf(mItemBottoms, newSize);
        }
        if (mItemColumns.length < size) {
            mItemColumns = Arrays.copyOf(mItemColumns, Math.max(size, mItemColumns.length * 2 + 16));
        }
    }

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        ArrayList<View> scrap = mScrap.get(type);
        View convert = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        View view = mAdapter.getView(position, convert, this);
        if (view == null) {
            return null;
        }
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        LayoutParams lp;
        if (vlp instanceof LayoutParams) {
            lp = (LayoutParams) vlp;
        } else {
            lp = vlp == null ? new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT) : new LayoutParams(vlp);
            view.setLayoutParams(lp);
        }
        lp.position = position;
        lp.viewType = type;
        return view;
    }

    private void measureItem(View view) {
        int slot = getSlotWidth();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int width = lp.width > 0 ? Math.min(lp.width, slot) : slot;
        int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    private void addScrap(View view) {
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        int type = vlp instanceof LayoutParams ? ((LayoutParams) vlp).viewType : 0;
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrap.put(type, scrap);
        }
        scrap.add(view);
    }

    private void recycleAllItems() {
        for (int i = 0; i < mActiveItems.size(); i++) {
            View view = mActiveItems.valueAt(i);
            removeViewInLayout(view);
            addScrap(view);
        }
        mActiveItems.clear();
    }

    /**
     * Places items after the last placed one until every column reaches contentBottom or the
     * adapter has no more: each goes under the shortest column, one gap below its last item.
     */
    private void placeItemsUntil(int contentBottom) {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        int[] columnBottoms = new int[COLUMN_COUNT];
        Arrays.fill(columnBottoms, getContentTopOfItems());
        for (int i = 0; i < mItemCount; i++) {
            int column = mItemColumns[i];
            columnBottoms[column] = Math.max(columnBottoms[column], mItemBottoms[i]);
        }
        while (mItemCount < count) {
            int shortest = 0;
            for (int c = 1; c < COLUMN_COUNT; c++) {
                if (columnBottoms[c] < columnBottoms[shortest]) {
                    shortest = c;
                }
            }
            if (columnBottoms[shortest] > contentBottom) {
                break;
            }
            int position = mItemCount;
            View view = mActiveItems.get(position);
            boolean fresh = view == null;
            if (fresh) {
                view = obtainView(position);
            }
            int height = 0;
            int gap = 0;
            if (view != null) {
                measureItem(view);
                height = view.getMeasuredHeight();
                gap = getSlotWidth() - view.getMeasuredWidth();
                if (fresh) {
                    addScrap(view);
                }
            }
            ensureCapacity(position + 1);
            mItemColumns[position] = shortest;
            mItemTops[position] = columnBottoms[shortest] + gap;
            mItemBottoms[position] = mItemTops[position] + height;
            columnBottoms[shortest] = mItemBottoms[position];
            mItemCount++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void attach(View view) {
        if (view.getParent() == null) {
            addViewInLayout(view, -1, view.getLayoutParams() != null ? view.getLayoutParams()
                    : generateDefaultLayoutParams(), true);
        }
    }

    private void layoutFullWidth(View view, int top, int height) {
        attach(view);
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        view.layout(0, top, getWidth(), top + height);
    }

    private void layoutChildren() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int visibleTop = -mOffset;
        int visibleBottom = visibleTop + height;

        if (mHeader != null) {
            layoutFullWidth(mHeader, mOffset, mHeaderHeight);
        }

        if (hasEmptyContent()) {
            recycleAllItems();
            if (mFooter != null && mFooter.getParent() == this) {
                removeViewInLayout(mFooter);
            }
            int top = getContentTopOfItems() + mOffset;
            layoutFullWidth(mLoadingView, top, Math.max(height - top, height - getContentTopOfItems()));
            mFirstPosition = 0;
            return;
        }
        if (mLoadingView.getParent() == this) {
            removeViewInLayout(mLoadingView);
        }

        placeItemsUntil(visibleBottom);

        int slot = getSlotWidth();
        int first = -1;
        SparseArray<View> stillVisible = new SparseArray<View>();
        for (int position = 0; position < mItemCount; position++) {
            if (mItemBottoms[position] <= visibleTop || mItemTops[position] >= visibleBottom) {
                continue;
            }
            if (first < 0) {
                first = position;
            }
            View view = mActiveItems.get(position);
            if (view == null) {
                view = obtainView(position);
                if (view == null) {
                    continue;
                }
            }
            mActiveItems.remove(position);
            stillVisible.put(position, view);
            attach(view);
            measureItem(view);
            int left = getPaddingLeft() + mItemColumns[position] * slot
                    + (slot - view.getMeasuredWidth()) / 2;
            int top = mItemTops[position] + mOffset;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
        // Items that left the view go back to the scrap for reuse.
        for (int i = 0; i < mActiveItems.size(); i++) {
            View view = mActiveItems.valueAt(i);
            removeViewInLayout(view);
            addScrap(view);
        }
        mActiveItems.clear();
        for (int i = 0; i < stillVisible.size(); i++) {
            mActiveItems.put(stillVisible.keyAt(i), stillVisible.valueAt(i));
        }
        mFirstPosition = Math.max(first, 0);

        if (mFooter != null) {
            if (allItemsPlaced()) {
                layoutFullWidth(mFooter, getItemsEnd() + mOffset, mFooterHeight);
            } else if (mFooter.getParent() == this) {
                removeViewInLayout(mFooter);
            }
        }
        invalidate();
    }

    // ---------------------------------------------------------------- scrolling

    private void setOffsetInternal(int offset, boolean notify) {
        int old = mOffset;
        mOffset = offset;
        layoutChildren();
        if (notify && mOnScrollListener != null && old != offset) {
            mOnScrollListener.onScroll(old, offset, mFirstPosition);
        }
    }

    /** How far the content is pushed past its end (positive), or 0. */
    private int getOverscroll() {
        if (!allItemsPlaced()) {
            return 0;
        }
        return Math.max(0, getMinOffset() - mOffset);
    }

    /**
     * Moves the content with the finger. Past the end (only once every item is placed) the
     * content follows at half the finger's travel, at most the footer's height, and the footer's
     * pull state follows how far it is pushed.
     */
    private void scrollContentBy(float dy) {
        int target = Math.min(0, mOffset + (int) dy);
        if (dy < 0) {
            placeItemsUntil(-target + getHeight());
        }
        if (allItemsPlaced() && !hasEmptyContent()) {
            int min = getMinOffset();
            if (target < min) {
                int over = Math.max(0, min - mOffset);
                // Finger travel spent past the end in this move.
                int travel = (int) -dy - Math.max(0, mOffset - min);
                int newOver = Math.max(0, Math.min(mFooterHeight, over + travel / 2));
                target = min - newOver;
                updateFootForOverscroll(newOver);
            } else if (mOffset < min) {
                updateFootForOverscroll(0);
            }
        }
        setOffsetInternal(target, true);
    }

    private void updateFootForOverscroll(int overscroll) {
        if (mFootState != FOOT_STATE_PULL && mFootState != FOOT_STATE_RELEASE) {
            return;
        }
        int threshold = Math.max(1, mFooterHeight / 4);
        setFootRefreshState(overscroll >= threshold ? FOOT_STATE_RELEASE : FOOT_STATE_PULL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                if (mTouchMode == TOUCH_MODE_FLINGING) {
                    stopScroller();
                    mTouchMode = TOUCH_MODE_DRAGGING;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mTouchMode = TOUCH_MODE_DRAGGING;
                    mLastY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopScroller();
                mDownY = mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode != TOUCH_MODE_DRAGGING && Math.abs(y - mDownY) > mTouchSlop) {
                    mTouchMode = TOUCH_MODE_DRAGGING;
                }
                if (mTouchMode == TOUCH_MODE_DRAGGING) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    scrollContentBy(y - mLastY);
                }
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocity = mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                onRelease(velocity);
                break;
        }
        return true;
    }

    private void onRelease(float velocity) {
        int overscroll = getOverscroll();
        if (overscroll > 0) {
            if (mFootState == FOOT_STATE_RELEASE) {
                setFootRefreshState(FOOT_STATE_REFRESHING);
                if (mOnRefreshCompleteListener != null) {
                    mOnRefreshCompleteListener.onRefresh();
                }
            }
            mTouchMode = TOUCH_MODE_FLINGING;
            mScroller.startScroll(0, -mOffset, 0, -overscroll, SPRING_BACK_DURATION);
            invalidate();
        } else if (mTouchMode == TOUCH_MODE_DRAGGING && Math.abs(velocity) > mMinFlingVelocity) {
            mTouchMode = TOUCH_MODE_FLINGING;
            mScroller.fling(0, -mOffset, 0, (int) -velocity, 0, 0, 0, Integer.MAX_VALUE);
            invalidate();
        } else {
            mTouchMode = TOUCH_MODE_IDLE;
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int target = -mScroller.getCurrY();
            placeItemsUntil(-target + getHeight());
            if (allItemsPlaced() && getOverscroll() == 0 && target < getMinOffset()) {
                // A fling stops at the end instead of running past it.
                target = getMinOffset();
                mScroller.abortAnimation();
            }
            setOffsetInternal(target, true);
            if (mScroller.isFinished()) {
                mTouchMode = TOUCH_MODE_IDLE;
            } else {
                postInvalidate();
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
