/*
 * One audio entry of a phase. parse fills seven fields through org.json opt getters, so a missing
 * key gives 0 or an empty string rather than an exception.
 */
package com.baidu.music.ui.goodvoice.model;

import com.baidu.music.logic.model.BaseObject;

import org.json.JSONObject;

public class GoodVoceListItemObject extends BaseObject{
	
	public int taskId;		//单期id
	public long singCount;	//游戏次数
	public String artistName;//歌手名
	public String trackName;//曲名
	public String imageUrl;//背景图片的url
	public String audioUrl;//音频url
	/**
	 * parse never sets this, so it stays 0 unless assigned elsewhere.
	 */
	public int phaseId;//歌曲所在期数
	public String lyric;//歌词
	@Override
	public long calculateMemSize() {
		return 0;
	}

	@Override
	protected void parse(JSONObject obj) {
		if (obj == null) {
			return;
		}
		
		taskId = obj.optInt("taskid");
		singCount = obj.optLong("gameplaynum");
		artistName = obj.optString("artist");
		trackName = obj.optString("song");
		imageUrl = obj.optString("pic");
		audioUrl = obj.optString("audio");
		lyric = obj.optString("lrc");
	}
}
