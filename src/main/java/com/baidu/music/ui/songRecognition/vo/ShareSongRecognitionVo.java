/*
 * Serializable holder for a recognized song's name, artist, id and online/from-list flags plus a
 * share text template. It is filled field by field or through the full constructor, and toString
 * renders every field as JSON through Gson.
 */
package com.baidu.music.ui.songRecognition.vo;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 识歌内容类.
 */
public class ShareSongRecognitionVo implements Serializable{
	
	private static final long serialVersionUID = 2476908318976056315L;
	
	public String shareContentTemplate;

	public ShareSongRecognitionVo() {
	}

	public ShareSongRecognitionVo(String audioName, String artistName,
			boolean isOnLine, boolean isfromList, long audioId,
			String shareContentTemplate) {
		this.audioName = audioName;
		this.artistName = artistName;
		this.isOnLine = isOnLine;
		this.isfromList = isfromList;
		this.audioId = audioId;
		this.shareContentTemplate = shareContentTemplate;
	}

	// 歌曲名称
	public String audioName = "";
	// 艺人名称
	public String artistName = "";
	// 用于判断是否是在线歌曲，1：在线；0：离线
	public boolean isOnLine = false;
	// 用于判断一个歌曲是否来自列表，1:来自列表；0：不是；
	public boolean isfromList = false;
	
	/**
	 * Stays -1 unless the full constructor or a caller sets it.
	 */
	public long audioId = -1;
	
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
