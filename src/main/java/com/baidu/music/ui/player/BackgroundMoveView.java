/*
 * Draws a blurred cover image as a wide backdrop that pans sideways as pager pages scroll.
 * setBackgroundBitmap posts the bitmap to a background HandlerThread after 200 ms. The worker
 * blurs the bitmap, or loads the play_background drawable when none is given, then posts a refresh
 * to a handler bound to the thread that built the view. That refresh runs set_new_background,
 * which derives the zoom and the pan step per page from the bitmap and view sizes; onDraw then
 * crops the bitmap by the current page and offset. The bitmap and id fields are written on the
 * worker thread and read on the drawing thread.
 */
package com.baidu.music.ui.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.music.common.utils.BitmapUtil;
import com.baidu.music.common.utils.ImageUtils;
import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class BackgroundMoveView extends ImageView implements Handler.Callback {
    private static final String TAG = "BackgroundMoveView";

    /**
     * Song id used for "no cover": a negative background_id makes getBitmap return the default
     * bitmap.
     */
    public static final int DEFAULT_BACKGROUNG = -1;

    /**
     * Starting value of background_saved_id; it differs from every id, so the first decode
     * message, even for DEFAULT_BACKGROUNG, is always processed.
     */
    public static final int DEFAULT_INIT_BACKGROUNG = -2;

    private static final int MESSAGE_DECODE_IMAGE = 0;

    private static final int MESSAGE_REFRESH_IMAGE = 1;

    Bitmap mDefaultBitmap;

    Bitmap mUsedBitmap;

    Bitmap mDecodedBitmap;

    private int imageWidth;

    private int imageHeight;

    private Handler mWorkerHandler;

    private BitmapWorker mWorker;

    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs the
     * view; refreshes therefore reach set_new_background and invalidate on that thread, not the
     * worker.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH_IMAGE:
                    if (!mCancel) {
                        set_new_background();
                        invalidate();
                    }
                    break;
            }
        }
    };

    /**
     * Set by release; both handlers check it so messages still queued after release do nothing.
     */
    private boolean mCancel = false;

    private int background_id = DEFAULT_BACKGROUNG;
    private int background_saved_id = DEFAULT_INIT_BACKGROUNG;
    private int saved_width = -1;
    private int saved_height = -1;
    private int saved_max_num_pages = -1;

    private int current_position = 0;

    private float current_offset = 0;


    /**
     * Ratio of bitmap height to view height: bitmap pixels per view pixel, used to scale the crop
     * width.
     */
    private float zoom_level;

    /**
     * Bitmap pixels the crop moves per page; 0 when the scaled bitmap is no wider than the view,
     * so the image stays still.
     */
    private float overlap_level;

    private Rect src = new Rect();

    private Rect dst = new Rect();

    private int max_num_pages = 0;

    private Paint mPaint = null;

    private Paint mAlphaPaint = null;
    OnBackMoveViewScrollListener mListener;

    /**
     * Starting the worker before setBackgroundBitmap is required, since that method returns early
     * while mWorkerHandler is null; the call then queues the default background.
     */
    public BackgroundMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAlphaPaint = new Paint();
        mAlphaPaint.setAlpha(80);
        startBitmapWorker();
        setBackgroundBitmap(null, DEFAULT_BACKGROUNG);
    }

    /**
     * Recycles both bitmaps and stops the worker thread; the view should not be drawn with a new
     * background afterwards, because mCancel blocks every later decode and refresh.
     */
    public void release() {
        releaseBitmap(mDefaultBitmap);
        releaseBitmap(mUsedBitmap);
        mCancel = true;
        
        if (mWorker != null) {
            mWorker.quit();
        }
    }

    private void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * HandlerThread.getLooper waits until the started thread has created its looper, so start must
     * come before getHandler.
     */
    private void startBitmapWorker() {
        mWorker = new BitmapWorker("BackgroundMoveView");
        mWorker.start();
        mWorkerHandler = mWorker.getHandler(this);
    }

    /**
     * Runs on the worker thread; any Throwable is caught so a bad bitmap cannot end the worker,
     * and true marks every message as handled.
     */
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MESSAGE_DECODE_IMAGE:
                    LogUtil.d(TAG, "MESSAGE_DECODE_IMAGE");
                    if (!mCancel) {
                        LogUtil.d(TAG, "songid = " + msg.arg1);
                        int songid = msg.arg1;
                        mDecodedBitmap = (Bitmap) msg.obj;

                        // Skips work when this id is already the one applied by
                        // set_new_background, e.g. the same song posted twice.
                        if (songid != background_saved_id) {
                            releaseBitmap(mUsedBitmap);
                            if (mDecodedBitmap == null) {
                                if (mDefaultBitmap == null || mDefaultBitmap.isRecycled()) {
                                    mDefaultBitmap = ImageUtils.createBitmap(TingApplication.getAppContext(),
                                            R.drawable.play_background);
                                }
                                LogUtil.w(TAG, "mDefaultBitmap");
                                // A null paint draws the default image fully opaque, while a
                                // blurred cover is drawn through mAlphaPaint at alpha 80 of 255.
                                mPaint = null;
                            } else {

                                try {
                                    // Blurs with radius 20 into a new bitmap; the default bitmap
                                    // is recycled only after the blur succeeds, and either catch
                                    // reloads it so something can still be drawn.
                                    mUsedBitmap = BitmapUtil.fastblur(mDecodedBitmap, 20);
                                    LogUtil.d(TAG, "fastblur");
                                    releaseBitmap(mDefaultBitmap);
                                } catch (OutOfMemoryError exception) {
                                    LogUtil.e(TAG, "OutOfMemoryError");
                                    TingApplication.gc();
                                    if (mDefaultBitmap == null || mDefaultBitmap.isRecycled()) {
                                        mDefaultBitmap = ImageUtils.createBitmap(TingApplication.getAppContext(),
                                                R.drawable.play_background);
                                    }
                                } catch (Exception exception) {
                                    LogUtil.e(TAG, "ArrayIndexOutOfBoundsException");
                                    if (mDefaultBitmap == null || mDefaultBitmap.isRecycled()) {
                                        mDefaultBitmap = ImageUtils.createBitmap(TingApplication.getAppContext(),
                                                R.drawable.play_background);
                                    }
                                }

                                mDecodedBitmap = null;
                                mPaint = mAlphaPaint;
                            }

                            background_id = songid;
                            // Drops older pending refreshes so only one set_new_background runs
                            // for the newest decode.
                            mHandler.removeMessages(MESSAGE_REFRESH_IMAGE);
                            Message refresh = Message.obtain(mHandler, MESSAGE_REFRESH_IMAGE);
                            mHandler.sendMessage(refresh);
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Skips when there is no bitmap, no page count or no size yet; onLayout and set_max_pages call
     * it again once these exist.
     */
    private void set_new_background() {
        Bitmap usedBitmap = getBitmap(false);
        if (usedBitmap == null) {
                return;
        }

        if (max_num_pages == 0)
            return;

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        LogUtil.d(TAG, ">>background_saved_id=" + background_saved_id + ">>>background_id="  + background_id + " >>>>>");
        // Only an unchanged default background is skipped; a cover is always recomputed, even if
        // size, id and page count are the same.
        if (saved_height == getHeight() && saved_width == getWidth() && background_saved_id == background_id
                && background_id == DEFAULT_BACKGROUNG && saved_max_num_pages == max_num_pages)
            return;

        try {
            imageHeight = usedBitmap.getHeight();

            imageWidth = usedBitmap.getWidth();
            // Both values are in KB, e.g. a 1000x1000 bitmap is 1000000*4/1024 = 3906 KB, rejected
            // only if the heap limit is under 7812 KB.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int bitmap_size = imageHeight * imageWidth * 4 / 1024;
            if (bitmap_size > maxMemory / 2)
                return;
            zoom_level = (float) imageHeight / getHeight();

            // Example: bitmap 1600x800, view 400x400, 3 pages: zoom 2, scaled width 800, spare 400
            // split over 2 gaps gives 200, below the cap of 200 (half the width), so overlap_level
            // = 400 and page 2 crops bitmap x from 800 to 1600.
            overlap_level = zoom_level
            * Math.min(Math.max(imageWidth / zoom_level - getWidth(), 0) / Math.max(max_num_pages - 1, 1),
                    getWidth() / 2);

        } catch (Exception e) {
            // On failure the view falls back to the default image, and the saved values are not
            // updated.
            background_id = DEFAULT_BACKGROUNG;
            return;
        }
        LogUtil.d("hugo_bg", ">>6");
        saved_height = getHeight();
        saved_width = getWidth();
        // Recording the applied id lets onDraw, through getBitmap(true), switch from the default
        // bitmap to mUsedBitmap only after zoom and overlap match it.
        background_saved_id = background_id;
        saved_max_num_pages = max_num_pages;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Passing true shows the default image while a new cover is decoded but not yet measured,
        // so it is never drawn with the old cover's scale.
        Bitmap usedBitmap = getBitmap(true);
        if (usedBitmap == null || usedBitmap.isRecycled())
            return;
        if (current_position == -1) {
                current_position = getCurrentItem();
        }
        // position plus offset gives a fractional page, e.g. 1.5 with overlap 400 starts the crop
        // at x = 600 for a width of getWidth()*zoom_level.
        int sx = (int) (overlap_level * (current_position + current_offset));
        int ex = (int) (overlap_level * (current_position + current_offset) + getWidth() * zoom_level);

        src.set(sx, 0, ex, imageHeight);

        // Offsetting by the scroll position keeps the backdrop filling the visible canvas area.
        dst.set(getScrollX(), 0, getScrollX() + canvas.getWidth(), canvas.getHeight());
        try {
            canvas.drawBitmap(usedBitmap, src, dst, mPaint);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            set_new_background();
            postInvalidate();
        }

    }

    public void set_max_pages(int num_max_pages) {
        this.max_num_pages = num_max_pages;
        set_new_background();
        postInvalidate();
    }

    /**
     * Only the newest call within the 200 ms delay is decoded, since pending decode messages are
     * removed first; songid travels as arg1 and the bitmap as obj.
     */
    public void setBackgroundBitmap(Bitmap bitmap, int songid) {
        LogUtil.d("hugo_bg", "setBackgroundBitmap");
        if (mWorkerHandler == null) {
            return;
        }
        mWorkerHandler.removeMessages(MESSAGE_DECODE_IMAGE);
        mDecodedBitmap = bitmap;
        Message msg = Message.obtain(mWorkerHandler, MESSAGE_DECODE_IMAGE, songid, 0, bitmap);
            mWorkerHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * needFinish true is used for drawing, false for measuring; any negative id, or an id not yet
     * applied when drawing, gives mDefaultBitmap, otherwise the live blurred bitmap, with the
     * default as fallback.
     */
    private Bitmap getBitmap(boolean needFinish) {
        Bitmap usedBitmap = null;
        if (background_id < 0
                || (background_id != background_saved_id && needFinish)) {
            usedBitmap = mDefaultBitmap;
        } else {
            if (mUsedBitmap != null && !mUsedBitmap.isRecycled()) {
                usedBitmap = mUsedBitmap;
            } else if (mDefaultBitmap != null) {
                usedBitmap = mDefaultBitmap;
            }
        }

        return usedBitmap;
    }
    /**
     * offset is the fraction of the way toward the next page; onDraw adds it to position to slide
     * the crop.
     */
    public void onPageScrolled(int position, float offset) {
        current_position = position;
        current_offset = offset;
        invalidate();
    }

    public void setCurrentItem(int item) {
        current_position = item;
        invalidate();
    }

    public int getCurrentItem() {
        return current_position;
    }
    
    public interface OnBackMoveViewScrollListener{
    	public void backMove();
    }
    
    public void setScrollListener(OnBackMoveViewScrollListener listener) {
    	mListener = listener;
    }
    
    
    
    class BitmapWorker extends HandlerThread {

        public BitmapWorker(String name) {
            super(name);
        }

        /**
         * Creates a new Handler on this thread's looper for each call, delivering messages to the
         * given callback on the worker thread.
         */
        public synchronized Handler getHandler(Handler.Callback callback) {
            return new Handler(getLooper(), callback);
        }

    }
}
