/*
 * Alert dialog with a custom layout that shows the value from the preferences' getTraficRemind in
 * MB, with one button that cancels it.
 */
package com.baidu.music.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

public class TrafficOutOfLimitTips extends AlertDialog {
	
	private PreferencesController mSp;
	public TrafficOutOfLimitTips(Context context) {
		super(context);

		mSp =PreferencesController.getPreferences(context);
	}

	private TextView mTitle;
	private TextView mText;
	private TextView mText1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.traffic_tips_dialog);

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText("流量提醒");
		mText1 = (TextView) findViewById(R.id.text1);

		mText1.setText("本月您在声海已使用了" + mSp.getTraficRemind() + "MB流量");
		mText = (TextView) findViewById(R.id.text2);
		mText.setText("您可在设置项中更改此设置");
		
		// mText is reused here for the dismiss button, so after onCreate it no longer refers to
		// text2.
		mText = (TextView) findViewById(R.id.know);
		mText.setText("知道了");
		buttonClick();
	}
	
	/**
	 * Does nothing until onCreate has run, because mText1 is null before then.
	 */
	public void refreshTips() {
		if(null != mText1 && null != mSp) {
			mText1.setText("本月您在声海已使用了" + mSp.getTraficRemind() + "MB流量");
		}
	}
	
	private void buttonClick() {
		TextView tvKnow = (TextView) this.findViewById(R.id.know);
		tvKnow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrafficOutOfLimitTips.this.cancel();
			}
		});
	}
	
}
