/*
 * Shows one row of the play queue: an ordinary sub-layout and a now-playing sub-layout, plus a
 * cover image. onFinishInflate binds the child views, so the row must come from a layout that
 * declares this class. setData picks which sub-layout shows, and setImage or setImageBitmap fill
 * the cover through the shared ImageFetcher.
 */
package com.baidu.music.ui.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.ixderex.mp3.oemc.android.R;

public class CellPlayQueue extends LinearLayout {

    View normal;

    View playing;

    TextView ntitle;

    TextView nsubtitle;

    TextView ptitle;

    TextView psubtitle;

    ImageView image;

    public CellPlayQueue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Returns null until onFinishInflate has run.
     */
    public ImageView getImageView() {
    	return image;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normal = findViewById(R.id.normal);
        playing = findViewById(R.id.playing);
        ntitle = (TextView) findViewById(R.id.ntitle);
        nsubtitle = (TextView) findViewById(R.id.nsubtitle);
        ptitle = (TextView) findViewById(R.id.ptitle);
        psubtitle = (TextView) findViewById(R.id.psubtitle);
        image = (ImageView) findViewById(R.id.image);
    }

    public void setImage(String artist, String album, String songName) {


		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		FragmentActivity activity = (FragmentActivity) getContext();
		ImageFetcher imageFetcher = ImageFetcher.getInstance(activity);

		

		// The time-based tag gives each request its own key. Fading is turned off, and the default
		// album drawable is shown when nothing is loaded.
		ImageParam param = new ImageParam("","queue_"+System.currentTimeMillis(),0);
		param.isFading = false;
		param.setDefaultResDrawableId(R.drawable.default_album_list);

		// Tries the album's large image first and falls back to the artist's large image when the
		// album path is empty.
		String path = MusicImageHelper.getAlbumLargeImagePath(artist, album);
		
		if (StringUtils.isEmpty(path)) {
			path = MusicImageHelper.getArtistLargeImagePath(artist);
		}
		
		param.setLocalPath(path);

		imageFetcher.loadImage(param, image);
		
    }

    public void setData(String title, String subtitle, boolean isPlaying,
            Bitmap bitmap) {
        // Exactly one sub-layout is visible at a time. Both get the same title and subtitle, so
        // switching state needs no further text update.
        if (isPlaying) {
            playing.setVisibility(View.VISIBLE);
            normal.setVisibility(View.GONE);

        } else {
            playing.setVisibility(View.GONE);
            normal.setVisibility(View.VISIBLE);
        }

        ntitle.setText(title);
        nsubtitle.setText(subtitle);
        ptitle.setText(title);
        psubtitle.setText(subtitle);
    }

	public void setImageBitmap(Bitmap bitmap) {
		Log.e("cpq","setImageBitmap\t>>>  "+bitmap);
		// A null bitmap loads the default album drawable through the fetcher instead of leaving
		// the old image.
		if (bitmap == null) {
			FragmentActivity activity = (FragmentActivity) getContext();
			ImageFetcher imageFetcher = ImageFetcher.getInstance(activity);
			ImageParam param = new ImageParam(R.drawable.default_album_list);
			imageFetcher.loadImage(param, image);
		} else {
			image.setImageBitmap(bitmap);
		}
	}
}
