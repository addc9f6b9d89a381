package com.baidu.music.ui.favorites;

import android.net.Uri;

/**
 * In-memory favorites list. The counts start at 0, and newList and caching start false.
 */
public class FavoritesList  {
	
	public long favTime;
	public int songCount;	
	public String title;
	public String ImageUrl;
	//online list op process
    public boolean newList;
    //this list has caching inside, or maybe built by caching engine.
    public int cacheCount;
    public boolean caching = false;
	
	//for local op
    public int listid;
    
    public int type;
    
  	//temporary for title changed op
  	public int mErrorCode;
  	
  	//for pic adapter
  	public Uri imageuri;
  	
	public FavoritesList() {
		this.newList = false;
	}
}
