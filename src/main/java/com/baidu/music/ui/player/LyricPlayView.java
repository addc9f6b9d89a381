/*
 * Hosts one lyric page: it inflates the lyric_cell layout, binds a LyricDecodingInfo to the
 * LyricView, and forwards playback state, listeners and visibility changes to those child views.
 * Callers load lines and their start and end times through setDecInfo, then call
 * updateLyricIndexInternal with the play position so the matching line is highlighted.
 * showEmptyView and showLyricView switch between the lyric and the "no lyric" layout, whose click
 * starts a lyric search. onTouchEvent filters touch releases so only short, still touches reach
 * the base view's handling.
 */
package com.baidu.music.ui.player;

import android.content.Context;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.widget.AlwaysMarqueeTextView;
import com.baidu.music.common.widget.LyricView;
import com.baidu.music.logic.model.LyricDecodingInfo;
import com.baidu.music.ui.home.BaseHomeView;
import com.ixderex.mp3.oemc.android.R;

public class LyricPlayView extends BaseHomeView {

    LayoutInflater mInflater;

    private LyricView mLyricView;
    private int mCurrentLine = -1;





    private RelativeLayout mLyricEmptyView;

    private AlwaysMarqueeTextView mLyricTitleView;

    private TextView mLyricArtistView;

    private TextView mLyricResourceView;

    private LyricDecodingInfo mDecInfo;

    private View mViewLyricTitle;

    private View.OnClickListener mSearchLyricClickListener;

    private ImageView mSearchLyric;

    private View.OnClickListener mOptionLayoutClickListener;

    private LyricView.OnMoveListener mLyricListener;

    /**
     * Screen density, used to turn the 2 dp movement limit in onTouchEvent into pixels.
     */
    float density;
    
    /**
     * Time of the last ACTION_DOWN; mLastX and mLastY hold where it landed, so dx and dy in
     * onTouchEvent are measured from the press point.
     */
    long mDowntime;
    
    float mLastX, mLastY;
    
    public LyricPlayView(Context context) {
        super(context);
    }

    @Override
    protected void onCreateView(Context context, AttributeSet attrs) {
        density = context.getResources().getDisplayMetrics().density;
        
        mInflater = LayoutInflater.from(context);
        RelativeLayout cellLayout = (RelativeLayout)mInflater.inflate(R.layout.lyric_cell, null);
        
        mLyricTitleView = (AlwaysMarqueeTextView)cellLayout.findViewById(R.id.playing_lyric_title);
        mLyricArtistView = (TextView)cellLayout.findViewById(R.id.playing_lyric_artist);
        mLyricResourceView = (TextView)cellLayout.findViewById(R.id.playing_lyric_song_source);
        mLyricView = (LyricView)cellLayout.findViewById(R.id.playing_music_lyric);
        mLyricEmptyView = (RelativeLayout)cellLayout.findViewById(R.id.empty_lyric_layout);
        mViewLyricTitle = cellLayout.findViewById(R.id.layout_lyric_titile);
        mSearchLyric = (ImageView)cellLayout.findViewById(R.id.search_button);
        initFullLyricViews();
        addView(cellLayout);
    }

    /**
     * The same LyricDecodingInfo instance is shared with the LyricView, so setDecInfo and
     * resetDecInfo change what the LyricView draws without rebinding it.
     */
    private void initFullLyricViews() {
        mDecInfo = new LyricDecodingInfo();
        mLyricView.setLyricDecoder(mDecInfo);
        mLyricView.setClickable(true);
    }


    /**
     * Goes straight to the LyricView and is dropped if the view is not yet created;
     * setLyricListener only stores its listener in this class.
     */
    public void setOnMoveListener(LyricView.OnMoveListener onMoveListener) {
        if (mLyricView != null) {
            mLyricView.setOnMoveListener(onMoveListener);
        }
    }
    
    public void setLyricListener(LyricView.OnMoveListener listener){
        mLyricListener = listener;
    }

    public void setParentFocus(int currentPage) {
        if (mLyricView != null) {
            mLyricView.setParentFocus(currentPage);
        }
    }



    @Override
    protected void onRelease() {
    }

    /**
     * Returns the decoder's own result; the three arrays are handed to LyricDecodingInfo as given.
     */
    public boolean setDecInfo(String[] lines, long[] times, long[] toTimes) {

        return mDecInfo.setInfo(lines, times, toTimes);
    }

    public void resetDecInfo() {
        if (mDecInfo != null) {
            mDecInfo.reset();
        }
    }

    /**
     * Also true before onCreateView has run, when mDecInfo is still null.
     */
    public boolean isDecInfoEmpty() {
        return mDecInfo == null || mDecInfo.getLines() == 0;
    }

    public void setIsLoadingLyric(boolean isLoadingLyric) {
        mLyricView.setIsLoadingLyric(isLoadingLyric);
    }

    public void showEmptyView() {
        if (mLyricView != null) {
            mLyricView.setVisibility(View.GONE);
            mLyricEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public void showLyricView(int level) {
        if (mLyricView != null) {
            mLyricView.setVisibility(View.VISIBLE);
            mLyricEmptyView.setVisibility(View.GONE);
            mLyricView.updateLyric(level);
        }
    }

    public void updateLyric(int level) {
        mLyricView.updateLyric(level);
    }

    /**
     * The literal "<unknown>" artist is replaced by the localized unknown-artist string.
     */
    public void updateMusicLyricView(String mArtistName, String mSongName) {

        if ("<unknown>".equals(mArtistName)) {
            mLyricArtistView.setText(R.string.unknown_artist_name);
        } else {
            mLyricArtistView.setText(mArtistName);
        }
        mLyricTitleView.setText(mSongName);
    }

    /**
     * seekTime maps the position to a line index; a negative result leaves mCurrentLine and the
     * LyricView unchanged.
     */
    public void updateLyricIndexInternal(boolean force, long pos, long duration)
            throws RemoteException {
        int line = mDecInfo.seekTime(pos);
        if (line >= 0) {
            mCurrentLine = line;
            mLyricView.updateLyricIndex(force, mCurrentLine, pos, duration);
        }

    }

    public void setSearchLyricClickListener(View.OnClickListener searchLyricClickListener) {
        mSearchLyricClickListener = searchLyricClickListener;
        mLyricEmptyView.setOnClickListener(mSearchLyricClickListener);
    }

    public void setOptionLayoutListener(View.OnClickListener optionLayoutListener) {
        mOptionLayoutClickListener = optionLayoutListener;
        mLyricView.setOnClickListener(mOptionLayoutClickListener);
    }

    /**
     * Tests a zero-size rectangle at the touch point against the LyricView's hit rect in its
     * parent's coordinates; with a zero-size rectangle the point must lie strictly inside, so
     * touches on the edge return false.
     */
    public boolean intersectLyricView(MotionEvent ev) {
        if (mLyricView == null) {
            return false;
        }
        Rect LyricRect = new Rect();
        mLyricView.getHitRect(LyricRect);
        Rect mTouchRect = new Rect();
        mTouchRect.left = mTouchRect.right = (int) ev.getX();
        mTouchRect.bottom = mTouchRect.top = (int) ev.getY();
        return LyricRect.intersects(mTouchRect.left, mTouchRect.top, mTouchRect.right,
                mTouchRect.bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays true for releases that moved less than 2 dp but lasted over 200 ms, so such
        // touches count as handled without reaching super.
        boolean result = true;
        int actionPerformed = event.getAction();
        float currentX = event.getX();
        float currentY = event.getY();

        float dx = Math.abs(currentX - mLastX);
        float dy = Math.abs(currentY - mLastY);
        
        switch (actionPerformed) {
        case MotionEvent.ACTION_DOWN:
            mDowntime = System.currentTimeMillis();
            mLastX = currentX;
            mLastY = currentY;
            result = super.onTouchEvent(event);
            break;
        case MotionEvent.ACTION_MOVE:
            result = super.onTouchEvent(event);
            break;
        default:
            // a moved touch is dropped, a short tap-like touch goes to the parent
            if (dx > density * 2 || dy > density * 2) {
                result = false;
            } else if (System.currentTimeMillis() - mDowntime <= 200) {
                result = super.onTouchEvent(event);
            }
            break;
        }
        return result;
    }

    public void setIsPlaying(boolean isPlaying) {
        mLyricView.setIsPlaying(isPlaying);
    }
}
