/*
 * Singleton that works out which lyric lines to show for a playback position. It decodes the
 * Lyric, finds the line playing at seekPos, and takes a window of LINE_LYRIC_SHOW lines around it,
 * clamped to the lyric's bounds. The window is joined with newlines into lyricToShow, and
 * highlightStart and highlightEnd give the current line's character range within that text. Every
 * call overwrites these public fields and isSongEnd, so readers must use them before the next
 * call.
 */
package com.baidu.music.ui.songRecognition.service;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.Lyric;
import com.baidu.music.logic.model.LyricDecodingInfo;

/**
 * 歌词到时间同步显示
 */
public class SongRecognitionLyricLoader {
	public static final String TAG = SongRecognitionLyricLoader.class.getSimpleName();
	
	// single
	private static volatile SongRecognitionLyricLoader sInstance = null;
	
	/**
	 * Odd, so the current line sits in the middle: with 5, two lines show above it and two below.
	 */
	public static int LINE_LYRIC_SHOW = 5;// 须为奇数
	
	public String lyricToShow = "";
	public int highlightStart = 0;
	public int highlightEnd = 0;

	public boolean isSongEnd = false;

	public static SongRecognitionLyricLoader getInstance() {
		if (sInstance == null) {
			synchronized (SongRecognitionLyricLoader.class) {
				if (sInstance == null) {
					sInstance = new SongRecognitionLyricLoader();
				}
			}
		}
		return sInstance;
	}
	
	public void getShowLyric(Lyric lyric, long seekPos) {
		LogUtil.d(TAG, "getShowLyric, seekPos=" + seekPos + ", lyric=" + lyric);
		// Clearing first means a null lyric leaves empty text, zero offsets and isSongEnd false.
		reset();
		
		if (lyric == null) {
			return;
		}
		
		LyricDecodingInfo mDecInfo = new LyricDecodingInfo();
		mDecInfo.reset();
		// 解歌词
		mDecInfo.setInfo(lyric);
		int mCurrentLine = 0;
		int line = 0;
		mCurrentLine = mDecInfo.seekTime(seekPos);
		// Example: the current line is 1 and LINE_LYRIC_SHOW is 5, so line is -1 and is clamped to
		// 0; endLine is 3.
		line = mCurrentLine - (LINE_LYRIC_SHOW - 1) / 2;

		int startLine = line;
		int endLine = mCurrentLine + LINE_LYRIC_SHOW / 2;
		LogUtil.d(TAG, "getShowLyric, mCurrentLine=" + mCurrentLine + ", line=" + startLine + "-" + endLine);
		
		if (line < 0) {
			startLine = 0;
		}

		// Example: with 10 lines and the current line at 8, the window end of 10 is clamped to 9.
		if (mCurrentLine + LINE_LYRIC_SHOW / 2 > mDecInfo.getLines() - 1) {
			endLine = mDecInfo.getLines() - 1;
		}

		LogUtil.d(TAG, "getShowLyric, after, mCurrentLine=" + mCurrentLine + ", line=" + startLine + "-" + endLine);

		StringBuffer buf = new StringBuffer();
		for (int i = startLine; i <= endLine; i++) {
			String currLyric = mDecInfo.getSentence(i);
			buf.append(currLyric);
			buf.append("\n");
			// Each line before the current one adds its length plus one for its newline. Example:
			// "ab" and "cde" give highlightStart 3 + 4 = 7, where the current line begins.
			if (i < mCurrentLine) {
				highlightStart += currLyric.length();
				highlightStart++;
			}
		}
		highlightEnd = highlightStart + mDecInfo.getSentence(mCurrentLine).length();
		lyricToShow = buf.toString();
		
		// The current line being the last one, or past it, marks the end of the song.
		if (mCurrentLine >= mDecInfo.getLines() - 1) {
			LogUtil.d(TAG, "getShowLyric, song end");
			isSongEnd = true;
		}
	}
	
	private void reset() {
		lyricToShow = "";
		highlightStart = 0;
		highlightEnd = 0;
		isSongEnd = false;
	}
}
