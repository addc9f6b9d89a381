/*
 * Holds one artist radio channel's name, artist id and avatar value. The fields are filled either
 * by parse from a JSON object or by Gson through SerializedName keys that match the keys parse
 * reads.
 */
package com.baidu.music.logic.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class ArtistRadioChannel extends BaseObject {

	private static final long serialVersionUID = 5197372672105205681L;

	@SerializedName("artistid")
	public String artistId;

	@SerializedName("name")
	public String name;

	@SerializedName("avatar")
	public String imgUrl;
	
	@Override
	protected void parse(JSONObject jSon) {
		// A null object leaves all fields unchanged.
		if (null != jSon) {
			name = jSon.optString("name");
			artistId = jSon.optString("artistid");
			imgUrl = jSon.optString("avatar");
		}
	}
}
