/*
 * Hosts the play-queue page: it inflates playlist_cell, attaches a PlaylistAdapter that is also
 * the list's item-click listener, and forwards refresh, highlight, image-loading and
 * scroll-to-current requests to that adapter. isListAtTop and intersectListView let a parent
 * decide whether a touch or drag belongs to the list.
 */
package com.baidu.music.ui.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.CellLayout;
import com.baidu.music.ui.home.BaseHomeView;
import com.ixderex.mp3.oemc.android.R;

public class PlayListView extends BaseHomeView {
    
    private static final String TAG = "PlayListView";

    LayoutInflater mInflater;
    
    private PlaylistAdapter mAdapter;

    private ListView mListView;
    
    public PlayListView(Context context) {
        super(context);
    }

    @Override
    protected void onCreateView(Context context, AttributeSet attrs) {
        mInflater = LayoutInflater.from(context);
        CellLayout cellLayout = (CellLayout)mInflater.inflate(R.layout.playlist_cell, null);
        mListView = (ListView)cellLayout.findViewById(R.id.list_playlist);
        mAdapter = new PlaylistAdapter(context, mListView);
        mListView.setAdapter(mAdapter);
        // The adapter handles item clicks itself, so tapping a row reaches the same object that
        // holds the data.
        mListView.setOnItemClickListener(mAdapter);
        // Scrolls to the adapter's chosen position as soon as the list is built.
        mAdapter.locate();
        addView(cellLayout);
    }

    @Override
    protected void onRelease() {
    }
    
    /**
     * True when the list has no children yet, or when the first item is showing with its top edge
     * at the list's top, i.e. no scroll offset.
     */
    public boolean isListAtTop() {
        int index = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        return (v == null) || (index == 0 && v.getTop() == 0);
    }

    public void refreshHighlightPosition() {
        mAdapter.refreshHighlightPosition();
    }

    public void onImageLoad() {
        LogUtil.d(TAG, "onImageLoad");
        mAdapter.loadImage();
    }
    public void onPlaylistRefresh(){
        mAdapter.updateData();
    }
    
    public void locate(){
        mAdapter.locate();
    }

    /**
     * Same point-in-rectangle test as the lyric page: a zero-size rectangle at the touch point,
     * strictly inside the ListView's hit rect.
     */
    public boolean intersectListView(MotionEvent ev) {
        if (mListView == null) {
            return false;
        }
        Rect LyricRect = new Rect();
        mListView.getHitRect(LyricRect);
        Rect mTouchRect = new Rect();
        mTouchRect.left = mTouchRect.right = (int) ev.getX();
        mTouchRect.bottom = mTouchRect.top = (int) ev.getY();
        return LyricRect.intersects(mTouchRect.left, mTouchRect.top, mTouchRect.right, mTouchRect.bottom);
    }

    public void updateSongInfo(Song s) {
        mAdapter.updateSongInfo(s);
    }
}
