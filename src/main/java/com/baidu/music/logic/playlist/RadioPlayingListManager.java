/*
 * Serves songs for one online radio channel at a time, fetching them page by page with blocking
 * calls to OnlineRadioDataController. getFirstSong makes a channel current and loads page 0.
 * getNextSongSource then walks mSongList and, at its last song, fetches the next page and appends
 * it. Results are Songs, null, or PlayingListManager's sentinels, and reset clears the position,
 * page, songs and held channel list.
 */
package com.baidu.music.logic.playlist;

import android.content.Context;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.online.OnlineRadioDataController;
import com.baidu.music.logic.online.OnlineRadioDataController.RadioChannelRequestData;
import com.baidu.music.logic.service.RadioChannel;

import java.util.ArrayList;

public class RadioPlayingListManager {

	private static final String TAG = "RadioPlayingListManager";

	/**
	 * Index into mSongList of the current song.
	 */
	private int mSongPosition;

	private ArrayList<RadioChannel> mChannelList;

	private RadioChannel mCurrentRadioChannel = null;

	/**
	 * The last page requested for the current channel.
	 */
	private int mRadioPage = 0;

	private Context mContext;

	private OnlineRadioDataController mRdc;

	private RadioChannel mPrePlayingRadioChannel = null;

	private ArrayList<Song> mSongList;

	private static RadioPlayingListManager mInstance = null;

	private RadioPlayingListManager(Context context) {

		mSongList = new ArrayList<Song>();
		mContext = context;
		mRdc = OnlineRadioDataController.getInstance(mContext);
	}

	/**
	 * Synchronized, so only one instance is made; the context from the first call is kept.
	 */
	public static synchronized RadioPlayingListManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new RadioPlayingListManager(context);
		}
		return mInstance;
	}

	/**
	 * The channel list is only stored and returned; navigation never reads it.
	 */
	public void setRadioChannels(ArrayList<RadioChannel> rclist) {
		mChannelList = rclist;
	}

	public void reset() {
		mChannelList = null;
		mCurrentRadioChannel = null;
		mSongPosition = 0;
		mSongList.clear();
		mRadioPage = 0;
	}

	/**
	 * Compares with equals, and returns false when no channel is current.
	 */
	public boolean isPlayingRadioChannel(RadioChannel rc) {
		return mCurrentRadioChannel == null ? false : mCurrentRadioChannel.equals(rc);
	}

	public RadioChannel getCurrentPlayingRadio() {
		return mCurrentRadioChannel;
	}

	public ArrayList<RadioChannel> getRadioChannels() {
		return mChannelList;
	}

	public Song getCurrentSongSource() {
		Song song;
		if (mSongPosition >= 0 && mSongList != null && mSongPosition < mSongList.size()) {
			song = mSongList.get(mSongPosition);
		} else {
			song = PlayingListManager.ILLEGAL_SONG;
		}
		return song;
	}

	/**
	 * At the last song the page counter is advanced before the fetch, so an empty or failed fetch
	 * still uses up that page number. With no channel set, the fetch yields null and END_SONG is
	 * returned.
	 */
	public Song getNextSongSource() {
		Song song;
		if (mSongPosition < 0 || mSongList == null) {
			song = PlayingListManager.ILLEGAL_SONG;
		} else if (mSongPosition < mSongList.size() - 1) {
			song = mSongList.get(++mSongPosition);
		} else {
			ArrayList<Song> songList = getRadioSongs(++mRadioPage);
			if (songList == null || songList.isEmpty()) {
				song = PlayingListManager.END_SONG;
			} else {
				mSongList.addAll(songList);
				song = mSongList.get(++mSongPosition);
			}
		}
		return song;
	}

	/**
	 * Returns null rather than ILLEGAL_SONG when page 0 is empty. mSongList has been cleared
	 * either way, so getCurrentSongSource then gives ILLEGAL_SONG.
	 */
	public Song getFirstSong(RadioChannel rc) {

		mPrePlayingRadioChannel = mCurrentRadioChannel;
		mCurrentRadioChannel = rc;
		mSongList.clear();
		mRadioPage = 0;
		mSongPosition = 0;
		ArrayList<Song> list = getRadioSongs(mRadioPage);
		Song song;
		if (list == null || list.isEmpty()) {
			LogUtil.d(TAG, "can't get song list of radio channel: type : " + rc.getChannelType() + ", name: " + rc.getName());
			song = null;
		} else {
			mSongList.addAll(list);
			song = list.get(mSongPosition);
		}
		return song;
	}

	private ArrayList<Song> getRadioSongs(int page) {
		return getRadioSongList(mCurrentRadioChannel, page);
	}

	/**
	 * Private and fav requests carry no page, so every fetch for those channels sends the same
	 * request. Private channels also send a fixed user name, a tCount of 0 and an empty title.
	 */
	private ArrayList<Song> getRadioSongList(RadioChannel rc, int page) {
		ArrayList<Song> list = null;
		if (rc != null) {
			LogUtil.d(TAG, "+++getNextRadioList, type:" + rc.getChannelType() + ", channelName:" + rc.getName() + ", page:" + page);
			int dataType = 0;
			// Public, artist, private and fav channels map to data types 102, 103, 104 and 105; any
			// other type, or a null channel, yields null.
			if (rc.getChannelType() == RadioChannel.TYPE_PUBLIC) {
				dataType = 102;
				RadioChannelRequestData requestData = new OnlineRadioDataController.RadioChannelRequestData();
				requestData.page = page;
				requestData.channelname = rc.getChannelName();
				list = getRadioChannelList(requestData, dataType);

			} else if (rc.getChannelType() == RadioChannel.TYPE_ARTIST) {
				RadioChannelRequestData requestData = new OnlineRadioDataController.RadioChannelRequestData();
				requestData.id = rc.getArtistId();
				dataType = 103;
				requestData.page = page;
				list = getRadioChannelList(requestData, dataType);

			} else if (rc.getChannelType() == RadioChannel.TYPE_PRIVATE) {
				// Private and fav requests send the bduss obtained from LoginHelper.
				LoginHelper login = LoginHelper.getInstance(mContext);
				String bduss = login.getBduss();
				RadioChannelRequestData requestData = new OnlineRadioDataController.RadioChannelRequestData();
				dataType = 104;
				requestData.userName = "tingMp3";
				requestData.bduss = bduss;
				requestData.tCount = 0;
				requestData.title = "";
				list = getRadioChannelList(requestData, dataType);

			} else if (rc.getChannelType() == RadioChannel.TYPE_FAV) {

				LoginHelper login = LoginHelper.getInstance(mContext);
				String bduss = login.getBduss();
				RadioChannelRequestData requestData = new OnlineRadioDataController.RadioChannelRequestData();
				dataType = 105;
				requestData.bduss = bduss;
				list = getRadioChannelList(requestData, dataType);

			} else {
				LogUtil.d(TAG, "+++cacheNextRadioList,dataType:" + dataType);
			}

		}

		return list;
	}

	private ArrayList<Song> getRadioChannelList(RadioChannelRequestData requestData, int dataType) {
		ArrayList<Song> list = null;

		if (requestData != null) {
			// Any dataType other than 102 to 105 leaves list null.
			switch (dataType) {
			case 102:
				list = mRdc.getPublicChannelListSync(requestData.id, requestData.channelname, requestData.page);
				break;
			case 103:
				list = mRdc.getArtistChannelListSync(requestData.id, requestData.page);
				break;
			case 104:
				list = mRdc.getPersonalChannelListSync(requestData.userName, requestData.tCount, requestData.title, requestData.bduss);
				break;
			case 105:
				list = mRdc.getFavChannelListSync(requestData.bduss);
				break;
			}
		}

		return list;
	}

	public boolean isEmptyPlayList() {
		return mSongList == null || mSongList.isEmpty();
	}
}
