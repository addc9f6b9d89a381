/*
 * Pairs one lyric line's text with its time, both initially empty.
 */
package com.baidu.music.common.widget.desklyric.lrc;

/**
 * 歌词文件的单行事件对象
 */
class LRCline {

	public long time = 0;
	public String words = "";

	public LRCline() {
	}
}
