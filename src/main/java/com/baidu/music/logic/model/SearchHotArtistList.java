/*
 * Parses the hot-artist search reply into a list of artist names, taken from the "name" field of
 * each object in the "artist" array.
 */
package com.baidu.music.logic.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHotArtistList extends BaseObject {
	public List<String> mItems = new ArrayList<String>();

	public void addItem(String artistName) {
		this.mItems.add(artistName);
	}

	public void setItem(List<String> items) {
		this.mItems = items;
	}

	public List<String> getItems() {
		return mItems;
	}

	@Override
	protected void parse(JSONObject json) {
		JSONArray catalogs = json.optJSONArray("artist");
		// A missing or empty array returns early, leaving mItems as the empty list it starts with.
		if (catalogs == null || catalogs.length() == 0) {
			return;
		}
		ArrayList<String> artistNameList = new ArrayList<String>();
		int length = catalogs.length();
		for (int i = 0; i < length; i++) {
			// Non-object elements are skipped, and an object without "name" adds an empty string.
			JSONObject obj = catalogs.optJSONObject(i);
			if (obj != null) {
			String name = obj.optString("name");
				artistNameList.add(name);
			}
		}
		setItem(artistNameList);
	}
}
