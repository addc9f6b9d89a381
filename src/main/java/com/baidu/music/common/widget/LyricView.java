package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.baidu.music.logic.model.LyricDecodingInfo;

/**
 * Scrolling lyric of the playing song. The decoded lines are drawn one under another, centred,
 * with the current line in the middle of the view in its own size and colour; a new current line
 * glides into the middle while the song plays. Dragging the lyric up or down scrolls through the
 * lines; on release the OnMoveListener gets the start time of the line then in the middle, for
 * the player to seek to. A tap is a click.
 */
public class LyricView extends View {

    public interface OnMoveListener {
        void onMoveStart();

        void onMoving();

        /** @param toTime start time (ms) of the line the drag stopped on */
        void onMoveEnd(long toTime);
    }

    private static final int SCROLL_DURATION = 400;
    private static final float LINE_SPACING = 1.7f;

    private LyricDecodingInfo mDecoder;
    private OnMoveListener mOnMoveListener;

    private final Paint mNormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFontNormal = false;

    private boolean mIsPlaying;
    private boolean mIsLoadingLyric;
    private int mParentFocus;
    private int mCurrentLine = 0;

    /** Distance the lines are scrolled up: line i sits in the middle when it equals i * line height. */
    private float mOffset = 0;
    private final Scroller mScroller;

    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LyricView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mNormalPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
        setLyricFont((int) (18 * density), 0xFFFFFFFF, (int) (16 * density), 0xFF667780);
        mMarkPaint.setColor(0x80FFFFFF);
        mMarkPaint.setStrokeWidth(density);
        mMarkPaint.setTextSize(12 * density);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLyricDecoder(LyricDecodingInfo decoder) {
        mDecoder = decoder;
        mCurrentLine = 0;
        mOffset = 0;
        invalidate();
    }

    /** The same decoding info as setLyricDecoder (LyricRefreshManager sets both). */
    public void setDecdingInfo(LyricDecodingInfo info) {
        setLyricDecoder(info);
    }

    public LyricDecodingInfo getDecodingInfo() {
        return mDecoder;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        mOnMoveListener = listener;
    }

    /** When true, the current line is drawn in the normal weight; otherwise bold. */
    public void setFontNormal(boolean normal) {
        mFontNormal = normal;
        mCurrentPaint.setTypeface(normal ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        invalidate();
    }

    /** Sizes (px) and colours of the current line and of the other lines. */
    public void setLyricFont(int currentSize, int currentColor, int normalSize, int normalColor) {
        mCurrentPaint.setTextSize(currentSize);
        mCurrentPaint.setColor(currentColor);
        mCurrentPaint.setTypeface(mFontNormal ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        mNormalPaint.setTextSize(normalSize);
        mNormalPaint.setColor(normalColor);
        invalidate();
    }

    /**
     * The lyric state of the song (4: lyric text loaded; 1 to 3: no lyric, searching, failed).
     * Any state but 4 goes back to the first line.
     */
    public void updateLyric(int state) {
        if (state != 4) {
            mScroller.abortAnimation();
            mCurrentLine = 0;
            mOffset = 0;
        }
        invalidate();
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    /** Whether lyric text has been loaded; without it no line is drawn. */
    public void setIsLoadingLyric(boolean isLoadingLyric) {
        mIsLoadingLyric = isLoadingLyric;
        invalidate();
    }

    /**
     * The page focus of the pager holding this view. When it changes, a drag of the lyric in
     * progress ends without seeking, since the pager has taken the touch.
     */
    public void setParentFocus(int focus) {
        if (focus != mParentFocus && mDragging) {
            mDragging = false;
            scrollToLine(mCurrentLine, false);
        }
        mParentFocus = focus;
    }

    /**
     * Makes line the current one; it glides to the middle while playing and jumps there when
     * paused. Ignored while the user drags the lyric.
     */
    public void updateLyricIndex(boolean isPlaying, int line, long position, long duration) {
        mIsPlaying = isPlaying;
        if (mDragging) {
            return;
        }
        if (line != mCurrentLine || mOffset != line * getLineHeight()) {
            mCurrentLine = line;
            scrollToLine(line, isPlaying);
        }
    }

    private int getLineCount() {
        return mDecoder == null ? 0 : mDecoder.getLines();
    }

    private float getLineHeight() {
        return Math.max(mCurrentPaint.getTextSize(), mNormalPaint.getTextSize()) * LINE_SPACING;
    }

    private void scrollToLine(int line, boolean smooth) {
        mScroller.abortAnimation();
        float target = line * getLineHeight();
        if (smooth && getHeight() > 0) {
            mScroller.startScroll(0, (int) mOffset, 0, (int) (target - mOffset), SCROLL_DURATION);
        } else {
            mOffset = target;
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mOffset = mScroller.getCurrY();
            postInvalidate();
        }
    }

    /** The line nearest the middle of the view at the present scroll. */
    private int getMiddleLine() {
        int count = getLineCount();
        if (count == 0) {
            return 0;
        }
        int line = Math.round(mOffset / getLineHeight());
        return Math.max(0, Math.min(count - 1, line));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getLineCount();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && count > 0 && Math.abs(y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mScroller.abortAnimation();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (mOnMoveListener != null) {
                        mOnMoveListener.onMoveStart();
                    }
                }
                if (mDragging) {
                    mOffset -= y - mLastY;
                    mOffset = Math.max(0, Math.min((count - 1) * getLineHeight(), mOffset));
                    mLastY = y;
                    invalidate();
                    if (mOnMoveListener != null) {
                        mOnMoveListener.onMoving();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    int line = getMiddleLine();
                    mCurrentLine = line;
                    scrollToLine(line, true);
                    if (event.getAction() == MotionEvent.ACTION_UP && mOnMoveListener != null) {
                        mOnMoveListener.onMoveEnd(mDecoder.getSentenceStartTime(line));
                    }
                    // Cancel the press so the drag is not taken for a click.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getLineCount();
        if (!mIsLoadingLyric || count == 0) {
            return;
        }
        float lineHeight = getLineHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int highlight = mDragging ? getMiddleLine() : mCurrentLine;
        // Only the lines that fall inside the view are drawn.
        int first = Math.max(0, (int) ((mOffset - centerY) / lineHeight) - 1);
        int last = Math.min(count - 1, (int) ((mOffset + centerY) / lineHeight) + 1);
        for (int i = first; i <= last; i++) {
            String sentence = mDecoder.getSentence(i);
            if (sentence == null) {
                continue;
            }
            Paint paint = i == highlight ? mCurrentPaint : mNormalPaint;
            float baseline = centerY + i * lineHeight - mOffset
                    - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(sentence, centerX, baseline, paint);
        }
        if (mDragging) {
            // Guide lines either side of the middle line, and the time it would seek to.
            float half = lineHeight / 2;
            canvas.drawLine(0, centerY - half, getWidth(), centerY - half, mMarkPaint);
            canvas.drawLine(0, centerY + half, getWidth(), centerY + half, mMarkPaint);
            long time = mDecoder.getSentenceStartTime(highlight);
            canvas.drawText(formatTime(time), 0, centerY - half - mMarkPaint.descent(), mMarkPaint);
        }
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
