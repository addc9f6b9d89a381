/*
 * Gson model for the reply to saving a favorite list. The "data" object gives the list id, the
 * song count and the ids of the songs, and toString renders it back to JSON.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SaveFavoriteListResult extends BaseObject {
	private static final long serialVersionUID = 1L;

	@SerializedName("data")
	public SaveFavoriteListResultData listData;

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public class SaveFavoriteListResultData implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Primitive ints become 0 when the key is missing from the reply.
		 */
		@SerializedName("list_id")
		public int listId;
		@SerializedName("song_count")
		public int songCount;
		@SerializedName("songs")
		public List<Integer> songids;

		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}

}
