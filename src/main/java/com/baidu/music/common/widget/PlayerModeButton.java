/*
 * An image button that shows one of four play-mode icons for mode codes 1 to 4; it starts in mode
 * 1.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.ixderex.mp3.oemc.android.R;

public class PlayerModeButton extends ImageButton {

	Drawable mAll;
	Drawable mSingle;
	Drawable mRepeat;
	Drawable mRandom;

	public PlayerModeButton(Context context) {
		super(context);
		mAll = getResources().getDrawable(R.drawable.bt_playing_mode_order);
		mSingle = getResources().getDrawable(R.drawable.bt_playing_mode_singlecycle);
		mRepeat = getResources().getDrawable(R.drawable.bt_playing_mode_cycle);
		mRandom = getResources().getDrawable(R.drawable.bt_playing_mode_shuffle);
		setCurrentMode(1);
	}

	public void setCurrentMode(int mode) {
		// A negative mode disables the button and leaves the icon unchanged; 0 and values above 4
		// are shown as mode 1.
		if (mode < 0) {
			setEnabled(false);
			return;
		}

		if (mode < 1 || mode > 4)
			mode = 1;
		if (mode == 1)
			setImageDrawable(mAll);
		else if (mode == 3)
			setImageDrawable(mSingle);
		else if (mode == 2)
			setImageDrawable(mRepeat);
		else if (mode == 4)
			setImageDrawable(mRandom);
	}
}
