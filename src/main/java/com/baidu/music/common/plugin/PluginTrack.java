package com.baidu.music.common.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.music.logic.model.Music;

/**
 * An online song a plugin asks the player to play (IPluginService.playSong). Id is the online
 * song id; Name is the song title, which also titles the list it is played in.
 */
public class PluginTrack implements Parcelable {

	public String Id = "";
	public String Name = "";
	public String Artist = "";
	public String Album = "";

	public PluginTrack() {
	}

	private PluginTrack(Parcel in) {
		Id = in.readString();
		Name = in.readString();
		Artist = in.readString();
		Album = in.readString();
	}

	/**
	 * The online song this track names, as the online lists hold it.
	 */
	public Music toMusic() {
		Music music = new Music();
		music.mId = Id;
		music.mTitle = Name;
		music.mArtist = Artist;
		music.mAlbumTitle = Album;
		return music;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Id);
		dest.writeString(Name);
		dest.writeString(Artist);
		dest.writeString(Album);
	}

	public static final Parcelable.Creator<PluginTrack> CREATOR = new Parcelable.Creator<PluginTrack>() {
		@Override
		public PluginTrack createFromParcel(Parcel in) {
			return new PluginTrack(in);
		}

		@Override
		public PluginTrack[] newArray(int size) {
			return new PluginTrack[size];
		}
	};
}
