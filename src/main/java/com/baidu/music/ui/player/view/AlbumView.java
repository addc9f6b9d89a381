/*
 * Overlays the album area of the player with a centered lyric-search button and a guide banner
 * that is shown only until the user has seen it. The constructor inflates both views and adds
 * them, and onLayout centers them and hides the guide once the preference records it as seen.
 * performClick sets that preference. upDateAlbumImageExist shows the search button only when no
 * album image exists.
 */
package com.baidu.music.ui.player.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

public class AlbumView extends BaseFrameLayout {

    /**
     * Inflated search button, handed out through getLyricSearch so the caller can attach a click
     * handler.
     */
    View mSearch;

    ImageView mImage;

    TextView mText;

    View mGuide;

    public AlbumView(Context context) {
        super(context);

        mSearch = LayoutInflater.from(getContext()).inflate(R.layout.player_searchlyric_btn, null);
        mSearch.setClickable(true);
        mImage = (ImageView) mSearch.findViewById(R.id.image);
        mText = (TextView) mSearch.findViewById(R.id.title);
        mText.setTextColor(0xffffffff);
        mImage.setBackgroundColor(0x00000000);
        mImage.setImageDrawable(getResources().getDrawable(R.drawable.bt_playing_search_white));
        mGuide = LayoutInflater.from(getContext()).inflate(R.layout.player_album_guide, null);
        addView(mSearch);
        addView(mGuide);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int w = this.getWidth();
        final int h = this.getHeight();

        // The button is 48 by 60 units times the inherited density. At density 2 that is 96 by 120
        // px, and on a 720 by 1000 view it sits at left 312, top 440.
        final int btnWidth = (int) (48 * density);
        final int btnHeight = (int) (60 * density);

        final int guideHeight = (int) (100 * density);
        
        int sLeft = (w - btnWidth) / 2;
        int sTop = (h - btnHeight) / 2;

        // This is checked on each layout pass, so once the preference is set the guide is hidden
        // on the next layout, not only after a click on this view.
        if (PreferencesController.getInstance().isHaveShowOptionGuide()) {
            mGuide.setVisibility(View.GONE);
        }
        
        mSearch.layout(sLeft, sTop, sLeft + btnWidth, sTop + btnHeight);
        // The guide spans the full width and is vertically centered, with a height of 100 times
        // density.
        mGuide.layout(0, (h - guideHeight) / 2, w, (h - guideHeight) / 2 + guideHeight);
    }

    public View getLyricSearch() {
        return mSearch;
    }

    @Override
    public boolean performClick() {
        // A click anywhere on this view marks the guide as seen before the normal click handling
        // runs.
        PreferencesController mPreferenceController = PreferencesController
                .getInstance();
        mPreferenceController.setHaveShowOptionGuide();
        mGuide.setVisibility(View.GONE);
        return super.performClick();
    }
    
    public void upDateAlbumImageExist(final boolean isExist) {
        try {

            if (!isExist) {
                mSearch.setVisibility(View.VISIBLE);
            } else {
                mSearch.setVisibility(View.GONE);
            }
        } catch (Throwable e) {

            // If changing visibility directly throws, the same change is retried through post,
            // which runs it on this view's UI thread.
            post(new Runnable() {

                @Override
                public void run() {
                    if (!isExist) {
                        mSearch.setVisibility(View.VISIBLE);
                    } else {
                        mSearch.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

}
