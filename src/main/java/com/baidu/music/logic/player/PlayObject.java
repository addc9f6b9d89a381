/*
 * Holds a request to play a group of songs, given either as Song objects or as a long[] list,
 * together with a start position, title, source, type and play mode. The Song-list constructor and
 * resetPlayObject copy the songs into this object's own list, while the long[] forms keep the
 * caller's array itself. An instance can be refilled in place through resetPlayObject instead of
 * being built anew.
 */
package com.baidu.music.logic.player;

import com.baidu.music.common.player.Song;

import java.util.ArrayList;
import java.util.List;

public class PlayObject {
	public static final int LOCAL_ALL_TYPE = 1;
    public static final int ONLINE_SINGLE_TYPE = 2;
    public static final int ONLINE_ALL_TYPE = 3;
    public static final int CACHE_ALL_TYPE = 4;
    public static final int FAV_ALL_TYPE = 5; // 喜歡類別
    public static final int RADIO_TYPE = 6; // 电台类别
    public static final int LOCAL_ALL_TYPE_NOTPLAY = 7; //扫描多播放单曲
    public static final int WIDGET_PLAY = 8; //任务中心 widget播放
    public static final int ALADIN_PLAY = 9; //新引擎播放
    
	ArrayList<Song> mArrays = new ArrayList<Song>();
	String mTitle;
	String mFrom;
	/**
	 * 0 by default, which matches none of the type constants above.
	 */
	int mType = 0;
	/**
	 * Index of the song to start from, taken from the played argument.
	 */
	int mPostion = 0;
	int mPlayMode;

	public PlayObject() {
	}
	
	public PlayObject(List<Song> array,int played,String title,String from,int type,int playMode) {
		// Clearing before addAll leaves only the given songs in the list; array must not be null,
		// or addAll throws a NullPointerException.
		if(mArrays == null) 
			mArrays = new ArrayList<Song>();
		else 
			mArrays.clear();
		
		mArrays.addAll(array);
		mTitle = title;
		mFrom = from;
		mType = type;
		mPostion = played;
		mPlayMode = playMode;
	}
	long[] mList;
	boolean mIsFromRecentlyPlay;
	/**
	 * This form leaves mArrays empty, and mList refers to the caller's array, so later changes to
	 * that array show through here.
	 */
	public PlayObject(final long[] list,int played,String title,String from,int type,int playMode,boolean isFromRecentlyPlay){
		mList = list;
		mTitle = title;
		mFrom = from;
		mType = type;
		mPostion = played;
		mPlayMode = playMode;
		
		mIsFromRecentlyPlay = isFromRecentlyPlay;
	}
	
	
	/**
	 * Refills this instance in place; mList and mIsFromRecentlyPlay keep whatever an earlier
	 * long[] call set.
	 */
	public void resetPlayObject(ArrayList<Song> array, int played, String title, String from, int type, int playMode) {
	    if(mArrays == null) 
            mArrays = new ArrayList<Song>();
        else 
            mArrays.clear();
        
        mArrays.addAll(array);
        mTitle = title;
        mFrom = from;
        mType = type;
        mPostion = played;
        mPlayMode = playMode;
	}
	
	/**
	 * mArrays is left untouched, so songs from an earlier Song-list call stay in it.
	 */
	public void resetPlayObject(final long[] list, int played, String title, String from, int type, int playMode, boolean isFromRecentlyPlay) {
        mList = list;
        mTitle = title;
        mFrom = from;
        mType = type;
        mPostion = played;
        mPlayMode = playMode;
        
        mIsFromRecentlyPlay = isFromRecentlyPlay;
    }
	
	public String getmTitle() {
        return mTitle;
    }
    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
    public String getmFrom() {
        return mFrom;
    }
    public void setmFrom(String mFrom) {
        this.mFrom = mFrom;
    }
    public int getmType() {
        return mType;
    }
    public void setmType(int mType) {
        this.mType = mType;
    }
}
