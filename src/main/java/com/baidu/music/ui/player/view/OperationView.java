/*
 * Builds the player's operation panel: a row of action buttons for album, artist, lyric search and
 * add-to-list above a volume seek bar. The constructor builds the views and ties the seek bar to
 * the system stream volume through VolumeUtil. refreshOperation pulls the current volume back into
 * the bar, and the getters hand the buttons to the caller for click handling. onLayout stacks the
 * row, seek bar, shadow and divider by fixed heights.
 */
package com.baidu.music.ui.player.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.music.common.utils.VolumeUtil;
import com.ixderex.mp3.oemc.android.R;

public class OperationView extends BaseFrameLayout {

    /**
     * Height of the button row, in units multiplied by the inherited density.
     */
    static final int BUTTON_HEIGHT = 80;
 
    /**
     * Background panel. This initializer runs after the super constructor, so getContext() is
     * already set.
     */
    View mPan = new View(getContext());

    View mShadow;

    View mLine;

    View mOperationLayout;
    View mGotoAlbum;
    View mGotoArtist;
    View mSearchLyric;
    View mAddTo;

    View mSeekBarLayout;
    SeekBar mSeekBar;

    /**
     * Last stream volume read back from VolumeUtil.
     */
    private int mCurrentVolume;

    public OperationView(Context context) {
        super(context);
        mPan.setBackgroundColor(0xff31393d);
        mShadow = new View(getContext());
        mShadow.setBackgroundResource(R.drawable.player_operation_shadow);
        mLine = new View(getContext());
        mLine.setBackgroundColor(0xff282f32);

        mOperationLayout = LayoutInflater.from(getContext()).inflate(R.layout.player_operation, null);
        mGotoAlbum = mOperationLayout.findViewById(R.id.option_album);
        mGotoArtist = mOperationLayout.findViewById(R.id.option_artist);
        mSearchLyric = mOperationLayout.findViewById(R.id.search_lyric);
        mAddTo = mOperationLayout.findViewById(R.id.add_to_list);

        mSeekBarLayout = LayoutInflater.from(getContext()).inflate(R.layout.player_volume_seekbar, null);
        mSeekBar = (SeekBar) mSeekBarLayout.findViewById(R.id.seek_bar_progress);
        // Add order is draw order: the panel is at the bottom, and the shadow and divider line are
        // drawn over the button row and the seek bar.
        addView(mPan);
        addView(mOperationLayout);
        addView(mSeekBarLayout);
        addView(mShadow);
        addView(mLine);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the system volume, so setProgress calls from
                // refreshOperation are not written back. The volume is read again after setting,
                // so mCurrentVolume holds what VolumeUtil reports.
                if (fromUser) {
                    VolumeUtil.setStreamVolume(getContext(), progress);
                    mCurrentVolume = VolumeUtil.getStreamVolume(getContext());
                }
            }
        });

        mCurrentVolume = VolumeUtil.getStreamVolume(getContext());
        refreshOperation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int w = this.getWidth();
        final int h = this.getHeight();
        // At density 2 the row is 160 px tall, the seek bar area runs from 160 px down to 32 px
        // above the bottom, and the divider covers 160 to 161.
        final int topHeight = (int) (BUTTON_HEIGHT * density);
        final int topBtnHeight = topHeight;

        mPan.layout(0, 0, w, h);
        Log.d("desk", "OperationBar --- > " + w);
        mOperationLayout.layout(0, 0, w, topBtnHeight);
        mOperationLayout.forceLayout();
        mSeekBarLayout.layout(0, topHeight, w, h - (int) (16 * density));

        // The shadow is a fixed 10 px strip along the top edge and is not scaled by density.
        mShadow.layout(0, 0, w, 10);
        mLine.layout(0, topHeight, w, topHeight + 1);
    }

    public void refreshOperation() {
        // Resets the bar's range and position from the system volume; call it when the volume may
        // have changed outside this view.
        mSeekBar.setMax(VolumeUtil.getMaxVolume(getContext()));
        mCurrentVolume = VolumeUtil.getStreamVolume(getContext());
        mSeekBar.setProgress(mCurrentVolume);
    }

    public View getGotoAlbum() {
        return mGotoAlbum;
    }

    public View getGotoArtist() {
        return mGotoArtist;
    }

    public View getSearchLyric() {
        return mSearchLyric;
    }

    public View getAddTo() {
        return mAddTo;
    }

    public void setUrl(String url) {
        // The text view is looked up inside the seek bar layout on every call.
        TextView showUrl = (TextView) mSeekBarLayout.findViewById(R.id.showUrl);
        showUrl.setText(url);
    }
}
