package com.baidu.music.logic.loader.lyric;

/**
 * 歌词管理
 */
public final class MusicLyricLoader {
}
