/*
 * Holds a push-song reply that Gson maps from JSON. The "result" array becomes a list of items,
 * each with song id, title, album title and author. Both the list and each item render themselves
 * back to JSON in toString.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PushSongList extends BaseObject {
	@SerializedName("result")
	public List<PushSongItem> mItems;

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static class PushSongItem implements Serializable {
		@SerializedName("song_id")
		public String id; 
		@SerializedName("title")
		public String title;
		@SerializedName("album_title")
		public String album;
		@SerializedName("author")
		public String author;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
}
