/*
 * Shows a bitmap scaled to a given width and controls how much of it is visible through negative
 * top and bottom padding. Finger drags change the padding directly, and on release it animates to
 * one of two resting layouts: a middle one or a smaller collapsed one. initImage schedules
 * _initImage, which computes both layouts and starts at the middle one. The owning list feeds
 * onTouch, which drives onActionDown, onActionMove and onActionUp. All padding changes pass
 * through Zoom, which reports an alpha to the OnPullListener, and checkChangeHead tells the
 * listener whether the header counts as small or big.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.music.common.utils.LogUtil;

public class PulledStretchImageView extends ImageView{

    private static final String TAG = "PulledStretchImageView";
    
    /**
     * Shared by all instances, with each message carrying its view in obj. Every 5 ms it moves the
     * foot padding one step and the head padding half a step in direction, clamps each at its
     * target and reapplies the padding. It reposts until the foot padding reaches its target; the
     * head padding is only clamped. With step 48, direction -1, foot -400 and target -615, the
     * foot goes -448, -496, -544, -592, then -640, which clamps to -615 and ends the chain.
     */
    private static Handler mPullDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            PulledStretchImageView curr_v = (PulledStretchImageView) msg.obj;
            LogUtil.d(TAG, "mPullDownHandler, padding="
                    + curr_v.curr_head_padding + "|" + curr_v.curr_foot_padding
                    + "|" + curr_v.target_head_padding + "|"
                    + curr_v.target_foot_padding + ", direction="
                    + curr_v.direction);
            curr_v.curr_head_padding += curr_v.step * curr_v.direction / 2;
            curr_v.curr_foot_padding += curr_v.step * curr_v.direction;
            // Multiplying both sides by direction lets one "past the target" test serve padding
            // that rises (direction 1) and padding that falls (direction -1).
            if (curr_v.curr_head_padding * curr_v.direction > curr_v.target_head_padding
                    * curr_v.direction)
                curr_v.curr_head_padding = curr_v.target_head_padding;
            if (curr_v.curr_foot_padding * curr_v.direction > curr_v.target_foot_padding
                    * curr_v.direction)
                curr_v.curr_foot_padding = curr_v.target_foot_padding;
            curr_v.checkChangeHead();
            curr_v.Zoom(curr_v.curr_head_padding, curr_v.curr_foot_padding);

            // keep stepping until the target padding is reached
            if (curr_v.curr_foot_padding * curr_v.direction < curr_v.target_foot_padding
                    * curr_v.direction) {
                Message m = this.obtainMessage(0);
                m.obj = curr_v;
                this.sendMessageDelayed(m, 5);
            }

        }
    };

    private double SMALL_HEAD_RATE = 0.3;
    private double MIDD_HEAD_RATE = 0.17;
    private double HEADPADDING_VELOCITY = 4f;
    private double FOOTPADDING_VELOCITY = 2f;

    private int midd_head_padding = 0;
    private int midd_foot_padding = 0;
    private int small_head_padding = 0;
    private int small_foot_padding = 0;
    private int curr_head_padding = 0;
    private int curr_foot_padding = 0;
    private float mDensity = 1f;
    private int mHeight = 0;
    private int mWidth = 0;
    /**
     * Pixels per animation frame, replaced by 16 * density in initImage; direction 1 makes padding
     * less negative, so more image shows, and -1 the reverse.
     */
    private int step = 24;
    private int direction = 1;
    private boolean slide_up = false;
    private boolean init = false;
    private final int MSG_INIT_IMG = 0;
    private Bitmap mBitmap = null;

    /**
     * Created without a looper argument, so it uses the creating thread's looper and _initImage
     * runs there 10 ms after initImage returns.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_IMG:
                    _initImage();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each call posts another message, but the first to run consumes mBitmap and sets it null, so
     * only the latest bitmap is shown.
     */
    public void initImage(float density, int width, Bitmap bp) {
        mDensity = density;
        step = (int) (16 * mDensity);
        mWidth = width;
        mBitmap = bp;
        Message msg = mHandler.obtainMessage(MSG_INIT_IMG);
        mHandler.sendMessageDelayed(msg, 10);
    }

    private void _initImage() {
        if (mBitmap != null) {
            Bitmap source = mBitmap;
            Matrix matrix = new Matrix();
            matrix.postScale((float) mWidth / (float) source.getWidth(),
                    (float) mWidth / (float) source.getWidth());
            Bitmap resizeBmp = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);

            if (!init) {
                mHeight = mWidth;
                // find padding for different states
                small_head_padding = (int) (mHeight * SMALL_HEAD_RATE) * -1;
                small_foot_padding = (int) (mHeight - 47 * mDensity - mHeight
                        * SMALL_HEAD_RATE) * -1;

                midd_head_padding = (int) (mHeight * MIDD_HEAD_RATE) * -1;
                midd_foot_padding = (int) (mHeight - 186 * mDensity - mHeight
                        * MIDD_HEAD_RATE) * -1;
                LogUtil.d(TAG, "init, padding=" + small_head_padding + "|"
                        + small_foot_padding + "|" + midd_head_padding + "|"
                        + midd_foot_padding);

                curr_head_padding = midd_head_padding;
                curr_foot_padding = midd_foot_padding;

                // init zoom size
                Zoom(curr_head_padding, curr_foot_padding);

                ViewGroup.LayoutParams lp = this.getLayoutParams();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.setLayoutParams(lp);
            }
            setImageBitmap(resizeBmp);
            mBitmap = null;
            init = true;
        }
    }

    /**
     * zoom view's size
     */
    public void Zoom(int top, int bottom) {
        LogUtil.d(TAG, "Zoom, pad=" + top + "|" + bottom);
        // Left and right padding are kept, and doTransparency runs after every drag step and
        // animation frame.
        this.setPadding(this.getPaddingLeft(), top, this.getPaddingRight(),
                bottom);
        doTransparency();
    }

    /**
     * Requires an exact match with both small values, reached by the snap in onActionMove or by
     * the collapse animation's clamp. Before _initImage all four values are 0, so this returns
     * true.
     */
    public boolean isSmallImage() {
        boolean isSmall = (curr_head_padding == small_head_padding)
                && (curr_foot_padding == small_foot_padding);
        LogUtil.d(TAG, "isSmallImage, isSmall=" + isSmall);
        return isSmall;
    }

    public void ZoomNow() {
        this.Zoom(curr_head_padding, curr_foot_padding);
    }

    public void onTouch(MotionEvent event) {
        int y = 0;
        y = (int) event.getRawY();

        this.checkChangeHead();
        int action = event.getAction();
        LogUtil.d(TAG, "onTouch, action=" + action + ", y=" + y);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                PrintLog(event);
                // Both are set to the touch point so the first MOVE measures from it; each MOVE
                // then shifts currY into lastY.
                currY = y;
                lastY = y;
                onActionDown();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                PrintLog(event);
                onActionUp();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                PrintLog(event);
                lastY = currY;
                currY = y;
                onActionMove();
                break;
            }

        }
    }

    private int lastY = 0;
    private int currY = 0;
    private boolean slide_to_middle = false;

    /**
     * A gesture that starts below the middle layout can grow the header only up to the middle
     * layout.
     */
    private void onActionDown() {
        if (curr_foot_padding < midd_foot_padding) {
            slide_to_middle = true;
        } else {
            slide_to_middle = false;
        }
    }

    private void onActionMove() {
        // The else branch is taken exactly when this test fails: for such a gesture, once the foot
        // padding reaches the middle value it is pinned there and the head padding is left
        // unchanged.
        if (!(curr_foot_padding >= midd_foot_padding && slide_to_middle)) {
            LogUtil.d(TAG, "onActionMove, padding=" + curr_head_padding + "|"
                    + curr_foot_padding + ", y=" + currY + "|" + lastY);
            // A downward move (currY > lastY) makes both paddings less negative. Integer
            // truncation means a 3 px move adds 0 to the head and 1 to the foot. Both are capped
            // at 0, and a sum at or below 47 * mDensity - mHeight snaps to the small layout.
            curr_head_padding += (int) ((currY - lastY) / HEADPADDING_VELOCITY);
            curr_foot_padding += (int) ((currY - lastY) / FOOTPADDING_VELOCITY);
            LogUtil.d(TAG, "onActionMove, after, padding=" + curr_head_padding
                    + "|" + curr_foot_padding);
            if (curr_head_padding >= 0)
                curr_head_padding = 0;
            if (curr_foot_padding >= 0)
                curr_foot_padding = 0;
            LogUtil.d(TAG, "onActionMove, param=" + mDensity + "|" + mHeight);
            if (curr_foot_padding + curr_head_padding <= 47 * mDensity
                    - mHeight) {
                curr_head_padding = small_head_padding;
                curr_foot_padding = small_foot_padding;
            }
            Zoom(curr_head_padding, curr_foot_padding);
        } else if (curr_foot_padding >= midd_foot_padding && slide_to_middle) {
            curr_foot_padding = midd_foot_padding;
            Zoom(curr_head_padding, curr_foot_padding);
        }
    }

    private void onActionUp() {
        LogUtil.d(TAG, "onActionUp, padding=" + curr_head_padding + "|"
                + curr_foot_padding + ", y=" + currY + "|" + lastY);
        // UP leaves currY and lastY unchanged, so the last MOVE's delta decides the outcome. Below
        // the middle layout, an upward or zero delta collapses to small and a downward one
        // restores the middle. Above the middle, the view animates down to the middle. At exactly
        // the middle nothing starts.
        if (curr_foot_padding < 0 && curr_foot_padding < midd_foot_padding) {
            if (currY - lastY <= 0) {
                target_head_padding = small_head_padding;
                direction = -1;
                target_foot_padding = small_foot_padding;
            } else {
                target_head_padding = midd_head_padding;
                direction = 1;
                target_foot_padding = midd_foot_padding;
            }
            doPull();
        }

        if (curr_foot_padding > midd_foot_padding) {
            direction = -1;
            target_head_padding = midd_head_padding;
            target_foot_padding = midd_foot_padding;
            doPull();
        }

    }

    private int target_head_padding = 0, target_foot_padding = 0;
    public OnPullListener mPullListener = null;

    public interface OnPullListener {
        public void toBigImage();

        public void toSmallImage();

        public void doTransparency(int arg);
    }

    public void setOnPullListener(OnPullListener Listener) {
        mPullListener = Listener;
    }

    /**
     * The cut-off of roughly 110 * mDensity visible pixels lies between the two layouts. The
     * listener is called on every touch event and animation frame, not only when the state
     * changes.
     */
    private void checkChangeHead() {
        if (mPullListener != null) {
            if (curr_foot_padding + curr_head_padding <= 110 * mDensity
                    - mHeight) {
                mPullListener.toSmallImage();
            } else {
                mPullListener.toBigImage();
            }
        }
    }

    /**
     * Maps the foot padding linearly from small (0) to middle (255); results under 20 become 0,
     * and stretching past the middle caps at 255. With small -615, middle -338 and foot -476: 139
     * * 255 / 277 = 127. The guard avoids dividing by zero when both values are equal, such as 0
     * before _initImage.
     */
    private void doTransparency() {
        if (midd_foot_padding != small_foot_padding) {
            int trans = (curr_foot_padding - small_foot_padding) * 255
                    / (midd_foot_padding - small_foot_padding);
            if (mPullListener != null) {
                LogUtil.d(TAG, "doTransparency, trans=" + trans);
                if (trans < 20) {
                    trans = 0;
                }
                if (trans > 255)
                    trans = 255;
                mPullListener.doTransparency(trans);
            }
        }
    }

    public PulledStretchImageView(Context context) {
        super(context);
    }

    public PulledStretchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PulledStretchImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    private void PrintLog(MotionEvent event) {
        boolean enaPrint = false;

        if (enaPrint) {
            if (event != null) {
                switch (event.getAction()) {
                    default:
                        break;
                }
            }
            if (slide_to_middle) {
            }
        }
    }

    /**
     * Removes only this view's pending steps from the shared handler, so a new pull replaces this
     * view's running animation without touching other instances.
     */
    private void doPull() {
        mPullDownHandler.removeMessages(0, this);
        Message msg = mPullDownHandler.obtainMessage(0);
        msg.obj = this;
        mPullDownHandler.sendMessageDelayed(msg, 5);
    }
}
