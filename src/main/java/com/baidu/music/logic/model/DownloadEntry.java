/*
 * Splits one download response into a Music from "songinfo" and a MusicFile from "bitrate". Both
 * copy this response's error code. A MusicCharge is parsed from the whole response only when the
 * response is not available.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class DownloadEntry extends BaseObject {

    private Music mMusic;
    private MusicFile mMusicFile;
    private MusicCharge mMusicCharge;

    public Music getMusic() {
        return mMusic;
    }

    public MusicFile getMusicFile() {
        return mMusicFile;
    }

    public MusicCharge getMusicCharge() {
        return mMusicCharge;
    }

    @Override
    protected void parse(JSONObject json) {
        if (json != null) {
            JSONObject musicJson = json.optJSONObject("songinfo");
            JSONObject musicfileJson = json.optJSONObject("bitrate");

            mMusic = new Music();
            // Each child gets this object's error code after parsing, so its availability matches
            // the outer response.
            mMusic.parse(musicJson);
            mMusic.setErrorCode(this.getErrorCode());

            mMusicFile = new MusicFile();
            mMusicFile.parse(musicfileJson);
            mMusicFile.setErrorCode(this.getErrorCode());
            // Charge details are read only on failure, so mMusicCharge stays null for a successful
            // response.
            if (!isAvailable()) {
                mMusicCharge = new MusicCharge();
                mMusicCharge.parse(json);
                mMusicCharge.setErrorCode(this.getErrorCode());
            }

        }
    }

}
