/*
 * Acts as a pass-through screen for the desktop widget: when started with a launcher_from extra it
 * forwards all of its extras to UIMain. In every case it closes itself inside onCreate without
 * showing anything.
 */
package com.ixderex.mp3.oemc.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.UIMain;

/**
 * 桌面插件进入播放音乐页面的任务
 */
public class MusicPlayingActivity extends BaseMusicActicity {

	public static String ACTION_REQUIRE_BIND = "com.ixderex.action.bind_sina";
	public static final int BIND = 1;
	public static final int SHARE = 2;

	public static final int REQUEST_CODE_BIND = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("launcher_from")) {
			Intent in = new Intent(this, UIMain.class);
			// REORDER_TO_FRONT brings an already running UIMain forward instead of stacking a
			// second copy on top of it.
			in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			in.putExtras(extras);
			startActivity(in);
		}
		LogUtil.v("ceshi alading MUSciPlayingActivity");
		finish();
	}

}
