/*
 * Parses a song list from one of several JSON layouts into a list of Music items, together with a
 * name, a total count and a "has more" flag. parse looks for the song array under a series of
 * keys. A "taginfo" object overrides what was found, and a key containing "billboard" is the last
 * resort. The chosen array is handed to JSONHelper with a Music prototype. calculateMemSize then
 * adds up each song's own estimate.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.common.utils.TextUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class MusicList
 * 
 */
public class MusicList extends BaseObject {

	/**
	 * Stays null until parse or setItems assigns it, so addItem called before then throws
	 * NullPointerException.
	 */
	public List<Music> mItems;

	public String mName;

	public int mId;

	public int mCount;

	public boolean mFlippable;
	
	private String mType;
	
	/**
	 * @param tid
	 */
	public void addItem(Music tid) {
		mItems.add(tid);
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}
	
	public List<Music> getItems() {
		return mItems;
	}

	public void setItems(List<Music> items) {
		mItems = items;
	}

	public int getCount() {
		return mCount;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mItems=" + mItems
				+ "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		size += (mType == null ? 0 : mType.length());
		size += 4; // int mId
		if(!CollectionUtil.isEmpty(mItems)) {
			for(Music item : mItems) {
				if(item != null) {
					size += item.calculateMemSize(); 
				}
			}
		}
		return size;
	}
	
	@Override
	protected void parse(JSONObject object) {
		if(object != null) {
			String count = object.optString("songnums");
			mName = object.optString("name");
			// A literal "null" string from the server is turned into an empty name.
			if ("null".equals(mName)) {
				mName = "";
			}
			// A non-numeric "songnums" makes Integer.parseInt throw NumberFormatException out of
			// parse.
			mCount = TextUtil.isEmpty(count) ? 0 : Integer.parseInt(count);
			mFlippable = object.optInt("havemore") > 0 ? true : false;

			// Keys are tried in the order songlist, songList, result, song_list, and the first one
			// that holds an array wins.
			JSONArray array = object.optJSONArray("songlist");
            if (array == null) {
                array = object.optJSONArray("songList");
            }
            if(array == null) {
            	array = object.optJSONArray("result");
            }
            if (array == null) {
                array = object.optJSONArray("song_list");
            }
            
            // When "taginfo" exists, its count and songlist replace anything found at top level.
            // From here on, object points into taginfo, so the billboard search below looks inside
            // it.
            if (object.has("taginfo")) {
                object = object.optJSONObject("taginfo");
                mCount = object.optInt("count");
                array = object.optJSONArray("songlist");
            }
            
            // fall back to the song list of a key containing "billboard"
            if (array == null) {
            	// Every key is scanned. If several contain "billboard", the one the iterator
            	// reaches last wins.
            	final Iterator<?> iterKeys = object.keys();
                JSONObject infoObject = null;
                while(iterKeys.hasNext()) {
                	final String key = (String)iterKeys.next();
                	if(!TextUtil.isEmpty(key) && key.contains("billboard")) {
                		infoObject = object.optJSONObject(key);
                	}
                }
                
                if(infoObject != null) {
                	array = infoObject.optJSONArray("song_list");
                }
            }
            
			JSONHelper<Music> jsonHelper = new JSONHelper<Music>();
			List<Music> musics = jsonHelper.parseJSONArray(array, new Music());
			setItems(musics);
		}
	}

	public boolean isFlippable() {
		return mFlippable;
	}
}
