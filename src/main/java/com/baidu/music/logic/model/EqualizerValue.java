/*
 * Holds one song's equalizer type, replay-gain string and song id, read from the keys play_type,
 * play_gain and song_id. Missing keys give 0 or an empty string.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class EqualizerValue extends BaseObject {

	public int equalizer_type;
	public String replay_gain;
	public long songid;

	@Override
	public long calculateMemSize() {
		return 0;
	}

	@Override
	protected void parse(JSONObject json) {
		equalizer_type = json.optInt("play_type");
		replay_gain = json.optString("play_gain");
		songid = json.optLong("song_id");
	}

}
