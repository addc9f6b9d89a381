/*
 * Holds one playlist summary read from a JSON object: id, cover URL, icon size, title, listen and
 * collect counts, and tags. PlaylistList creates these objects from its "content" array.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.StringUtils;

import org.json.JSONObject;

/**
 * Class Playlist 
 * 
 */
public class Playlist extends BaseObject {

	public String mId;

	public String mImageUrl;

	public String mTitle;
	
	public String mListenNum;

	public String mCollectNum;
	
	public String mTags;
	
	public int iconWith;
	
	public int iconHeight;
	
	@Override
	public long calculateMemSize() {
		// Only id, image URL, title and listen count are counted. Collect count, tags and icon
		// size are left out.
		long size = 0;
		size += (mId == null ? 0 : mId.length());
		size += (mImageUrl == null ? 0 : mImageUrl.length());
		size += (mTitle == null ? 0 : mTitle.length());
		size += (mListenNum == null ? 0 :mListenNum.length());
		return size;
	}

	@Override
	public String toString() {
		return "[" + mId + "," + mImageUrl + "," + mTitle + "," + mListenNum + "]";
	}
	
	@Override
	protected void parse(JSONObject object) {
		mId = object.optString("listid");
		mImageUrl = object.optString("pic_w300");
		// The list payload supplies "pic_w300". When that is empty, "pic_300" from the detail
		// payload is used instead.
		if(StringUtils.isEmpty(mImageUrl)){ // 歌单详情中的字段
			mImageUrl = object.optString("pic_300");
		}
		// A missing width or height becomes 0.
		iconWith = object.optInt("width");
		iconHeight = object.optInt("height");
		mTitle = object.optString("title");
		mListenNum = object.optString("listenum");
		mCollectNum = object.optString("collectnum");
		mTags = object.optString("tag");
	}

}
