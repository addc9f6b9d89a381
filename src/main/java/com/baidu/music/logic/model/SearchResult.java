/*
 * Parses a search reply into the query, related words, a list of songs, the total count, and an
 * optional matching artist and album. calculateMemSize adds the string lengths and the nested
 * objects' own estimates to give a rough size.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResult extends BaseObject {
	public String mQuery;
	public List<Music> mItems = new ArrayList<Music>();
	public String mRsWords;
	public Artist mArtist;
	public Album mAlbum;
	public String mCount;

	public void addItem(final Music item) {
		this.mItems.add(item);
	}

	public List<Music> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		size += mQuery == null ? 0 : mQuery.length();
		size += mRsWords == null ? 0 : mRsWords.length();
		size += mArtist == null ? 0 : mArtist.calculateMemSize();
		size += mAlbum == null ? 0 : mAlbum.calculateMemSize();
		size += mCount == null ? 0 : mCount.length();

		if (!CollectionUtil.isEmpty(mItems)) {
			for (final Music lt : mItems) {
				if (lt != null) {
					size += lt.calculateMemSize();
				}
			}
		}
		return size;
	}

	@Override
	protected void parse(final JSONObject json) {
		this.mQuery = json.optString("query");
		this.mRsWords = json.optString("rs_words");
		// Without a "song_list" key, mItems keeps its initial empty list instead of whatever
		// JSONHelper would return for null.
		if (json.has("song_list")) {
			JSONArray array = json.optJSONArray("song_list");
			List<Music> items = new JSONHelper<Music>().parseJSONArray(array, new Music());
			this.mItems = items;
		}
		JSONObject pages = json.optJSONObject("pages");
		if (pages != null) {
			// The total is kept as the raw string, not parsed as a number.
			this.mCount = pages.optString("total");
		}
		if (json.optJSONObject("artist") != null) {
			this.mArtist = new Artist();
			// Artist is parsed from the object's JSON text through its String parse method, while
			// Album below takes the JSONObject directly.
			this.mArtist.parse(json.optJSONObject("artist").toString());
		}
		if (json.optJSONObject("album") != null) {
			this.mAlbum = new Album();
			this.mAlbum.parse((json.optJSONObject("album")));
		}
	}

}
