/*
 * A mutable holder for one audio file's tag fields and file attributes, all public, with no
 * validation and no logic beyond toString.
 */
package com.baidu.music.audiotag;

public class MusicFile {
	public String allrates; // 文件支持的码率
	public int bitrate; // 码率
	public int track; // 歌曲在专辑中的排序

	public String title; // 标题
	public String artist; // 表演者
	public String album; // 专辑
	public String imagePath; // 封面图片路径
	public String filename; // 文件名称
	public String path; // 文件路径
	public String directory; // 文件父目录
	public long size; // 文件大小
	public long modifyTime; // 文件的最后修改时间
	public long songid;
	public int equalizerLevel;
	public int dateAdded; // 入库时间
	public double replaygainLevel;
	public int havehigh;
	public boolean isFavDownload = false;
	public String savepath;
	public long mediaStoreId;

	/**
	 * Prints only part of the record (path, title, album, artist, bitrate, imagePath and
	 * filename), so the other fields never show up in logs built from it.
	 */
	@Override
	public String toString() {
		return "MediaFile [path=" + path + ", title=" + title + ", album="
				+ album + ", artist=" + artist + ", bitrate=" + bitrate
				+ ", imagePath=" + imagePath + ", lyricPath="
				+ "]filename:" + filename;
	}
}
