/*
 * Holds one favorite song's ids and display fields; equality and hashing depend on the three ids
 * alone.
 */
package com.baidu.music.ui.favorites;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.google.gson.Gson;

public class FavoriteSong {
		
	/*musicinfo表中的ID*/
	public long musicinfoId = -1L;
	
	public long songId = -1L;
	
	/*歌曲所属的列表id*/
	public long listid = -1L;
	
    public String title;
    public String artist;
    public String album;
    public int havahigh;
    public int charge;
    public long favTime;
    
    public String allBitrates;
  	//歌曲本地存储地址，歌曲未下载为null
  	public String path;
  	
  	public int cacheStatus;
	
  	public boolean inCloud;
  	
    public FavoriteSong() {
    }

    /**
     * The file's music-info id goes into songId, while musicinfoId and listid keep their -1
     * defaults.
     */
    public FavoriteSong(final BaiduMp3MusicFile file) {
    	songId = file.mIdInMusicInfo;
        this.title = file.mTrackName;
        this.artist = file.mArtistName;
        this.album = file.mAlbumName;
        this.havahigh = file.mHaveHigh;
        this.charge = file.mCharge;
        this.allBitrates = file.mAllRates;
        this.path = file.mPath;
    }
    
    
    /**
     * Only the three ids are compared, so two songs still at all -1 ids are equal whatever their
     * titles.
     */
    @Override
    public boolean equals(final Object o) {
        boolean equals;
        if (this == o) {
            equals = true;
        } else if (o == null) {
            equals = false;
        } else if (!(o instanceof FavoriteSong)) {
            equals = false;
        } else {
        	FavoriteSong another = (FavoriteSong) o;
                equals = this.musicinfoId == another.musicinfoId 
	                	&& this.songId == another.songId
       		     		&& this.listid == another.listid;
        }
        return equals;
    }
    
    
    @Override
    public int hashCode() {
        // Each long is folded to an int by xoring its high and low halves, using the same three
        // ids as equals so that equal songs hash alike.
        int result = (int) (musicinfoId ^ (musicinfoId >>> 32));
        result = 31 * result + (int) (songId ^ (songId >>> 32));
        result = 31 * result + (int) (listid ^ (listid >>> 32));
        return result;
    }
    
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * Returns musicinfoId when it is above zero, otherwise songId; musicinfoId -1 and songId 42
	 * give 42.
	 */
	public long getDbOrSongId() {
		if (musicinfoId > 0)
			return musicinfoId;
		else 
			return songId;
	}
}
