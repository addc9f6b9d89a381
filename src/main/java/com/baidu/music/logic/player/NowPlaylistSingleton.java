/*
 * Holds process-wide state for the now-playing list: player type, title, list type code, an
 * optional adapter, two cached song lists and one change listener. getInstance creates the single
 * instance on first use. resetData returns the player type to MUSIC_PLAYER, drops the adapter,
 * clears the cached playing list and notifies the listener, leaving the title and radio cache as
 * they are.
 */
package com.baidu.music.logic.player;

import android.widget.BaseAdapter;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

import java.util.ArrayList;

public class NowPlaylistSingleton {
	private static final boolean DEBUG = false;
	public static final int MUSIC_PLAYER = 0;// 播放器列表
	public static final int MUSIC_RADIO = 1;// 电台列表
	private static final String TAG = NowPlaylistSingleton.class
			.getSimpleName();
	private int mPlayerType = MUSIC_PLAYER;// 播放器列表类型
	private String mTitle = null;// 标题
	/**
	 * Nothing in this class assigns it, so it stays 0 and both isRadio and isFavListPlay return
	 * false unless another class changes it.
	 */
	private int mPlayListType = 0;// 播放列表类型
	private OnDataChangedListener mListener;
	private static NowPlaylistSingleton instance = null;
	private BaseAdapter mAdapter = null;
	// 缓存当前播放列表
	private ArrayList<BaiduMp3MusicFile> mCacheList = null;

	// 缓存当前电台数据
	private ArrayList<BaiduMp3MusicFile> mCurrentRadioMusicList = null;

	/**
	 * Every field is still null at this point, so each check passes: the title becomes "" and both
	 * caches start as empty lists.
	 */
	private NowPlaylistSingleton() {
		if (StringUtils.isEmpty(mTitle)) {
			mTitle = "";
		}
		if (mCacheList == null) {
			mCacheList = new ArrayList<BaiduMp3MusicFile>();
		}
		if (mCurrentRadioMusicList == null) {
			mCurrentRadioMusicList = new ArrayList<BaiduMp3MusicFile>();
		}
	}

	public void resetData() {
		mPlayerType = MUSIC_PLAYER;
		if (mAdapter != null) {
			mAdapter = null;
		}
		if (mCacheList != null) {
			mCacheList.clear();
		}
		if (mListener != null) {
			mListener.onListDataChanged();
		}
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static NowPlaylistSingleton getInstance() {
		if (instance == null) {
			instance = new NowPlaylistSingleton();
		}
		return instance;
	}

	public void setDataChangedListener(OnDataChangedListener dataChangedListener) {
		mListener = dataChangedListener;
	}

	public void setListTitle(String title) {
		this.mTitle = title;
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public int getPlayerType() {
		return mPlayerType;
	}

	public int getPlayListType() {
		return mPlayListType;
	}

	/**
	 * List type code 5 marks radio playback.
	 */
	public boolean isRadio() {
		return mPlayListType == 5;
	}

	/*
	 * 判断是否为收藏列表播放
	 */
	public boolean isFavListPlay() {
		return mPlayListType == 2;
	}

	public interface OnDataChangedListener {
		// 数据发生改变时执行
		public void onListDataChanged();

		public void onTitleDataChanged();

		public void onPlayerTypeChanged();
	}
}
