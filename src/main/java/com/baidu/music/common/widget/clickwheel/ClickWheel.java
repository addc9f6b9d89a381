package com.baidu.music.common.widget.clickwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.music.logic.preference.PreferencesController;

/**
 * Surround dial: a ring with a knob the finger turns between lower left (-135 degrees) and lower
 * right (135 degrees), the covered part of the ring lit. The knob's angle lives in the WheelModel,
 * whose listeners hear every move; the touch-up listener hears the finger go down and up, which is
 * when the setting is stored. The dial starts at the stored surround angle. A touch in the gap at
 * the bottom moves the knob to the nearer end.
 */
public class ClickWheel extends View {

    public interface mTouchUpListener {
        void onTouchUp();

        void onTouchDown();
    }

    private static final int COLOR_RING = 0xFF3A3A3A;
    private static final int COLOR_LIT = 0xFF1F9AE7;
    private static final int COLOR_KNOB = 0xFFFFFFFF;

    private final WheelModel mModel = new WheelModel();
    private mTouchUpListener mTouchUpListener;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingRect = new RectF();

    public ClickWheel(Context context) {
        this(context, null);
    }

    public ClickWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(6 * density);
        mRingPaint.setColor(COLOR_RING);
        mLitPaint.setStyle(Paint.Style.STROKE);
        mLitPaint.setStrokeWidth(6 * density);
        mLitPaint.setColor(COLOR_LIT);
        mKnobPaint.setColor(COLOR_KNOB);
        mModel.setCurrentNick(PreferencesController.getPreferences(context).getSurroundEffectAngle());
        mModel.addListener(new WheelModel.Listener() {
            @Override
            public void onDialPositionChanged(WheelModel sender, int nicksChanged) {
                invalidate();
            }
        });
    }

    public WheelModel getModel() {
        return mModel;
    }

    public void setTouchUpListener(mTouchUpListener listener) {
        mTouchUpListener = listener;
    }

    /** Puts the knob at angle (degrees from the top, clockwise). */
    public void resetSurroundButton(int angle) {
        mModel.setCurrentNick(angle);
        invalidate();
    }

    /** Drops the listeners; the dial is not used after this. */
    public void release() {
        mModel.removeAllListeners();
        mTouchUpListener = null;
    }

    /** Angle of a point from the dial's centre, degrees from the top, clockwise, -180..180. */
    private float angleAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        return (float) Math.toDegrees(Math.atan2(dx, -dy));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mTouchUpListener != null) {
                    mTouchUpListener.onTouchDown();
                }
                mModel.setCurrentNick(Math.round(angleAt(event.getX(), event.getY())));
                return true;
            case MotionEvent.ACTION_MOVE:
                mModel.setCurrentNick(Math.round(angleAt(event.getX(), event.getY())));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mTouchUpListener != null) {
                    mTouchUpListener.onTouchUp();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mRingPaint.getStrokeWidth();
        float knobRadius = stroke * 1.5f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - knobRadius - stroke;
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mRingRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Canvas arcs start at 3 o'clock; the dial's 0 is 12 o'clock.
        float startAngle = WheelModel.MIN_NICK - 90;
        canvas.drawArc(mRingRect, startAngle, WheelModel.MAX_NICK - WheelModel.MIN_NICK, false, mRingPaint);
        int nick = mModel.getCurrentNick();
        canvas.drawArc(mRingRect, startAngle, nick - WheelModel.MIN_NICK, false, mLitPaint);
        double rad = Math.toRadians(nick);
        float kx = cx + (float) (radius * Math.sin(rad));
        float ky = cy - (float) (radius * Math.cos(rad));
        canvas.drawCircle(kx, ky, knobRadius, mKnobPaint);
    }
}
