package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical bar of section letters beside a list. The letters share the bar's height equally; a
 * touch at height y of the bar picks letter y * count / height (clamped to the first and last), so
 * on a 260 px bar of 26 letters, y = 35 is the fourth letter. Every touch is reported to the
 * registered callbacks, and a change of letter additionally through onIndexChange.
 */
public class AlphabetIndexBar extends LinearLayout {

    public interface OnAlphabetIndexBar {
        /** Every touch event that reaches the bar, with the letter under it. */
        void onIndexBarTouch(AlphabetIndexView view, MotionEvent event);

        /** The letter under the finger changed. */
        void onIndexChange(AlphabetIndexView view);
    }

    private final List<OnAlphabetIndexBar> mCallbacks = new ArrayList<OnAlphabetIndexBar>();
    private final List<AlphabetIndexView> mItems = new ArrayList<AlphabetIndexView>();
    private int mCurrentIndex = -1;

    public AlphabetIndexBar(Context context) {
        this(context, null);
    }

    public AlphabetIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Replaces the letters with the given sections, in order. */
    public void initialization(List<String> sections) {
        removeAllViews();
        mItems.clear();
        mCurrentIndex = -1;
        for (String section : sections) {
            AlphabetIndexView item = new AlphabetIndexView(getContext());
            item.setTagText(section);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            mItems.add(item);
        }
    }

    public void registerCallback(OnAlphabetIndexBar callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(OnAlphabetIndexBar callback) {
        mCallbacks.remove(callback);
    }

    /** Highlights the letter whose tag is the given one; an unknown tag changes nothing. */
    public void setCurrentItem(String tag) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getTagText().equals(tag)) {
                setCurrentIndex(i);
                return;
            }
        }
    }

    /**
     * The letter index under a screen height rawY, or -1 while the bar has no letters or no
     * height.
     */
    public int getIndexAt(float rawY) {
        int count = mItems.size();
        int height = getHeight();
        if (count == 0 || height <= 0) {
            return -1;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        int index = (int) ((rawY - location[1]) * count / height);
        return Math.max(0, Math.min(count - 1, index));
    }

    /**
     * Takes a touch, either on the bar itself or handed on from the list beside it; only its
     * screen height matters.
     */
    public boolean onTouch(MotionEvent event) {
        int index = getIndexAt(event.getRawY());
        if (index < 0) {
            return false;
        }
        AlphabetIndexView view = mItems.get(index);
        boolean changed = index != mCurrentIndex;
        setCurrentIndex(index);
        // Copied, so a callback may unregister itself while being called.
        List<OnAlphabetIndexBar> callbacks = new ArrayList<OnAlphabetIndexBar>(mCallbacks);
        for (OnAlphabetIndexBar callback : callbacks) {
            callback.onIndexBarTouch(view, event);
            if (changed) {
                callback.onIndexChange(view);
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onTouch(event) || super.onTouchEvent(event);
    }

    private void setCurrentIndex(int index) {
        if (mCurrentIndex >= 0 && mCurrentIndex < mItems.size()) {
            mItems.get(mCurrentIndex).setCurrent(false);
        }
        mCurrentIndex = index;
        mItems.get(index).setCurrent(true);
    }
}
