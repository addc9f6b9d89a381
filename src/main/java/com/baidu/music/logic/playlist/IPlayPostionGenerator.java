package com.baidu.music.logic.playlist;

public interface IPlayPostionGenerator {
	/**
	 * All three codes are negative, so callers can tell them apart from any real index, which is 0
	 * or more.
	 */
	static final int ERROR_ILLEGAL_POSITION = -1;//非法的当前歌曲位置，返回当前播放
	static final int ERROR_REACH_END = -2;//抵达列表尾部，停止播放
	static final int ERROR_START_POSITION = -3;//开始位置，不存在上一首
	/**
	 * 得到当前列表中下一首歌曲的位置
	 * @param listSize 当前播放列表的歌曲数
	 * @param currentPos 当前播放歌曲的位置
	 * @param isforce 是否强制将当前歌曲再次选出
	 * @return 当前播放列表中下一首歌曲的位置
	 */
	int getNextSongPosition(int listSize, int currentPos, boolean isforce);
	/**
	 * 得到当前列表中上一首歌曲的位置
	 * @param listSize
	 * @param currentPos
	 * @return
	 */
	int getPreSongPosition(int listSize, int currentPos);
	
	/**
	 * 检查是否需要记录列表位置
	 * @param listSize
	 * @param currentPos
	 * @return
	 */
	 int recordListPosition(int listSize, int currentPos);
}
