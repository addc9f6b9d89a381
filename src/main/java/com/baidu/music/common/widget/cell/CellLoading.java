/*
 * Placeholder cell that shows a spinner with a loading message, or hides the spinner for the empty
 * and offline messages. It also remembers which of the three it showed last.
 */
package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

public class CellLoading extends RelativeLayout {

	public static final int LOADING = 0;
	public static final int NOTHING = 1;
	public static final int NONE_NETWORK = 2;

	ProgressBar progress;
	TextView text;

	/**
	 * Starts at 0, which equals LOADING, so getCurrentState reports LOADING before any show method
	 * runs.
	 */
	int state;

	public CellLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		progress = (ProgressBar) findViewById(R.id.progress);
		// The show methods use these views, so they must be called only after inflation finishes.
		text = (TextView) findViewById(R.id.text);
	}

	public void showLoading() {
		progress.setVisibility(View.VISIBLE);
		text.setText("正在载入，请稍候....");
		state = LOADING;
	}

	public void showNothing() {
		progress.setVisibility(View.GONE);
		text.setText("没有内容");
		state = NOTHING;
	}

	public void showNoNetwork() {
		progress.setVisibility(View.GONE);
		text.setText("没有网络");
		state = NONE_NETWORK;
	}

	public int getCurrentState() {
		return state;
	}
}
