/*
 * Presses step the value through one shared path: a button's touch listener stores the signed step
 * in mRepeatDelta, applies it at once through changeCurrent, then schedules mRepeater on the
 * main-thread handler, which keeps adding the same delta until the press ends or the view is
 * detached. setRange and setCurrent clamp the value silently, while changeCurrent clamps it and
 * reports a real change. Call setRange before setCurrent, since the range in force decides where
 * the value is clamped.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Number picker for the scan size filter: a minus button, the value with its suffix, and a plus
 * button. Each press moves the value one step (1, or the step given to setRange) within the
 * range; holding a button keeps stepping. Every change of value is reported to the
 * OnChangedListener with the old and new value.
 */
public class FilterSizePicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(FilterSizePicker picker, int oldVal, int newVal);
    }

    /**
     * Milliseconds a button must stay held before repeating starts; after that each step comes
     * REPEAT_INTERVAL ms apart.
     */
    private static final long REPEAT_DELAY = 400;
    private static final long REPEAT_INTERVAL = 100;

    private final TextView mText;
    private final Handler mHandler = new Handler();
    private OnChangedListener mListener;
    private int mStart = 0;
    private int mEnd = 0;
    private int mStep = 1;
    private int mCurrent = 0;
    private String mSuffix = "";
    /**
     * Signed step of the button now held, shared by the touch listener and mRepeater: -mStep for
     * minus, +mStep for plus.
     */
    private int mRepeatDelta;

    /**
     * Reposts itself each time it runs, so it stops only through removeCallbacks on release,
     * cancel or detach, even when the value is pinned at an end of the range.
     */
    private final Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            changeCurrent(mCurrent + mRepeatDelta);
            mHandler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public FilterSizePicker(Context context) {
        this(context, null);
    }

    public FilterSizePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int width = (int) (72 * getResources().getDisplayMetrics().density);

        Button minus = new Button(context);
        minus.setText("-");
        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        Button plus = new Button(context);
        plus.setText("+");
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        bindStepper(minus, -1);
        bindStepper(plus, 1);
        updateText();
    }

    private void bindStepper(View button, final int direction) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        // The step is read at press time, so a setRange call made during a hold
                        // takes effect only on the next press.
                        mRepeatDelta = direction * mStep;
                        changeCurrent(mCurrent + mRepeatDelta);
                        // Pressing again without a release first would post a second runner, but
                        // each UP or CANCEL removes every pending post of mRepeater.
                        mHandler.postDelayed(mRepeater, REPEAT_DELAY);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        mHandler.removeCallbacks(mRepeater);
                        return true;
                }
                return true;
            }
        });
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    public void setRange(int start, int end) {
        mStart = start;
        mEnd = end;
        // The three-argument setRange calls this first and then sets its own step, so this reset
        // to 1 must come before it.
        mStep = 1;
        setCurrent(mCurrent);
    }

    /** Range whose values move numLimit at a press. */
    public void setRange(int start, int end, int numLimit) {
        setRange(start, end);
        mStep = Math.max(1, numLimit);
    }

    /** Shows current (kept within the range) without reporting it to the listener. */
    public void setCurrent(int current) {
        // For example, with a range of 0 to 100 a current of 150 shows 100; if start is above end,
        // the result is always start.
        mCurrent = Math.max(mStart, Math.min(mEnd, current));
        updateText();
    }

    public void setSuffix(String suffix) {
        mSuffix = suffix == null ? "" : suffix;
        updateText();
    }

    /**
     * With range 0 to 100, step 10 and current 95, plus gives 105, which is clamped to 100 and
     * reported as (95, 100); the next repeat clamps to 100 again, so nothing is reported.
     */
    private void changeCurrent(int value) {
        int old = mCurrent;
        mCurrent = Math.max(mStart, Math.min(mEnd, value));
        updateText();
        if (old != mCurrent && mListener != null) {
            mListener.onChanged(this, old, mCurrent);
        }
    }

    private void updateText() {
        mText.setText(mCurrent + mSuffix);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a repeat still pending when the view leaves the window while a button is held.
        mHandler.removeCallbacks(mRepeater);
    }
}
