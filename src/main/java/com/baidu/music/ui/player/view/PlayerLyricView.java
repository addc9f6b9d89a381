/*
 * Stacks a LyricView that fills the whole frame with a small inflated search button centred over
 * it, and upDateLyricState switches which of the two is visible. Lyric text, times and offsets go
 * into one LyricDecodingInfo, which init creates and hands to the LyricView as its decoder.
 * Playback position is turned into a line index through that decoder before the view is told to
 * move. Most other public methods pass straight through to the LyricView.
 */
package com.baidu.music.ui.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.widget.LyricView;
import com.baidu.music.logic.model.LyricDecodingInfo;
import com.ixderex.mp3.oemc.android.R;

public class PlayerLyricView extends BaseFrameLayout {

	public LyricView mLyricView;
	private int mCurrentLine2 = -1;

	LyricDecodingInfo mDecInfo;

	public PlayerLyricView(Context context) {
		super(context);
		mLyricView = new LyricView(getContext());
		mLyricView.setFontNormal(true);
		// Both lyric font sizes are 16 scaled by density; only the colours differ (white versus
		// 0xFF667780).
		mLyricView.setLyricFont((int) (16 * density), Color.WHITE,
				(int) (16 * density), 0xFF667780);
		mLyricView.setContentDescription("lyricView");
		this.addView(mLyricView);

		mSearch = LayoutInflater.from(getContext()).inflate(
				R.layout.player_searchlyric_btn, null);
		mSearch.setClickable(true);
		mImage = (ImageView) mSearch.findViewById(R.id.image);
		mText = (TextView) mSearch.findViewById(R.id.title);
		mText.setTextColor(0xFF808282);
		mImage.setBackgroundColor(0x00000000);
		mImage.setImageDrawable(getResources()
				.getDrawable(R.drawable.bt_playing_search_black));
		this.addView(mSearch);
		// init must run after mLyricView exists, since it hands the new decoder to it.
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int height = getHeight();

		// The lyric view always gets the full bounds, whatever was measured.
		mLyricView.layout(0, 0, width, height);

		// The search button box is 48 by 60 density-scaled units, centred: with width 1080 and
		// density 3, gap is 144 and the button spans x 468 to 612.
		int gap = (int) (48 * density);
		int gap2 = (int) (60 * density);

		int swidth = (width - gap) / 2;
		int sheight = (height - gap2) / 2;
		mSearch.layout(swidth, sheight, swidth + gap, sheight + gap2);
	}

	public void setOnMoveListener(LyricView.OnMoveListener onMoveListener) {
		if (mLyricView != null) {
			mLyricView.setOnMoveListener(onMoveListener);
		}
	}

	/**
	 * 初始化
	 */
	public void init() {
		mDecInfo = new LyricDecodingInfo();
		mLyricView.setLyricDecoder(mDecInfo);
		mLyricView.setClickable(true);
	}

	/**
	 * 显示歌词view
	 */
	public void showLyricView(int from) {
		mLyricView.setVisibility(View.VISIBLE);
		mLyricView.updateLyric(from);
	}

	public void setIsPlaying(boolean isPlaying) {
		mLyricView.setIsPlaying(isPlaying);
	}

	public void setParentFocus(int focus) {
		mLyricView.setParentFocus(focus);
	}

	public void updateLyric(int line) {
		mLyricView.updateLyric(line);
	}

	public void setIsLoadingLyric(boolean isLoadingLyric) {
		mLyricView.setIsLoadingLyric(isLoadingLyric);
	}
	
	/**
	 * 更新歌词信息
	 */
	public boolean setDecInfo(String[] strLyric, long[] strLyricTime, long[] strLyricOffset) {
		// Returns whatever the decoder reports for the new lyric arrays; the view itself is not
		// redrawn here.
		return mDecInfo.setInfo(strLyric, strLyricTime, strLyricOffset);
	}
	
	public void resetDecInfo() {
		mDecInfo.reset();
	}
	
	public boolean isDecInfoEmpty() {
		// Also counts as empty when no decoder is set, not only when it holds zero lines.
		return mDecInfo == null || mDecInfo.getLines() == 0;
	}
	
	public void updateLyricIndexInternal(boolean isPlay, long position, long duration) {
		// Maps the position to a line through the decoder; a negative index means no line matched,
		// so the view is left untouched.
		int index = mDecInfo.seekTime(position);
		if (index >= 0) {
			mLyricView.updateLyricIndex(isPlay, index, position, duration);
		}
	}

	/**
	 * 没有歌词的界面
	 */
	View mSearch;
	ImageView mImage;
	TextView mText;

	/**
	 * Does the same as resetDecInfo.
	 */
	public void clear() {
		mDecInfo.reset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public View getLyricSearch() {
		return mSearch;
	}

	public void upDateLyricState(int state) {
		// States 1 and 2 show the search button and hide the lyrics; any other value does the
		// reverse.
		switch (state) {
		case 1:
		case 2:
			mSearch.setVisibility(View.VISIBLE);
			mLyricView.setVisibility(View.GONE);
			break;
		default:
			mSearch.setVisibility(View.GONE);
			mLyricView.setVisibility(View.VISIBLE);
			break;
		}
	}
}
