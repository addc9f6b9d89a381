/*
 * Returns a lyric file path for a song. It reuses a local file found by song and artist name,
 * otherwise it asks the online controller with the given link.
 */
package com.baidu.music.logic.loader.lyric;

import com.baidu.music.common.utils.StringUtils;

public class LyricDownloadController {

    public static String fetchLyric(String songName, String artistName, String lyricLink)
    {
    	 String lyricFilePath = LyricLocalController.getLyricFromFile(songName, artistName);
        if (StringUtils.isEmpty(lyricFilePath))
        {
            lyricFilePath = LyricOnlineController.getLyric(songName, artistName, lyricLink);
        }
        return lyricFilePath;
    }
}
