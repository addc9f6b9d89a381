/*
 * Parses a page of playlists: the "content" array becomes Playlist objects, and "total" and
 * "havemore" are kept as raw strings. getCount and hasMore interpret those strings when asked, not
 * during parse.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.StringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class PlaylistList
 * 
 */
public class PlaylistList extends BaseObject {

	public List<Playlist> mList;
	
	public String mTotal;
	
	public String mHavemore;
	
	public int getCount() {
		// An empty total gives 0. A non-numeric total such as "12a" makes Integer.parseInt throw
		// NumberFormatException.
		return StringUtils.isEmpty(mTotal) ? 0 : Integer.parseInt(mTotal);
	}

	public boolean hasMore() {
		// Only the exact string "1" counts as more. "0", "true" or an empty string all give false.
		return "1".equals(mHavemore);
	}
	
	public void setList(List<Playlist> list) {
		mList = list;
	}

	public List<Playlist> getList() {
		return mList;
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		size += (mTotal == null ? 0 : mTotal.length());
		if (!CollectionUtil.isEmpty(mList)) {
			for (Playlist singer : mList) {
				if (singer != null) {
					size += singer.calculateMemSize();
				}
			}
		}
		return size;
	}

	@Override
	public String toString() {
		return mTotal + "," + mList;
	}
	
	@Override
	protected void parse(JSONObject object) {
		// The array can be null when "content" is missing, and it is still passed to JSONHelper.
		final JSONArray array = object.optJSONArray("content");
		final JSONHelper<Playlist> jsonHelper = new JSONHelper<Playlist>();
		final List<Playlist> signers = jsonHelper.parseJSONArray(array, new Playlist());
		setList(signers);
		mTotal = object.optString("total");
		mHavemore = object.optString("havemore");
	}
	
}
