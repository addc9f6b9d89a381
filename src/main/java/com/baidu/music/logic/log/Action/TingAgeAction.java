/*
 * Builds the request URL that reports one song play. It starts from the base URL in WebConfig and
 * appends songid, time and bduss parameters, and the action code is a fixed name.
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.common.config.WebConfig;

public class TingAgeAction implements ILogAction{
	
	private long mSongId;
	private String mBduss;
	private long mPlayTime;
	
	private static final String mAction = "TingAgeAction";
	
	public TingAgeAction(long songid, long playtime, String bduss){
		mSongId = songid;
		mPlayTime = playtime;
		mBduss = bduss;
	}

	@Override
	public String getUrl() {
		StringBuilder builder = new StringBuilder();
		// Every parameter starts with &, so the base URL is expected to already carry a query
		// part.
		builder.append(WebConfig.getAddTingAgeUrl());
		builder.append("&");
		builder.append("songid=");
		builder.append(mSongId);
		builder.append("&");
		builder.append("time=");
		builder.append(mPlayTime);
		builder.append("&");
		builder.append("bduss=");
		builder.append(mBduss);
		return builder.toString();
	}

	@Override
	public String getActionCode() {
		return mAction;
	}
}
