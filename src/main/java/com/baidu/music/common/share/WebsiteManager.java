/*
 * A single process-wide registry of share sites, keyed by display name and backed by a SQLite
 * table named website whose rows hold name, user name (in column userid), token and secret. The
 * constructor registers the sites. setContext must run next: it opens the database helper and
 * copies stored credentials into the matching sites, marking them selected. bindWebsite writes a
 * site's current in-memory credentials back by inserting or updating its row, and unbindWebsite
 * deletes the row and blanks the credentials. The bits 1, 4 and 2 map to the three entries of
 * SITE_NAMES.
 */
package com.baidu.music.common.share;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class WebsiteManager {
	/**
	 * This index order is the integer index used by getWebsite(int) and setCurrentWebsite(int),
	 * and SITE_IDS gives the matching bit for each index.
	 */
	public static final String[] SITE_NAMES = new String[] { "新浪微博", "人人网", "腾讯微博" };
	public static final int[] SITE_IDS = new int[] { 1, 4, 2 };
	private static WebsiteManager mInstance = null;
	private Context mContext;
	private String mCurrentWebsiteName;
	private WebsiteOpenHelper mDbHelper;
	/**
	 * Filled only by the constructor with two sites, so getWebsite returns null for any name in
	 * SITE_NAMES that has no registered site.
	 */
	private HashMap<String, Website> mWebsites = new HashMap<String, Website>();

	/**
	 * Maps 1 to index 0, 4 to index 1 and 2 to index 2, matching SITE_IDS, and any other value to
	 * "". mapWebsiteNameToBit is the inverse and returns 0 for an unknown name, so 4 goes to
	 * SITE_NAMES[1] and back to 4.
	 */
	public static String mapBitToWebsiteName(int aBit) {
		String ret = "";
		switch (aBit) {
		case 1:
			ret = SITE_NAMES[0];
			break;
		case 4:
			ret = SITE_NAMES[1];
			break;
		case 2:
			ret = SITE_NAMES[2];
			break;

		default:
			break;
		}
		return ret;
	}
	
	public static int mapWebsiteNameToBit(String siteName) {
		return SITE_NAMES[0].equals(siteName) ? 1
				: SITE_NAMES[1].equals(siteName) ? 4 : SITE_NAMES[2].equals(siteName) ? 2
						: 0;
	}

	public static WebsiteManager getInstance() {
		if (mInstance == null) {
			mInstance = new WebsiteManager();
		}
		return mInstance;
	}
	
	private WebsiteManager() {
		SinaSite sina = new SinaSite();
		mWebsites.put(sina.getName(), sina);
		RenrenSite renren = new RenrenSite();
		mWebsites.put(renren.getName(), renren);
	}

	/**
	 * Must run before any method that uses mDbHelper, which is null until here. The application
	 * context is kept instead of the caller's, and stored credentials are loaded at once.
	 */
	public void setContext(Context aContext) {
		mContext = aContext.getApplicationContext();
		mDbHelper = new WebsiteOpenHelper(mContext);
		
		loadWebsites();
	}
	
	/**
	 * Persists whatever user name, token and secret the site holds at this moment, so its OAuth
	 * info should be set first. An existing row for the name is updated; otherwise a new row is
	 * inserted.
	 */
	public void bindWebsite(String aWebsiteName) {
		if (checkWebsiteBound(aWebsiteName)) {
			updateWebsite(getWebsite(aWebsiteName));
		} else {
			saveWebsite(getWebsite(aWebsiteName));
		}
	}
	
	public Website getWebsite(String aName) {
		return mWebsites.get(aName);
	}

	/**
	 * Indices 0 to 2 follow SITE_NAMES order; any other index gives null.
	 */
	public Website getWebsite(int index) {
		Website website = null;
		if (index == 0)
			website = getWebsite(SITE_NAMES[0]);
		else if (index == 1)
			website = getWebsite(SITE_NAMES[1]);
		else if (index == 2)
			website = getWebsite(SITE_NAMES[2]);

		return website;
	}
	
	/**
	 * An index outside 0 to 2 leaves the current site unchanged.
	 */
	public void setCurrentWebsite(int index) {
		if (index == 0)
			mCurrentWebsiteName = SITE_NAMES[0];
		else if (index == 1)
			mCurrentWebsiteName = SITE_NAMES[1];
		else if (index == 2)
			mCurrentWebsiteName = SITE_NAMES[2];
	}
	
	public void setCurrentWebsite(String aName) {
		mCurrentWebsiteName = aName;
	}
	
	public Website getCurrentWebsite() {
		return mWebsites.get(mCurrentWebsiteName);
	}
	
	/**
	 * After the row is deleted, the in-memory credentials are blanked, so hasAuthorized returns
	 * false for that site.
	 */
	public void unbindWebsite(String aName) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.execSQL("delete from website where name=?", new Object[] { aName });
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mWebsites.get(aName) != null) {
			mWebsites.get(aName).setOAuthInfo("", "", "");
		}
	}
	
	/**
	 * Counts stored rows, unlike getWebsitCount, which counts registered sites in memory; returns
	 * 0 if the query throws.
	 */
	public int getCount() {
		int count = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
			cursor = db.rawQuery("select count(*) from website", null);
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return count;
	}
	
	public int getWebsitCount() {
		return mWebsites.size();
	}
	
	/**
	 * Rows whose name matches no registered site are skipped. Each matching site gets the stored
	 * user name, token and secret and is marked selected.
	 */
	private void loadWebsites() {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = mDbHelper.getReadableDatabase();
			cursor = db.rawQuery("select * from website", null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {  
					String siteName = cursor.getString(cursor.getColumnIndex("name"));
					String userName = cursor.getString(cursor.getColumnIndex("userid"));
					String token = cursor.getString(cursor.getColumnIndex("token"));
					String secret = cursor.getString(cursor.getColumnIndex("secret"));
					
					Website site = mWebsites.get(siteName);
					if (site != null) {
						site.setOAuthInfo(userName, token, secret);
						site.setSelected(true);
					}
					cursor.moveToNext();  
				}  
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Also empties mWebsites, which only the constructor fills, so afterwards getWebsite returns
	 * null for every name for the rest of the instance's life.
	 */
	public void resetDB() {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.execSQL("delete from website");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mWebsites.clear();
	}

	
	/**
	 * Drops the table itself rather than its rows, and clears mWebsites in the same way as
	 * resetDB.
	 */
	public void deleteDB() {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS website");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mWebsites.clear();
	}
	
	public void finish() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}
	
	/**
	 * True when at least one row has this name; false also when the helper is null or the query
	 * throws.
	 */
	private boolean checkWebsiteBound(String aName) {
		boolean ret = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			if (mDbHelper != null) {
				db = mDbHelper.getReadableDatabase();
				if (db != null) {
					cursor = db.rawQuery("select * from website where name=?", new String[] { aName });
					if (cursor != null && cursor.moveToFirst()) {
						ret = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * A null or empty user name is stored as "".
	 */
	private void saveWebsite(Website aWebsite) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String s = aWebsite.getUserName();
			if (Utils.isNotEmpty(aWebsite.getUserName())) {
				s = aWebsite.getUserName();
			} else {
				s = "";
			}
			db.execSQL("insert into website(name,userid,token,secret) values (?,?,?,?)", new Object[] { aWebsite.getName(), 
					s,
					aWebsite.getAccessToken(), 
					aWebsite.getAccessSecret() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the same empty-name rule as saveWebsite and matches the row by site name.
	 */
	private void updateWebsite(Website aWebsite) {
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			String userName = "";
			if (Utils.isNotEmpty(aWebsite.getUserName())) {
				userName = aWebsite.getUserName();
			}
			db.execSQL("update website set userid=?, token=?, secret=? where name=?", new Object[] { userName,
					aWebsite.getAccessToken(), 
					aWebsite.getAccessSecret(), 
					aWebsite.getName() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
