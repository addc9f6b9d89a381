/*
 * Holds one public radio channel's name, id, thumbnail, channel name and value. The same JSON keys
 * appear both in the Gson @SerializedName annotations and in parse, so Gson mapping and parse fill
 * the same fields from the same names.
 */
package com.baidu.music.logic.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class PublicRadioChannel extends BaseObject{
	private static final long serialVersionUID = 5197372672105205681L;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("channelid")
	public String channelId;
	
	@SerializedName("thumb")
	public String imgUrl;
	
	@SerializedName("ch_name")
	public String channelName;

	@SerializedName("value")
	public String value;

	@Override
	protected void parse(JSONObject object) {
		// A null object leaves every field as it was.
		if (object != null) {
			name = object.optString("name");
			channelId = object.optString("channelid");
			imgUrl = object.optString("thumb");
			channelName = object.optString("ch_name");
			value = object.optString("value");
		}
	}

}
