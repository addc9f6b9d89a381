/*
 * Shows a station title, subtitle, elapsed time and cover image, and registers its inflated
 * LyricView with the shared LyricRefreshManager so that manager can drive it. Cover changes fade
 * in from transparent, and elapsed time is formatted as minutes and zero-padded seconds.
 */
package com.baidu.music.ui.radio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageUtils;
import com.baidu.music.common.widget.LyricView;
import com.baidu.music.ui.lyric.LyricRefreshManager;
import com.ixderex.mp3.oemc.android.R;

public class FMAlbumView extends FrameLayout {

	TextView title, subtitle, current;
	ImageView image;
	LyricView mLyricView;
	public FMAlbumView(Context context) {
		super(context, null);
		View view = LayoutInflater.from(context).inflate(R.layout.layout_fm_album,
				this, true);
		title = (TextView)view.findViewById(R.id.title);
		subtitle = (TextView) view.findViewById(R.id.subtitle);
		current = (TextView) view.findViewById(R.id.current);
		image = (ImageView) view.findViewById(R.id.image);
		
		mLyricView = (LyricView)view.findViewById(R.id.lyricalbum);
		// The view is handed to the manager as soon as it is found, before any data is set on this
		// frame.
		LyricRefreshManager.getInstance().addView(mLyricView);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public void refreshInfo(String title, String subtitle) {
		this.title.setText(title);
		this.subtitle.setText(subtitle);
	}
	
	public void refreshPlayTime(long time) {
		current.setText(getTimeString(time));
	}

	public void refreshImage(Bitmap b) {

		if (b != null) {
			// Skips the fade when this bitmap is already displayed, so repeated refreshes with the
			// same cover do not flicker.
			if (!ImageUtils.isTheBitmapInImageView(b, image)) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), b);
				TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{
						new ColorDrawable(Color.TRANSPARENT), bitmapDrawable});
				// Cross-fades from transparent to the cover over 200 ms.
				transitionDrawable.startTransition(200);
				image.setImageDrawable(transitionDrawable);
			}
		} else {
			// A null bitmap clears the image to transparent instead of keeping the old cover.
			ColorDrawable color = new ColorDrawable(Color.TRANSPARENT);
			image.setImageDrawable(color);
		}

	}
	
	private String getTimeString(long time) {
		String time_string;
		// Zero or negative times show 0:00.
		if (time <= 0) {
			time_string = "0:00";
		} else {
			// Adds 500 before the integer division to round to the nearest second: 65,600 ms gives
			// 66 s, shown as 1:06, and 125,499 ms gives 125 s, shown as 2:05. Minutes are never
			// wrapped into hours.
			int second = (int) (time + 500) / 1000;
			int minutes = second / 60;
			second = second % 60;
			if (second < 10) {
				time_string = new StringBuilder().append(minutes).append(":0").append(second).toString();
			} else {
				time_string = new StringBuilder().append(minutes).append(":").append(second).toString();
			}
		}
		return time_string;
	}
	
}
