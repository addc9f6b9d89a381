/*
 * Shows a station title and subtitle next to a LyricView, which is registered with the shared
 * LyricRefreshManager on construction so the manager can update it; refreshInfo only sets the two
 * texts.
 */
package com.baidu.music.ui.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.music.common.widget.LyricView;
import com.baidu.music.ui.lyric.LyricRefreshManager;
import com.ixderex.mp3.oemc.android.R;

public class FMLyricView extends FrameLayout {

	TextView title, subtitle;
	LyricView mLyricView;
	public FMLyricView(Context context) {
		super(context, null);
		LayoutInflater.from(context).inflate(R.layout.layout_fm_lyric,
				this, true);
		mLyricView = (LyricView)findViewById(R.id.lyric);
		title = (TextView)findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		// Registration comes after inflation because the LyricView is taken from that layout.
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
	
}
