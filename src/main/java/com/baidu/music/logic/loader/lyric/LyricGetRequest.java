/*
 * Carries one lyric lookup between callers and LyricController. createLyricGetRequest copies the
 * matching fields from a Song and leaves requestId at zero. An empty lyricLink makes the network
 * path look up the link by songId, then by name.
 */
package com.baidu.music.logic.loader.lyric;

import com.baidu.music.common.player.Song;

/**
 * 歌词请求对象，用来封装歌词请求的原始数据，并通过对象传递，提高代码可读性和接口稳定性
 *
 */
public class LyricGetRequest {
	// 请求的ID，标记该请求的序号，用来区分不同的异步请求，防止因上一首歌曲的请求回来而导致
	// 当前歌曲歌词不能显示的问题
	public long requestId;
	public long songId;
	public String songName;
	public String artistName;
	public String songPath;
	public String lyricLink;
	public String lyricPath;
	public String from;
	public String albumName;

	/**
	 * 根据一首歌曲创建歌词请求
	 *
	 * @param song
	 * @return
	 */
	public static LyricGetRequest createLyricGetRequest(Song song) {
		LyricGetRequest r = new LyricGetRequest();
		r.songId = song.songId;
		r.songName = song.songName;
		r.artistName = song.artistName;
		r.songPath = song.path;
		r.lyricLink = song.lyricLink;
		r.lyricPath = song.lyricPath;
		r.from = song.from;
		r.albumName = song.albumName;
		return r;
	}
}
