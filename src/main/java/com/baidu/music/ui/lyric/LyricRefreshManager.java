/*
 * Keeps a shared registry of LyricView instances and gives each its own LyricDecodingInfo, so one
 * call updates every registered lyric view. addView pairs a view with a fresh decoding object and
 * stores both; the decoder methods write to or reset all stored objects, while the view methods
 * pass visibility, play state, focus and line index to every view. clear drops both lists together
 * so they stay paired.
 */
package com.baidu.music.ui.lyric;

import android.os.RemoteException;
import android.view.View;

import com.baidu.music.common.widget.LyricView;
import com.baidu.music.logic.model.LyricDecodingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LyricRefreshManager {
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	static LyricRefreshManager mLyricRefreshManager;
	
	/**
	 * Holds one entry per registered view, in the same order as mList, because addView appends to
	 * both lists together.
	 */
	List<LyricDecodingInfo> decInfos = Collections.synchronizedList(new ArrayList<LyricDecodingInfo>());
	List<LyricView> mList = Collections.synchronizedList(new ArrayList<LyricView>());
	
	private int mCurrentLine2 = -1;
	
	public static LyricRefreshManager getInstance()
	{
		if(mLyricRefreshManager == null)
		{
			mLyricRefreshManager = new LyricRefreshManager();
		}
		return mLyricRefreshManager;
	}
	
	private LyricRefreshManager()
	{
		init();
	}

	void init()
	{
		
	}

	/**
	 * A view already in the list is ignored, so calling this twice with the same view does not
	 * create a second decoding object.
	 */
	public void addView(LyricView view)
	{
		if(!mList.contains(view))
		{
			mList.add(view);
			LyricDecodingInfo info = new LyricDecodingInfo();
			// The same object is passed as both the decoder and the decoding info, so the view
			// reads lines from the object this manager fills.
			view.setLyricDecoder(info);
			view.setDecdingInfo(info);
			decInfos.add(info);
			view.setClickable(true);
		}
	}


	/**
	 * 歌词界面可见，并按状态刷新歌词
	 * @param state 歌词显示的状态
	 */
	public void showLyricView(int state) {
		for (LyricView view : mList) {
			if (view != null) {
				// The view is made visible before it is updated, so the update runs on a visible
				// view.
				view.setVisibility(View.VISIBLE);
				view.updateLyric(state);
			}
		}
	}

	public void setIsPlaying(boolean isPlaying)
	{
		for(LyricView view : mList)
		{
			if(view != null)
			{
				view.setIsPlaying(isPlaying);
			}
		}
	}


	public void setParentFocus(int action)
	{
		for(LyricView view : mList)
		{
			if(view != null)
			{
				view.setParentFocus(action);
			}
		}
	}
	
	public void updateLyric(int state)
	{
		for(LyricView view : mList)
		{
			if(view != null)
			{
				view.updateLyric(state);
			}
		}
	}
	

	/**
	 * Loads the same words and timing arrays into every decoding object, and returns only the
	 * result of the last setInfo call; with no registered views it returns false.
	 */
	public boolean setDecInfo(String[] words,long[] offsets,long[] totimes)
	{
		boolean result = false;
		for(LyricDecodingInfo mDecInfo : decInfos)
		{
			result =mDecInfo.setInfo(words, offsets,totimes);
		}
		
		return result;
	}
	
	public void  resetDecInfo()
	{
		for(LyricDecodingInfo mDecInfo : decInfos)
		{
			if(mDecInfo != null)
			{
				mDecInfo.reset();
			}
		}
	}
	
	/**
	 * Returns true as soon as any decoding object is null or has zero lines, and false when none
	 * are registered.
	 */
	public boolean isDecInfoEmpty()
	{
		boolean result = false;
		for(LyricDecodingInfo mDecInfo : decInfos)
		{
			if(mDecInfo == null || mDecInfo.getLines() == 0)
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
    public void updateLyricIndexInternal(boolean isPlaying, long position,
    		long buffer) throws RemoteException 
    {
    	// The size is read once, and each view's own decoding object maps the playback position to
    	// a line.
    	final int count = mList.size();
    	for(int i = 0;i < count;i++)
    	{
			LyricView view = mList.get(i);
			LyricDecodingInfo mDecInfo = view.getDecodingInfo();
			int line = mDecInfo.seekTime(position);
			// Only a non-negative line from seekTime is passed on to the view; otherwise the view
			// is left unchanged.
			if (line >= 0) {
				view.updateLyricIndex( isPlaying, line,
						position, buffer);
			}
    	}
    }
    public void clear()
    {
    	mList.clear();
		// Each decoding object is reset before the list is dropped, so any view still holding one
		// sees it empty.
		for(LyricDecodingInfo mDecInfo : decInfos) {
			mDecInfo.reset();
		}
		decInfos.clear();
    }
}
