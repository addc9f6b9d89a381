/*
 * Maps one song recognition record to and from JSON using the SerializedName keys, for example
 * musicID to songId. songId is a boxed Long, so it stays null when musicID is absent.
 */
package com.baidu.music.ui.songRecognition.vo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SongRecognitionResult implements Serializable{
	private static final long serialVersionUID = 6109753139280065792L;
	// 音乐ID
	@SerializedName("musicID")
	public Long songId;
	// 音乐名称
	@SerializedName("title")
	public String title;
	// 艺人
	@SerializedName("artist")
	public String artist;
	// 专辑
	@SerializedName("album")
	public String album;
	// 识别歌曲需要的时间
	@SerializedName("cost_time")
	public String costTime;
	// 用于识别记录的时间
	@SerializedName("cur_time")
	public String currTime;
	
	@Override
	public String toString() {
		Gson gson =new Gson();
		return gson.toJson(this);
	}
}
