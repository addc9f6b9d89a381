/*
 * Gson model for one song list with its title, id, description, counts, tag, cover links, share
 * link and songs under "content". getPicLink picks the "pic_500" link and falls back to "pic_300".
 * toString and parseCacheData let the object be written to, and read back from, a cached JSON
 * string.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Songlist extends BaseObject {
	private static final long serialVersionUID = -1451680543770315104L;

	@SerializedName("title")
	public String title;
	@SerializedName("listid")
	public Integer listId;
	@SerializedName("desc")
	public String desc;
	@SerializedName("listenum")
	public String listeNum;
	@SerializedName("tag")
	public String tag;
	@SerializedName("pic_300")
	public String picLink300;
	@SerializedName("pic_500")
	public String picLink500;
	@SerializedName("collectnum")
	public String collectNum;

	@SerializedName("share")
	public String shareUrl;
	
	@SerializedName("content")
	public List<SonglistItem> contentList;

	/**
	 * Has no SerializedName, so Gson writes and reads it under its own field name in cached JSON.
	 */
	public String mErrno = "";

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String getPicLink() {
		String picLink = picLink500;
		// When both links are null or empty, the result is whatever picLink300 holds, which may be
		// null.
		if (picLink == null || StringUtils.isEmpty(picLink)) {
			picLink = picLink300;
		}
		return picLink;
	}

	@Override
	public BaseObject parseCacheData(String cacheJson) {
		Gson gson = new Gson();
		return gson.fromJson(cacheJson, Songlist.class);
	}

	public class SonglistItem implements Serializable {
		private static final long serialVersionUID = 4926185707989354394L;

		@SerializedName("title") // String
		public String title;
		@SerializedName("album_title") // String
		public String album;
		@SerializedName("author") // String
		public String author;
		/**
		 * The song id is a Long here, unlike the String ids in RankDetailList, so a non-numeric id
		 * in the JSON makes Gson fail on the whole list.
		 */
		@SerializedName("song_id")
		public Long songId;
		@SerializedName("charge") // Integer
		public Integer charge;
		@SerializedName("havehigh") // Integer
		public Integer haveHigh;
		@SerializedName("all_rate") // String
		public String bitrate;
		@SerializedName("relate_status")
		public Long relateStatus;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

}
