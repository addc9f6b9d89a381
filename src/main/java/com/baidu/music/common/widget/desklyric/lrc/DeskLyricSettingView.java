/*
 * Provides the size and colour panel for the desk lyric. Each colour button applies a fixed ARGB
 * colour to the linked DeskLyricView and stores its name in preferences, and the size buttons step
 * the lyric text size by one dip. refresh re-reads the stored colour name and marks the matching
 * button with the selection drawable; it runs after inflation, after each colour pick and on every
 * visibility change. setLyricView must be called before any button is clicked, since onClick uses
 * the lyric view directly.
 */
package com.baidu.music.common.widget.desklyric.lrc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

public class DeskLyricSettingView extends LinearLayout implements View.OnClickListener {

	private ImageButton mSizeAdd, mSizeMinus, mColorPink, mColorOrange, mColorGreen, mColorBlue, mColorPurple;
	private Drawable mColorSelect;
	private DeskLyricView mLyricView;

	public DeskLyricSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mColorSelect = getResources().getDrawable(R.drawable.ic_desktoplyrics_current);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mSizeAdd = (ImageButton) findViewById(R.id.add);
		mSizeMinus = (ImageButton) findViewById(R.id.minus);
		mColorPink = (ImageButton) findViewById(R.id.pink);
		mColorOrange = (ImageButton) findViewById(R.id.orange);
		mColorGreen = (ImageButton) findViewById(R.id.green);
		mColorBlue = (ImageButton) findViewById(R.id.blue);
		mColorPurple = (ImageButton) findViewById(R.id.pruple);

		mSizeAdd.setOnClickListener(this);
		mSizeMinus.setOnClickListener(this);
		mColorPink.setOnClickListener(this);
		mColorOrange.setOnClickListener(this);
		mColorGreen.setOnClickListener(this);
		mColorBlue.setOnClickListener(this);
		mColorPurple.setOnClickListener(this);
		
		refresh();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		refresh();
	}

	public void setLyricView(DeskLyricView lyric) {
		mLyricView = lyric;
	}

	@Override
	public void onClick(View v) {
		int textSize;
		// The stored names must match the strings tested in refresh, including "pruple", or no
		// button gets marked.
		switch (v.getId()) {
		case R.id.pink:
			mLyricView.setColor(0xFFFF00CD);
			PreferencesController.getInstance().setDeskLyricColor("pink");
			refresh();
			break;
		case R.id.orange:
			mLyricView.setColor(0xFFFF6600);
			PreferencesController.getInstance().setDeskLyricColor("orange");
			refresh();
			break;
		case R.id.green:
			mLyricView.setColor(0xFF01CC00);
			PreferencesController.getInstance().setDeskLyricColor("green");
			refresh();
			break;
		case R.id.blue:
			mLyricView.setColor(0xFF0166FF);
			PreferencesController.getInstance().setDeskLyricColor("blue");
			refresh();
			break;
		case R.id.pruple:
			mLyricView.setColor(0xFF6601FF);
			PreferencesController.getInstance().setDeskLyricColor("pruple");
			refresh();
			break;
		case R.id.minus:
			textSize = mLyricView.getCurrentDipTextSize();
			// Size stays within 12 to 20 dip: at 12 minus does nothing, at 19 add gives 20 and
			// saves it, and at 20 add does nothing.
			if (textSize > 12) {
				textSize--;
				mLyricView.setTextSize(textSize);
				PreferencesController.getInstance().setDeskLyricFontSize(textSize);
			}
			break;
		case R.id.add:
			textSize = mLyricView.getCurrentDipTextSize();
			if (textSize < 20) {
				textSize++;
				mLyricView.setTextSize(textSize);
				PreferencesController.getInstance().setDeskLyricFontSize(textSize);
			}
			break;
		}
	}

	public void refresh() {
		try {
			// All markers are cleared first so at most one button shows the selection drawable; an
			// unrecognised stored name leaves none marked.
			mColorPink.setImageDrawable(null);
			mColorOrange.setImageDrawable(null);
			mColorGreen.setImageDrawable(null);
			mColorBlue.setImageDrawable(null);
			mColorPurple.setImageDrawable(null);
			String color = PreferencesController.getInstance().getDeskLyricColor();
			if (color.equals("pink")) {
				mColorPink.setImageDrawable(mColorSelect);
			} else if (color.equals("orange")) {
				mColorOrange.setImageDrawable(mColorSelect);
			} else if (color.equals("green")) {
				mColorGreen.setImageDrawable(mColorSelect);
			} else if (color.equals("blue")) {
				mColorBlue.setImageDrawable(mColorSelect);
			} else if (color.equals("pruple")) {
				mColorPurple.setImageDrawable(mColorSelect);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
