/*
 * Finds a lyric file for a song and artist in local storage. It returns an empty string when
 * storage is not mounted or either name is empty.
 */
package com.baidu.music.logic.loader.lyric;

import android.os.Environment;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.local.LocalController;

public class LyricLocalController {
	public static String getLyricFromFile(String song, String artist) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return "";
		}
		String lyricPath = "";
		if (!StringUtils.isEmpty(song) && !StringUtils.isEmpty(artist)) {
			String findLyric = LocalController.buildLyricName(song, artist);
			lyricPath = LocalController.getLyricPath(findLyric);
		}
		return lyricPath;
	}

}
