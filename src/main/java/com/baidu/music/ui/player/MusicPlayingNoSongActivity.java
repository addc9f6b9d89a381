/*
 * Shows a full-screen "nothing playing" page with an empty-state image and a back button that
 * finishes the activity.
 */
package com.baidu.music.ui.player;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

public class MusicPlayingNoSongActivity extends BaseMusicActicity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which initNoSongLayout calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initNoSongLayout();
	}

	private void initNoSongLayout() {
		setContentView(R.layout.music_playing_layout_no_song);
		ImageView nosong = (ImageView) findViewById(R.id.no_song_playing);
		ImageView back = (ImageView) findViewById(R.id.back);
		setImageSrc(nosong, R.drawable.ic_blank_empty);
		setImageSrc(back, R.drawable.bt_playing_retrun_white);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Any Throwable from loading the image is swallowed, so a failed load leaves the view blank
	 * instead of ending the activity.
	 */
	private void setImageSrc(ImageView imageView,int resid){
		try{
			imageView.setImageResource(resid);
		}catch(Throwable e){
		}
	}

}
