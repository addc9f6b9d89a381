/*
 * Parses search suggestions into song, artist and album lists plus an optional display order.
 * getSuggestionString then turns a parsed instance into the strings shown to the user. The "order"
 * field, split on commas, decides which category comes first, and SUGNUM_LIST gives how many
 * entries each position gets. parse must run before getSuggestionString, which reads the lists and
 * order set there and overwrites the per-category counts on the instance.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSuggestion extends BaseObject {
	
	/**
	 * Per-category limits that getSuggestionString overwrites from SUGNUM_LIST before reading
	 * them, so these starting values are never what it uses.
	 */
	private int SONG_NUM = 3;
	private int ARTIST_NUM = 2;
	private int ALBUM_NUM = 1;
	/**
	 * Default category order, replaced in parse when the reply carries a usable "order" value.
	 */
	public String[] SugOrderList = new String[]{"song","artist", "album"};
	private static final String SONG_JSON = "song";
	private static final String ARTIST_JSON = "artist";
	private static final String ALBUM_JSON = "album";
	public List<Music> mMusicList;
	public List<Album> mAlbumList;
	public List<Artist> mArtistList;
	public List<String> mItems = new ArrayList<String>();
	
	private static final int MAX_ARTIST_NUM = 9;
	/**
	 * Limits for the first, second and third positions in the order: three, two and one entries.
	 */
	private static final int[] SUGNUM_LIST = new int[]{3,2,1};
	private static final int FIRST_NUM = 3;
	private static final int SECOND_NUM = 2;
	private static final int THIRD_NUM = 1;

	public void setMusicList(List<Music> musicList) {
		this.mMusicList = musicList;
	}
	
	public void setAlbumList(List<Album> albumList) {
		this.mAlbumList = albumList;
	}
	
	public void setArtistList(List<Artist> artistList) {
		this.mArtistList = artistList;
	}
	

	public void addItem(final String item) {
		this.mItems.add(item);
	}

	public List<String> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		long size = 0;

		if (!CollectionUtil.isEmpty(mItems)) {
			for (final String lt : mItems) {
				if (lt != null) {
					size += lt.length();
				}
			}
		}
		return size;
	}

	@Override
	protected void parse(final JSONObject json) {
		String[] tempOrderList = null;	
		Object orderObject = json.opt("order");
		if(orderObject != null){
			// Any non-null "order" value is turned to text and split on commas, so "artist,song"
			// puts artists first.
			tempOrderList = orderObject.toString().split(",");
		}
		// An empty "order" string splits into one empty entry. That entry replaces the default and
		// matches no category, so no song, artist or album suggestions are produced.
		if(tempOrderList != null && tempOrderList.length != 0){
			SugOrderList = tempOrderList;
		}
		JSONArray musicArray = json.optJSONArray(SONG_JSON);
		// Each category is parsed through JSONHelper with a prototype object; a missing array is
		// passed on as null.
		List<Music> musicList = new JSONHelper<Music>().parseJSONArray(musicArray, new Music());
		setMusicList(musicList);
		JSONArray artistArray = json.optJSONArray(ARTIST_JSON);
		List<Artist> artistList = new JSONHelper<Artist>().parseJSONArray(artistArray, new Artist());
		setArtistList(artistList);
		JSONArray albumArray = json.optJSONArray(ALBUM_JSON);
		List<Album> albumList = new JSONHelper<Album>().parseJSONArray(albumArray, new Album());
		setAlbumList(albumList);
	
	}

	/**
	 * Returns null for a null instance, otherwise a possibly empty list. With artistsugOnly it
	 * ignores the order and lists up to nine artist names.
	 */
	public static ArrayList<String> getSuggestionString(SearchSuggestion search, boolean artistsugOnly) {
		if(search == null){
			return null;
		}
		ArrayList<String> sugList = new ArrayList<String>();
		if(!artistsugOnly){
				if(search.SugOrderList != null && search.SugOrderList.length != 0){
				// Example: order "artist,song,album" with ten results in each list gives three
				// artist names, then two songs, then one album. Positions past the third are
				// ignored because SUGNUM_LIST has three entries. A category named twice is added
				// once per position.
				for(int i = 0; i < search.SugOrderList.length && i < SUGNUM_LIST.length; i++){
					if(search.SugOrderList[i].equals(SONG_JSON)){
						search.SONG_NUM = SUGNUM_LIST[i];
						if(search.mMusicList != null && !search.mMusicList.isEmpty()){
							for(int j = 0;  j < search.SONG_NUM && j < search.mMusicList.size();j++){
								// Songs show as title, hyphen, artist; albums below are wrapped in
								// 《》, followed by "- " and the artist.
								sugList.add(search.mMusicList.get(j).mTitle + "-" + search.mMusicList.get(j).mArtist);
							}
						}
					}else if(search.SugOrderList[i].equals(ARTIST_JSON)){
						search.ARTIST_NUM = SUGNUM_LIST[i];
						if(search.mArtistList != null && !search.mArtistList.isEmpty()){
							for(int j = 0;  j < search.ARTIST_NUM && j < search.mArtistList.size();j++){
								sugList.add(search.mArtistList.get(j).mName);
							}
					}}else if(search.SugOrderList[i].equals(ALBUM_JSON)){
						search.ALBUM_NUM = SUGNUM_LIST[i];
							if(search.mAlbumList != null && !search.mAlbumList.isEmpty()){
								for(int j = 0;  j < search.ALBUM_NUM  && j < search.mAlbumList.size();j++){
									sugList.add("《" + search.mAlbumList.get(j).mTitle + "》" + "- " + search.mAlbumList.get(j).mArtist);
						}}}
				}
			}
			
		}else{
			if(search.mArtistList != null && !search.mArtistList.isEmpty()){
				for(int j = 0;  j < MAX_ARTIST_NUM && j < search.mArtistList.size();j++){
					sugList.add(search.mArtistList.get(j).mName);
		}}}
		return sugList;
	}

}
