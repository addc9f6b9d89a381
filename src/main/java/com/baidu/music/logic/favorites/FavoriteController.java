/*
 * Manages the user's favorite songs and favorite song lists. It keeps rows in the favorites
 * content-provider tables in step with the server's favorites and with the offline cache status of
 * each song. Most public entry points start a new Thread and report through the listener
 * interfaces at the bottom, so callbacks arrive on that worker thread. Reads call back once with
 * database rows and, for a logged-in user whose network use is allowed, may call back again after
 * a server fetch is merged or saved. Login state from LoginHelper decides whether online rows are
 * visible, and the only-Wi-Fi preference can block refreshes.
 */
package com.baidu.music.logic.favorites;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.exception.RequestException;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.FavoriteLists;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicList;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.online.MusicController;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.baidu.music.ui.favorites.FavoritesDB;
import com.baidu.music.ui.favorites.FavoritesList;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoriteController {

    /**
     * Error codes passed to onError. ERROR_NOT_LOGIN and ERROR_CLOUD_SPACE_FULL are compared with
     * the mErrorCode of the server reply in addListToOnlineFavorites, so they must keep the values
     * that reply uses.
     */
    public static final int ERROR_DB = 10001; // 数据库操作出错
    public static final int ERROR_NETWORK = 10002;
    public static final int ERROR_WRONG_SONG_FILE = 10003;
    public static final int ERROR_ONLY_USE_WIFI = 10004;
    public static final int ERROR_NOT_LOGIN = 22452; //未登录
    public static final int ERROR_CLOUD_SPACE_FULL = 22331; //云盘空间已满

    /**
     * Request kinds for getFavoritesSongs, deleteFavoritesSongBy and deleteList.
     * TYPE_FAVORITES_ONLINE_LIST_SONGS has the value 2, the same as FAV_TYPE_ONLINE, and several
     * methods pass one where the other is tested. For example,
     * getFavoritesCachedCount(FAV_TYPE_ONLINE, id) lands in the online-list case. Renumbering
     * either set breaks those calls.
     */
    public static final int TYPE_FAVORITES_SONGS = 1;
    public static final int TYPE_FAVORITES_ONLINE_LIST_SONGS = 2;
    public static final int TYPE_FAVORITES_LOCAL_LIST_SONGS = 3;

    /**
     * Values of the fav_type column. A favorites row holds LOCAL or ONLINE. NULL and BOTH come
     * only from getFavoritesType, for zero or several matching rows. Local list rows are stored
     * with fav_type 3 (TYPE_FAVORITES_LOCAL_LIST_SONGS), which has the same number as
     * FAV_TYPE_BOTH.
     */
    public static final int FAV_TYPE_NULL = 0;
    public static final int FAV_TYPE_LOCAL = 1;
    public static final int FAV_TYPE_ONLINE = 2;
    public static final int FAV_TYPE_BOTH = 3;

    public static final String FAV_RES_GEDAN = "gedan";
    public static final String FAV_RES_ALBUM = "album";
    public static final String FAV_RES_ARTIST = "artist";
    public static final String FAV_RES_OTHER = "other";

    /**
     * Pseudo list id that stands for the single-song favorites. It is used in callbacks and in the
     * built-in entry from generateFavoritesList.
     */
    public static final int FAVORITES_SONGS_LIST_ID = -1;

    public static final int FAVORITES_SONGS_CACHED = 1;

    /**
     * Context used for every content resolver call made by instance methods.
     */
    private Context mContext;
    /**
     * Server-side favorites calls. Each controller creates its own helper.
     */
    private FavoriteOnlineHelper mOnlineHelper;
    /**
     * Shared offline cache controller. Every row builder asks it whether a cached file already
     * exists.
     */
    private OfflineCachingController mCacheController;

    private static final String TAG = FavoriteController.class.getSimpleName();

    public FavoriteController(Context context) {
        mContext = context;
        mOnlineHelper = new FavoriteOnlineHelper(mContext);
        mCacheController = OfflineCachingController.getInstance(mContext);
    }

    /**
     * 获取收藏的歌曲清单
     * 
     * @param type
     *            数据类别：
     *            {@link com.baidu.music.logic.favorites.FavoriteController#TYPE_FAVORITES_SONGS}
     *            ,
     *            {@link com.baidu.music.logic.favorites.FavoriteController#TYPE_FAVORITES_ONLINE_LIST_SONGS}
     *            ,{@link FavoriteController#TYPE_FAVORITES_LOCAL_LIST_SONGS}
     *            ,
     * @param listid
     *            收藏列表id，当 type 为
     *            {@link com.baidu.music.logic.favorites.FavoriteController#TYPE_FAVORITES_SONGS}
     *            时请使用
     *            {@link com.baidu.music.logic.favorites.FavoriteController#FAVORITES_SONGS_LIST_ID}
     *            ; type
     *            为其他值时，传入列表的id，如 {@link FavoritesList#listid} 的值
     * @param listener
     *            回调：参数中的type和listid便于上层判断调用的是那一个方法以及请求的数据
     */
    public void getFavoritesSongs(final int type, final int listid, final OnGetFavoritesSongsListener listener) {
        // Runs the chosen loader on a new thread, so every listener callback arrives on that
        // worker thread, not on the caller's. An unknown type does nothing and never calls the
        // listener.
        new Thread(new Runnable() {

            @Override
            public void run() {
                switch (type) {
                    case TYPE_FAVORITES_SONGS:
                        getFavoritesSongs(listener);
                        break;
                    case TYPE_FAVORITES_ONLINE_LIST_SONGS:
                        getFavoritesOnlineListSongs(listid, listener);
                        break;
                    case TYPE_FAVORITES_LOCAL_LIST_SONGS:
                        getFavoritesLocalListSongs(listid, listener);
                        break;

                    default:
                        break;
                }

            }
        }).start();
        
    }

    /**
     * 获取收藏的歌曲
     * 
     * @param listener
     */
    private void getFavoritesSongs(OnGetFavoritesSongsListener listener) {
        // A null listener skips everything, including the server fetch and the database rewrite.
        if (listener != null) {
            // 先从数据库获取收藏数据
            ArrayList<FavoriteSong> list = getFavoritesSongsFromDb();
            // First callback with cached rows: all fav_types when logged in, LOCAL only otherwise.
            // A second callback may follow after the server fetch.
            listener.onGetFavoritesSongs(TYPE_FAVORITES_SONGS, FAVORITES_SONGS_LIST_ID, list);

            // Only a logged-in user goes on to the server fetch. Otherwise the cached callback
            // above is the only result.
            if (LoginHelper.isLogin()) { // 未登陆, 使用数据库本地缓存数据即可
                // 从网络获取最新数据
                if (forbidByOnlyUseWifi(mContext)) {
                    // On mobile data with the only-Wi-Fi preference set, the refresh is refused
                    // with this error after the cached rows were already delivered.
                    listener.onError(ERROR_ONLY_USE_WIFI);
                } else {
                    // Null means the request failed. An empty list means the server holds no
                    // favorites. Every returned song has inCloud set to true.
                    ArrayList<FavoriteSong> onlineList = getFavoritesSongsFromNet();
                    if (onlineList == null) { // 网络连接失败
                        listener.onError(FavoriteController.ERROR_NETWORK);
                    } else {
                    	// LOCAL rows only, newest first. These form one side of the merge below.
                    	ArrayList<FavoriteSong> localList = getFavoritesSongsFromDb(FAV_TYPE_LOCAL);
                    	// Equal counts are treated as a cache already in step. Example: 5 cached
                    	// rows, 0 online, 5 local: the table is rewritten with the 5 local rows
                    	// and a second callback is sent. With 3 online and 2 local the counts also
                    	// match, but nothing is saved and no second callback is sent.
                    	if((onlineList.size() + localList.size()) == list.size()){//云端收藏的数量与本地收藏数量一致
                			//在线收藏歌曲为0，将local的收藏歌曲列表同步到本地DB中
                			if(onlineList .size() == 0){
                				// Rewrites the whole favorites table with only the local rows,
                				// which drops any cached online rows.
                				saveToFavoritesDb(localList);
                				listener.onGetFavoritesSongs(TYPE_FAVORITES_SONGS, FAVORITES_SONGS_LIST_ID, localList);
                			}
                		}else{
                			//在线收藏需要与本地收藏合并
                            ArrayList<FavoriteSong> newList = new ArrayList<FavoriteSong>();
                            
                            // With an empty server list, the result is just the local rows, so
                            // cached online rows are removed by the save below.
                            if(onlineList.isEmpty()) {  //网络取下来的列表为空
                            	if(localList!= null && !localList.isEmpty()){
                                	newList.addAll(localList);
                                }                            	
                            } else if(localList!= null && !localList.isEmpty()){//按收藏时间由晚到早合并local和online列表

                            	// Two-way merge of two lists that are each sorted newest first.
                            	// Example: local favTime 50,30 and online 40,10. 50>40 takes local
                            	// 50. 30>40 fails, so online 40 is taken. 30>10 takes local 30,
                            	// the local side is used up, and online 10 is appended, giving
                            	// 50,40,30,10. On equal times the online item goes first because
                            	// the test is strict.
                            	int localsize = localList.size();
                            	int onlinesize = onlineList.size();
                            	int localIndex = 0;
                            	int onlineIndex = 0;
                            	
                            	// Both lists are known to be non-empty here, so index 0 exists on
                            	// each side.
                            	FavoriteSong localListItem = localList.get(localIndex);
                            	FavoriteSong onlineListItem = onlineList.get(onlineIndex);
                            	
                            	while (true) {
                            		if (localListItem.favTime > onlineListItem.favTime) {
                            			newList.add(localListItem);
                            			localIndex ++;
                            			// When one side runs out, the rest of the other side is
                            			// copied and the loop ends. These two breaks are the only
                            			// exits of the while loop.
                            			if (localIndex == localsize){//localList中的数据已经全部添加进收藏列表
                            				//将剩余的onlineList添加进newList收藏列表
                            				for (int i = onlineIndex;i < onlinesize;i++){
                            					newList.add(onlineList.get(i));
                            				}
                            				break;
                            			}
                            			localListItem = localList.get(localIndex);
                            		} else {
                            			newList.add(onlineListItem);
                            			onlineIndex ++;
                            			if (onlineIndex == onlinesize){//onlineList中的数据已经全部添加进收藏列表
                            				//将剩余的localList添加进newList收藏列表
                            				for (int i = localIndex;i < localsize;i++){
                            					newList.add(localList.get(i));
                            				}
                            				break;
                            			}
                            			onlineListItem = onlineList.get(onlineIndex);
                            		}
                            	}
                            }else{
                            	// With no local rows, the server list alone becomes the new table
                            	// content.
                            	newList.addAll(onlineList);
                            }
                            // Sorts again, newest favTime first. Collections.sort is stable, so
                            // songs with equal times keep their merge order.
                            sortFavoriteListSongsByFavTime(newList);
                            // Replaces every row of the favorites table, then reports the merged
                            // list as the second callback.
                            saveToFavoritesDb(newList);
                            listener.onGetFavoritesSongs(TYPE_FAVORITES_SONGS, FAVORITES_SONGS_LIST_ID, newList);
                		}
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole favorites table in one batch: a delete with no selection, then one insert
     * per song. A null or empty list leaves the table empty. A failing batch is only logged, and
     * the caller still reports the list.
     */
    private void saveToFavoritesDb(ArrayList<FavoriteSong> favList) {
        ArrayList<ContentProviderOperation> opretaionList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation opretaion = buildDeleteOperation();

        opretaionList.add(opretaion);

        if (favList != null && !favList.isEmpty()) {
            for (FavoriteSong file : favList) {
                opretaion = buildInsertOperation(file);
                opretaionList.add(opretaion);
            }
        }

        try {
            // Every batch in this class is sent to this same provider authority.
            mContext.getContentResolver().applyBatch("TingMp3Oemc", opretaionList);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveToFavoritesDb", e);
        }
    }

    private ContentProviderOperation buildDeleteOperation() {
        // A delete with no selection matches every row of the favorites table.
        return ContentProviderOperation.newDelete(FavoritesDB.FavoritesMusicColumns.getContentUri()).build();
    }

    private ContentProviderOperation buildInsertOperation(FavoriteSong file) {
        ContentValues values = generateContentValuesFromFavSong(file);
        return ContentProviderOperation.newInsert(FavoritesDB.FavoritesMusicColumns.getContentUri())
                .withValues(values).build();
    }

    // 从网络上请求最新收藏列表
    private ArrayList<FavoriteSong> getFavoritesSongsFromNet() {
        // Starts as an empty list so that an empty server reply gives an empty result, which
        // callers tell apart from the null that signals failure.
        ArrayList<FavoriteSong> result = new ArrayList<FavoriteSong>();
        ArrayList<Music> musicList = mOnlineHelper.getAllFavoritesSongs();
        if (musicList == null) {
            result = null;
        } else {
            int size = musicList.size();
            for (int i = 0; i < size; i++) {
                FavoriteSong item = generateFavoriteSongObject(musicList.get(i));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Maps a server song to a favorites row object. Long.parseLong throws NumberFormatException on
     * a non-numeric mId. With inCloud true, generateContentValuesFromFavSong later stores fav_type
     * ONLINE. The path is empty because no local file is known.
     */
    private FavoriteSong generateFavoriteSongObject(Music music) {
        FavoriteSong song = new FavoriteSong();
        song.songId = Long.parseLong(music.mId);
        song.title = music.mTitle;
        song.artist = music.mArtist;
        song.album = music.mAlbumTitle;
        song.inCloud = true;
        song.havahigh = music.mHaveHigh;
        song.charge = music.mCharge;
        song.allBitrates = music.mAllRates;
        song.path = "";
        song.favTime = music.mFavTime;
        return song;
    }

    /**
     * Reads the rows of one fav_type, newest first. A null cursor gives an empty list. On an
     * exception, the rows read so far are returned.
     */
    private ArrayList<FavoriteSong> getFavoritesSongsFromDb(int type) {
        ArrayList<FavoriteSong> list = new ArrayList<FavoriteSong>();
        Cursor c = null;
        try {
            // The selection text is built by concatenation, and type is an int, so the clause is a
            // plain number comparison.
            c = mContext.getContentResolver().query(FavoritesDB.FavoritesMusicColumns.getContentUri(), null,
                    "fav_type=" + type, null,
                    "fav_time DESC");
            if (c == null) {
                return list;
            }
            while (c.moveToNext()) {
                FavoriteSong song = generateFavoriteSongObject(c);
                if (song != null) {
                    list.add(song);
                }
            }
            return list;
        } catch (Exception e) {
            return list;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Reads the rows shown as favorite songs: all rows when logged in, LOCAL only when logged out,
     * newest first. On failure it returns the rows read before the error, or an empty list, and
     * never null.
     */
    private ArrayList<FavoriteSong> getFavoritesSongsFromDb() {
        ArrayList<FavoriteSong> list = new ArrayList<FavoriteSong>();
        Cursor c = null;
        try {
        	// A null selection returns both LOCAL and ONLINE rows, so a song favorited both ways
        	// appears twice.
        	String where = null;
        	if (!LoginHelper.isLogin()) { // 未登陆, 只查询local的数据
        		where = "fav_type=" + FAV_TYPE_LOCAL;
            } 
            c = mContext.getContentResolver().query(FavoritesDB.FavoritesMusicColumns.getContentUri(), null,where, null,
                            "fav_time DESC");
            if (c == null) {
                return list;
            }
            while (c.moveToNext()) {
                FavoriteSong song = generateFavoriteSongObject(c);
                if (song != null) {
                    list.add(song);
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Maps the current cursor row. getColumnIndexOrThrow throws IllegalArgumentException when a
     * column is missing, and the callers' catch blocks turn that into a shorter list. inCloud is
     * true only for fav_type ONLINE.
     */
    private FavoriteSong generateFavoriteSongObject(Cursor c) {
        FavoriteSong song = null;
        if (c == null) {
            song = null;
        } else {
            song = new FavoriteSong();
            song.musicinfoId = c.getLong(c.getColumnIndexOrThrow("musicinfo_id"));
            song.songId = c.getLong(c.getColumnIndexOrThrow("song_id"));
            song.title = c.getString(c.getColumnIndexOrThrow("title"));
            song.artist = c.getString(c.getColumnIndexOrThrow("artist"));
            song.album = c.getString(c.getColumnIndexOrThrow("album"));
            song.inCloud = c.getInt(c.getColumnIndexOrThrow("fav_type")) == FAV_TYPE_ONLINE;
            song.havahigh = c.getInt(c.getColumnIndexOrThrow("havehigh"));
            song.charge = c.getInt(c.getColumnIndexOrThrow("charge"));
            song.allBitrates = c.getString(c.getColumnIndexOrThrow("allbitrate"));
            song.path = c.getString(c.getColumnIndexOrThrow("path"));
            song.favTime = c.getLong(c.getColumnIndexOrThrow("fav_time"));
        }
        return song;
    }
    
    /**
     * Calls back first with the cached songs of one online list, then tries the server. A second
     * callback happens when the server list is empty, which clears the cache, or when it differs
     * by ArrayList.equals, which compares elements pairwise with FavoriteSong.equals. An equal
     * list gives no second callback.
     */
    private void getFavoritesOnlineListSongs(final int listid, OnGetFavoritesSongsListener listener) {
        if (listener != null) {
            // 先从数据库获取收藏列表数据
            ArrayList<FavoriteSong> list = getFavoritesListSongsFromDb(FavoriteController.FAV_TYPE_ONLINE, listid);
            listener.onGetFavoritesSongs(FavoriteController.TYPE_FAVORITES_ONLINE_LIST_SONGS, listid, list);

            // 从网络获取最新数据
            if (forbidByOnlyUseWifi(mContext)) {
                listener.onError(ERROR_ONLY_USE_WIFI);
            } else {
                ArrayList<FavoriteSong> newList = getFavoritesListSongsFromNetwork(listid);
                if (newList == null) { // 网络连接失败
                    listener.onError(FavoriteController.ERROR_NETWORK);
                } else {
                    // An empty server list still rewrites the cache, which deletes every cached
                    // song of this list.
                    if (newList.isEmpty()) { // 网络数据为空，直接更新收藏列表（list）中的歌曲列表
                        saveOnlineListSongsToDb(listid, newList);
                        listener.onGetFavoritesSongs(FavoriteController.TYPE_FAVORITES_ONLINE_LIST_SONGS, listid, newList);
                    } else if (list.equals(newList)) {
                        LogUtil.d(TAG, "the same list.");
                    } else {// 更新收藏列表中的歌曲列表
                        saveOnlineListSongsToDb(listid, newList);
                        listener.onGetFavoritesSongs(FavoriteController.TYPE_FAVORITES_ONLINE_LIST_SONGS, listid, newList);
                    }
                }
            }
        }
    }
    
    /**
     * Replaces all cached songs of one online list: it deletes the rows with this list_id, then
     * inserts each song. Other lists are untouched. A failing batch is only logged.
     */
    private void saveOnlineListSongsToDb(int listid, ArrayList<FavoriteSong> list) {
        ArrayList<ContentProviderOperation> opretaionList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation opretaion = buildFavoriteOnlineListSongsDeleteOperation(listid);

        opretaionList.add(opretaion);

        if (list != null && !list.isEmpty()) {
            for (FavoriteSong song : list) {
                opretaion = buildFavoriteOnlineListSongInsertOperation(song);
                opretaionList.add(opretaion);
            }
        }

        try {
            mContext.getContentResolver().applyBatch("TingMp3Oemc", opretaionList);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveToFavoritesDb", e);
        }
    }

    private ContentProviderOperation buildFavoriteOnlineListSongsDeleteOperation(int listid) {
        // The selection is limited to list_id, so only this list's rows are removed.
        return ContentProviderOperation.newDelete(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri())
                .withSelection("list_id=" + listid, null).build();
    }
    
    private ContentProviderOperation buildFavoriteOnlineListSongInsertOperation(FavoriteSong song) {
        ContentValues values = generateContentValuesFromFavListSong(song);
        return ContentProviderOperation.newInsert(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri())
                .withValues(values).build();
    }

	/**
	 * checkItemExist's result is stored as cache_status. STATUS_FILE_EXSIT is stored as
	 * STATUS_SUCCESS (200) and marks file_from 1. Any other value is stored unchanged with
	 * file_from left unset. getFavoritesCachedCount counts rows with 200.
	 */
	private ContentValues generateContentValuesFromFavListSong(FavoriteSong fs) {
		ContentValues cv = new ContentValues();
		// list_id comes from the song object, not from an argument, so fs.listid must be set
		// before this call.
		cv.put("song_id", fs.songId);
		cv.put("list_id", fs.listid);
		cv.put("title", fs.title);
		cv.put("artist", fs.artist);
		cv.put("album", fs.album);
		cv.put("havehigh", fs.havahigh);
		cv.put("charge", fs.charge);
		cv.put("allbitrate", fs.allBitrates);
        cv.put("fav_time", fs.favTime);
		
		// 已存在的缓存文件标记为缓存成功，来源为本地文件
		int cache_status = mCacheController.checkItemExist(fs.songId, fs.title, fs.artist, fs.album);
		if(cache_status == TingMp3DB.OfflineCachingItemColumns.STATUS_FILE_EXSIT){
		    cache_status = CloudCacheController.STATUS_SUCCESS;
		    cv.put("file_from", 1);
		}
		cv.put("cache_status", cache_status);
		return cv;
	}
    
    /**
     * Returns null when the fetch is refused or fails: only-Wi-Fi on mobile data, a null or
     * unavailable MusicList, or a RequestException. Returns an empty list when the server list has
     * no items. Each song gets this listid so that saveOnlineListSongsToDb files it under the
     * list.
     */
    private ArrayList<FavoriteSong> getFavoritesListSongsFromNetwork(int listid) {
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        ArrayList<FavoriteSong> list = null;
    
        // Same test as forbidByOnlyUseWifi, but read through the application context and
        // PreferencesController.getPreferences.
        if(pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext()))
        {
            list = null;
            return list;
        }
        list = new ArrayList<FavoriteSong>();
        MusicList musicList;
        try {
            musicList = mOnlineHelper.getFavoratesOnlineListSongs(listid);
            if (musicList == null || !musicList.isAvailable()) {
                list = null;
            } else {
                List<Music> songlist = musicList.mItems;
                if (songlist != null && !songlist.isEmpty()) {
                    for (Music music : songlist) {
                        FavoriteSong song = new FavoriteSong();
                        song.listid = listid;
                        // Long.parseLong throws NumberFormatException on a non-numeric id, and
                        // only RequestException is caught below.
                        song.songId = Long.parseLong(music.mId);
                        song.title = music.mTitle;
                        song.album = music.mAlbumTitle;
                        song.artist = music.mArtist;
                        song.favTime = music.mFavTime;
                        song.allBitrates = music.mAllRates;
                        song.charge = music.mCharge;
                        song.havahigh = music.mHaveHigh;
                        list.add(song);
                    }
                }
            }
        } catch (RequestException e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * FAV_TYPE_ONLINE (2) reads the online list-songs table. Any other value, such as
     * TYPE_FAVORITES_LOCAL_LIST_SONGS (3), reads the local one. No sort order is given, so rows
     * come in the provider's order. Returns null, not an empty list, on a null cursor or an
     * exception, so callers must allow for null.
     */
    private ArrayList<FavoriteSong> getFavoritesListSongsFromDb(int type, int listid) {
        ArrayList<FavoriteSong> list = new ArrayList<FavoriteSong>();
        Cursor c = null;
        try {
            Uri uri = null;
            if (type == FAV_TYPE_ONLINE) {
                uri = FavoritesDB.FavoritesOnlineListSongsTable.getContentUri();
            } else {
                uri = FavoritesDB.FavoritesLocalListSongsTable.getContentUri();
            }
            c = mContext.getContentResolver().query(uri, null,
                    "list_id=" + listid, null, null);
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                FavoriteSong song = generateFavoriteListSongObject(c);
                song.listid = listid;
                if (song != null) {
                    list.add(song);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reads only the id, text and quality columns. The caller sets listid. favTime, path and
     * inCloud keep the defaults of a new FavoriteSong.
     */
    private FavoriteSong generateFavoriteListSongObject(Cursor c) {
        FavoriteSong song = null;
        if (c == null) {
            song = null;
        } else {
            song = new FavoriteSong();
            song.songId = c.getLong(c.getColumnIndexOrThrow("song_id"));
            song.title = c.getString(c.getColumnIndexOrThrow("title"));
            song.artist = c.getString(c.getColumnIndexOrThrow("artist"));
            song.album = c.getString(c.getColumnIndexOrThrow("album"));
            song.havahigh = c.getInt(c.getColumnIndexOrThrow("havehigh"));
            song.charge = c.getInt(c.getColumnIndexOrThrow("charge"));
            song.allBitrates = c
                    .getString(c.getColumnIndexOrThrow("allbitrate"));
        }
        return song;
    }

    /**
     * 获取本地收藏列表的收藏歌曲清单
     * 
     * @param listid
     *            歌曲收藏列表ID
     * @param listener
     */
    public void getFavoritesLocalListSongs(int listid, OnGetFavoritesSongsListener listener) {
        // Local lists have no server copy, so this single database read is the only callback. When
        // called directly, it runs on the caller's thread.
        if (listener != null) {
            // 读取数据库并返回
            ArrayList<FavoriteSong> list = getFavoritesListSongsFromDb(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid);
            listener.onGetFavoritesSongs(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid, list);
        }
    }

    /**
     * 获取本地创建收藏列表的默认图片
     * 生成逻辑：1.当列表中没有收藏歌曲（删除歌曲、清空歌曲），不更新列表封面
     *          2.当列表中有歌曲时，使用列表中的第一首歌曲做列表封面
     * @param listid : 本地创建的收藏列表list id
     */
	public String getLocalFavListImageUrl(int listid) {
		
		// The list comes from an unordered query, so the cover song is the first row the provider
		// returns, not necessarily the newest favorite.
		ArrayList<FavoriteSong> list = getFavoritesListSongsFromDb(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid); //local收藏列表

     	//列表中没有歌曲（如删除歌曲、清空歌曲）
		if (list == null || list.size() == 0) {
			return null;
		}else {//列表中有1~n首歌曲，取第一首歌曲为列表封面

			FavoriteSong bmf = list.get(0);
			// Looks up music info for that song id through MusicController. A null result leaves
			// the stored cover unchanged and the method returns null.
			Music m = MusicController.getMusicInfo(bmf.songId, 0, 1, 1,"");
			if (m != null) {
				// Type 3 is not FAV_TYPE_ONLINE, so updateFavoritesListImage writes img_url into
				// the local lists table.
				updateFavoritesListImage(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid, m.mPicSmall);
				return m.mPicSmall;
			}
		}
		return null;
		
	}

    /**
     * 取消收藏一首歌曲（包括在线或者本地的），如果是取消在线歌曲，需要在网络操作成功后再清楚本地数据库数据
     * 
     * @param musicInfoId
     *            : 歌曲收藏时歌曲所属的MusicInfo表中的id，本地歌曲该项为必填，在线歌曲传-1
     * @param songId
     *            : 歌曲在线的id，在线歌曲该字段必填，本地歌曲传-1（如果该字段大于0则取消的为在线歌曲）
     * @param listener
     */
    public void cancelFavoritesSong(final long musicInfoId, final long songId,
            final OnDeleteFavoritesSongListener listener) {
        // With a null listener the call does nothing. When both ids are zero or less, the error is
        // reported at once on the caller's thread. Otherwise the work moves to a new thread.
        if (listener != null) {
            if (musicInfoId <= 0 && songId <= 0) {
                listener.onError(ERROR_WRONG_SONG_FILE);
            } else {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // A positive songId wins even when musicInfoId is also given, so the
                        // cancel then goes by song id.
                        if (songId > 0) {
                            cancelOnlineFavoritesSong(songId, listener);
                        } else {
                            cancelLocalFavoritesSong(musicInfoId, listener);
                        }

                    }
                }).start();
            }
        }
    }
    
	/**
	 * The action depends on the stored rows for the song. ONLINE or no row: the user must be
	 * logged in and the server cancel must succeed before any row is removed. LOCAL: rows are
	 * removed without the server. BOTH: a server cancel is tried when logged in, its result is
	 * ignored, and then every row for the song id is removed.
	 */
	private void cancelOnlineFavoritesSong(long songId,
			OnDeleteFavoritesSongListener listener) {
		// 从数据库db中查询该收藏歌曲的类型（local or cloud）
		int type = getFavoritesType(songId);

		switch (type) {
		case FAV_TYPE_ONLINE:
		case FAV_TYPE_NULL: { // 需要登录后请求网络取消收藏，成功后更新数据库并回调数据
			if (LoginHelper.isLogin()) {
				boolean result = mOnlineHelper.cancelFavorite(songId);
				if (!result) {
					listener.onError(ERROR_NETWORK);
				} else {
					// With type NULL no fav_type filter is added, so every row with this song id
					// is removed.
					deleteFavoritesSongFromDbBySongId(songId, type);// 在收藏数据库中删除cloud收藏歌曲
					listener.onDeleteSuccess(TYPE_FAVORITES_SONGS,
							FAVORITES_SONGS_LIST_ID, getFavoritesSongsFromDb());
				}
			}else {
				listener.onError(ERROR_NOT_LOGIN);
			}
			break;
		}
		case FAV_TYPE_LOCAL: {// 直接更新数据库，并返回收藏歌曲列表
			deleteFavoritesSongFromDbBySongId(songId, type);// 在收藏数据库中删除local收藏歌曲
			listener.onDeleteSuccess(TYPE_FAVORITES_SONGS,
					FAVORITES_SONGS_LIST_ID, getFavoritesSongsFromDb());

			break;
		}
		case FAV_TYPE_BOTH: { // 已登录时先从网络删除，不管网络删除成功与否都删除数据库数据并回调
			if (LoginHelper.isLogin()) {
				mOnlineHelper.cancelFavorite(songId);
			}
			deleteFavoritesSongFromDbBySongId(songId, type);
			listener.onDeleteSuccess(TYPE_FAVORITES_SONGS,
					FAVORITES_SONGS_LIST_ID, getFavoritesSongsFromDb());
			break;
		}

		default:
			break;
		}
	}

    /**
     * 获取songId对应在线歌曲的收藏类型,如果不存在返回FAV_TYPE_NULL，存在多条记录时返回FAV_TYPE_BOTH
     * 
     * @param songId
     *            : 在线歌曲的songId
     * @return FAV_TYPE_NULL, FAV_TYPE_LOCAL, FAV_TYPE_ONLINE, FAV_TYPE_BOTH
     */
    private int getFavoritesType(long songId) {
        // Counts the rows for the song id. 0 rows gives NULL. More than 1 gives BOTH without
        // looking at their types. Exactly 1 gives that row's fav_type. Example: one LOCAL and one
        // ONLINE row give BOTH, and two ONLINE rows also give BOTH. Exceptions are logged and give
        // NULL.
        int result = FAV_TYPE_NULL;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[] {"fav_type"},
                    "song_id=" + songId, null, null);
            if (c == null || c.getCount() == 0) {
                result = FAV_TYPE_NULL;
            }else if(c.getCount() > 1){
                result = FAV_TYPE_BOTH;
            }else {
                if (c.moveToNext()) result = c.getInt(0);
            }
            return result;
        } catch (Exception e) {
            LogUtil.e(TAG, "getFavoritesType, songid: " + songId, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return FAV_TYPE_NULL;
    }

    /**
     * 取消本地收藏歌曲 1.修改MusicInfo表改歌曲 is_faved为false 2.删除收藏数据库中对应的收藏数据 3.回调收藏歌曲列表
     * 
     * @param musicInfoId
     * @param listener
     */
	private void cancelLocalFavoritesSong(long musicInfoId,
			OnDeleteFavoritesSongListener listener) {
		// is_faved is cleared before the favorites rows change, and it is not restored if the
		// delete fails.
		changeMusicInfoFavStatusByMusicInfoId(musicInfoId, false);
		
		// The success callback re-reads the visible favorites after the delete.
		if (deleteFavoriteSongByMusicInfoId(musicInfoId)) {
			listener.onDeleteSuccess(TYPE_FAVORITES_SONGS,
					FAVORITES_SONGS_LIST_ID, getFavoritesSongsFromDb());
		} else {
			listener.onError(ERROR_DB);
		}
	}

    /**
     * 根据songId在收藏数据库中删除该收藏选项，如果type为FAV_TYPE_NULL或FAV_TYPE_BOTH，删除该songId所有选项，否则删除type所属选项
     * @param songId:
     * @param type : FAV_TYPE_NULL, FAV_TYPE_LOCAL, FAV_TYPE_ONLINE, FAV_TYPE_BOTH;
     * @return true : success; false : failed
     */
    private boolean deleteFavoritesSongFromDbBySongId(long songId, int type) {
        // First clears is_faved for the song in the MusicInfo table, then deletes matching
        // favorites rows. LOCAL or ONLINE adds a fav_type filter. NULL, BOTH and any other value
        // delete all rows for the song id. Example: songId 42 with type ONLINE gives song_id=42
        // AND fav_type=2. Zero deleted rows still counts as success, because the test is ret >= 0.
        boolean result = false;
        try {
            changeMusicInfoFavStatusBySongId(songId, false);
            StringBuilder where = new StringBuilder();
            where.append("song_id").append("=").append(songId);
            switch (type) {
                case FAV_TYPE_LOCAL:
                case FAV_TYPE_ONLINE:
                    where.append(" AND ").append("fav_type").append("=").append(type);
                    break;
                case FAV_TYPE_NULL:
                case FAV_TYPE_BOTH:
                    break;

                default:
                    break;
            }
            int ret = mContext.getContentResolver().delete(FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    where.toString(), null);
            result = (ret >= 0);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteFavoritesSongFromDB failed.", e);
            result = false;
        }
        return result;
    }
    
    /**
     * 根据MusicInfo库中的_id删除本地收藏的歌曲
     * @param id:MusicInfo库中的_id
     * @return
     */
    public boolean deleteFavoriteSongByMusicInfoId(long id){
        // ONLINE rows linked to this MusicInfo id are kept but unlinked, with musicinfo_id and
        // cache_status set to -1. LOCAL rows with this id are deleted. Returns false only when an
        // exception is thrown; zero matching rows is still true.
        boolean result = true;
        try {
        	//云端收藏的更新musicInfo_id为-1
            String where = "musicinfo_id=" + id + " AND fav_type"
                    + "=" + FAV_TYPE_ONLINE;
            ContentValues cv = new ContentValues();
            cv.put("musicinfo_id", -1);
            cv.put("cache_status", -1);
            mContext.getContentResolver().update(FavoritesDB.FavoritesMusicColumns.getContentUri(), cv, where, null);
            
            //删除local收藏
            where = "musicinfo_id=" + id + " AND fav_type"
                    + "=" + FAV_TYPE_LOCAL;
            int ret = mContext.getContentResolver().delete(FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    where, null);
            result = (ret >= 0);
            
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteFavoritesSongFromDB failed.", e);
            result = false;
        }
        return result;
    }

    /**
     * 根据MusicInfo库中的_id更新MusicInfo库中对应的歌曲is_fav状态
     * @param musicInfoId
     * @param isFav
     */
    private void changeMusicInfoFavStatusByMusicInfoId(long musicInfoId, boolean isFav) {
        // Writes is_faved as 1 or 0 on the MusicInfo row with this _id. Failures are logged and
        // not reported to the caller.
        try {
            String where = "_id=" + musicInfoId;
            ContentValues cv = new ContentValues();
            int fav = isFav ? 1 : 0;
            cv.put("is_faved", fav);
            mContext.getContentResolver().update(TingMp3DB.MusicInfoColumns.getContentUri(), cv, where, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "changeMusicInfoFavStatusByMusicInfoId failed.", e);
        }
    }

    /**
     * 根据songId更新MusicInfo库中对应的歌曲is_fav状态
     */
    private void changeMusicInfoFavStatusBySongId(long songId, boolean isFav) {
        // Works like the MusicInfo-id variant, but updates every MusicInfo row that has this
        // song_id.
        try {
            String where = "song_id=" + songId;
            ContentValues cv = new ContentValues();
            int fav = isFav ? 1 : 0;
            cv.put("is_faved", fav);
            mContext.getContentResolver().update(TingMp3DB.MusicInfoColumns.getContentUri(), cv, where, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "changeMusicInfoFavStatusBySongId failed.", e);
        }
    }

    /**
     * 从收藏列表中删除收藏的歌曲
     * 
     * @param type
     *            : TYPE_FAVORITES_ONLINE_LIST_SONGS or TYPE_FAVORITES_LOCAL_LIST_SONGS
     * @param listid
     *            : 列表id
     * @param songid
     *            : 歌曲id
     * @param listener
     *            : 回调OnDeleteFavoritesSongListener
     */
    public void deleteFavoritesSongBy(final int type, final int listid, final long songid,
            final OnDeleteFavoritesSongListener listener) {
        // Runs on a new thread. Types other than the two list types, including
        // TYPE_FAVORITES_SONGS, do nothing and never call the listener.
        new Thread(new Runnable() {

            @Override
            public void run() {
                switch (type) {
                    case TYPE_FAVORITES_ONLINE_LIST_SONGS:
                        deleteFavoritesOnlineListSong(listid, songid, listener);
                        break;
                    case TYPE_FAVORITES_LOCAL_LIST_SONGS:
                        deleteFavoritesLocalListSong(listid, songid, listener);
                        break;
                    default:
                        break;
                }

            }
        }).start();
    }

    /**
     * Goes to the server first. On failure only ERROR_NETWORK is reported and the cache is
     * untouched. On success the cached row is removed, song_count is recounted from the rows that
     * remain, and those rows are returned.
     */
    private void deleteFavoritesOnlineListSong(int listid, long songid, OnDeleteFavoritesSongListener listener) {
        if (listener != null) {
            if (mOnlineHelper.deleteSongFromList(listid, songid)) {
                deleteFavoritesOnlineListSongFromDbById(listid, songid);
                updateFavoritesListCount(FAV_TYPE_ONLINE, listid);//更新online收藏列表歌曲数量
                listener.onDeleteSuccess(TYPE_FAVORITES_ONLINE_LIST_SONGS, listid,
                        getFavoritesListSongsFromDb(FAV_TYPE_ONLINE, listid));
            } else {
                listener.onError(ERROR_NETWORK);
            }
        }
    }

    /**
     * The caller ignores this result. It is false only on an exception.
     */
    private boolean deleteFavoritesOnlineListSongFromDbById(int listid, long songid) {
        boolean result = false;
        try {
            String where = "list_id=" + listid + " AND "
                    + "song_id=" + songid;
            int ret = mContext.getContentResolver().delete(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
                    where, null);
            result = (ret >= 0);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteFavoritesOnlineListSongFromDbById failed. listid: " + listid + ", songid: " + songid,
                    e);
        }
        return result;
    }

    /**
     * A database exception makes the helper return false, and then no callback is made at all.
     */
    private void deleteFavoritesLocalListSong(int listid, long songid, OnDeleteFavoritesSongListener listener) {
        if (listener != null) {
            if (deleteFavoritesLocalListSongFromDbById(listid, songid)) {
                // The remaining songs are read before song_count is recounted. Both come from the
                // local list-songs table, because type 3 is not FAV_TYPE_ONLINE.
                ArrayList<FavoriteSong> list = getFavoritesListSongsFromDb(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid);
                updateFavoritesListCount(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid);//更新local收藏列表歌曲数量
                listener.onDeleteSuccess(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid, list);
            }
        }
    }

    /**
     * 根据收藏列表中当前的歌曲数更新列表的song_count值
     * @param type
     * @param listid
     */
    private void updateFavoritesListCount(int type, int listid) {
    	// Sets song_count to the number of song rows now stored for the list. FAV_TYPE_ONLINE
    	// picks the online tables and any other type the local ones, both for reading the songs
    	// and for writing the count. Example: 4 rows left after a delete writes song_count 4.
    	ArrayList<FavoriteSong> list = getFavoritesListSongsFromDb(type, listid);
        int count = list.size();
        ContentValues cv = new ContentValues();
        cv.put("song_count", count);
        String where = "list_id=" + listid;
        Uri uri = null;
        if (type == FAV_TYPE_ONLINE) {
            uri = FavoritesDB.FavoritesOnlineListTable.getContentUri();
        } else {
            uri = FavoritesDB.FavoritesLocalListTable.getContentUri();
        }
        try {
            mContext.getContentResolver().update(uri, cv, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Writes img_url on the list row. FAV_TYPE_ONLINE targets the online lists table, and every
	 * other type targets the local one. A null url is stored as null. Errors are only printed.
	 */
	public void updateFavoritesListImage(int type, int listid, String url) {
    	ContentValues cv = new ContentValues();
        cv.put("img_url", url);
        String where = "list_id=" + listid;
        Uri uri = null;
        if (type == FAV_TYPE_ONLINE) {
            uri = FavoritesDB.FavoritesOnlineListTable.getContentUri();
        } else {
            uri = FavoritesDB.FavoritesLocalListTable.getContentUri();
        }
        try {
            mContext.getContentResolver().update(uri, cv, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only on an exception. Zero deleted rows still gives true.
     */
    private boolean deleteFavoritesLocalListSongFromDbById(int listid, long songid) {
        boolean result = false;
        try {
            String where = "list_id=" + listid + " AND "
                    + "song_id=" + songid;
            int ret = mContext.getContentResolver().delete(FavoritesDB.FavoritesLocalListSongsTable.getContentUri(),
                    where, null);
            result = (ret >= 0);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteFavoritesLocalListSongFromDbById failed. listid: " + listid + ", songid: " + songid,
                    e);
        }

        return result;
    }

    /**
     * Runs on a new thread. Types other than the two list types do nothing. isClearCache also
     * removes the list's songs from the offline cache.
     */
    public void deleteList(final int type, final int listid, final boolean isClearCache, final OnDeleteFavoritesListListener listener) {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                switch (type) {
                    case TYPE_FAVORITES_ONLINE_LIST_SONGS:
                        deleteOnlineList(listid, isClearCache, listener);
                        break;
                    case TYPE_FAVORITES_LOCAL_LIST_SONGS:
                        deleteLocalList(listid, isClearCache, listener);
                        break;
                    default:
                        break;
                }
                
            }
        }).start();
    }

    /**
     * Deletes on the server first. The cached list, its songs and, optionally, their cached files
     * are removed only after the server delete succeeds.
     */
    private void deleteOnlineList(int listid, boolean isClearCache, OnDeleteFavoritesListListener listener) {
        if (listener != null) {
            if (mOnlineHelper.delFavoriteOnlineList(listid)) {
                deleteOnlineListAndSongFromDb(listid, isClearCache);
                listener.onDeleteSuccess(TYPE_FAVORITES_ONLINE_LIST_SONGS, listid);
            } else {
                listener.onError(ERROR_NETWORK);
            }
        }
    }

    /**
     * 删除收藏列表及列表中的歌曲，以及对应的离线缓存
     * @param listid
     */
    private void deleteOnlineListAndSongFromDb(int listid, boolean isClearCache) {
        // 先删除收藏列表项
    	Cursor c = null;
        try {
            // The list row goes first, so the list vanishes from list queries even if a later step
            // throws.
            mContext.getContentResolver().delete(FavoritesDB.FavoritesOnlineListTable.getContentUri(),
                    "list_id=" + listid, null);

            // The song ids must be read before the list-song rows are deleted below, or there
            // would be nothing to pass to the offline cache.
            if(isClearCache){
                c = mContext.getContentResolver()
                        .query(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(), new String[]{"song_id"},
                                "list_id=" + listid, null, null);
                // With no songs, this returns before the final delete, which would match no rows
                // anyway.
                if (c == null || c.getCount() == 0) {
                    return;
                }
                // The cursor count sizes the array exactly, one slot per song row.
                long[] ids = new long[c.getCount()];
                int index = 0;
                while (c.moveToNext()) {
                    ids[index++] = c.getLong(0);
                }
                
                if (ids != null) {
                    OfflineCachingController.getInstance(mContext).deleteFromOfflineCacheBySongIDList(
                            ids, 0, -100L);
                }
            }            
            // Removes the cached song rows of the list, whether or not cached files were cleared.
            mContext.getContentResolver().delete(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
                    "list_id=" + listid, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {c.close();}
        }
    }

    /**
     * 删除本地收藏列表及列表中的歌曲
     * @param listid
     * @param listener
     */
    private void deleteLocalList(final int listid,boolean isClearCache, OnDeleteFavoritesListListener listener) {
        // Purely local: the list row, the optional offline cache removal, the song rows, then
        // onDeleteSuccess. Any exception reports ERROR_DB after whatever steps had already run.
        if(listener != null){
        	Cursor c = null;
            try {
                mContext.getContentResolver().delete(FavoritesDB.FavoritesLocalListTable.getContentUri(),
                        "list_id=" + listid, null);
                 
                if(isClearCache){
                    c = mContext.getContentResolver()
                            .query(FavoritesDB.FavoritesLocalListSongsTable.getContentUri(), new String[]{"song_id"},
                                    "list_id=" + listid, null, null);
                    if (c != null && c.getCount() != 0) {
                        long[] ids = new long[c.getCount()];
                        int index = 0;
                        while (c.moveToNext()) {
                            ids[index++] = c.getLong(0);
                        }
                        
                        if (ids != null) {
                            OfflineCachingController.getInstance(mContext).deleteFromOfflineCacheBySongIDList(
                                    ids, 0, -100L);
                        }
                    }
                }     
                
                mContext.getContentResolver().delete(FavoritesDB.FavoritesLocalListSongsTable.getContentUri(),
                        "list_id=" + listid, null);
                listener.onDeleteSuccess(TYPE_FAVORITES_LOCAL_LIST_SONGS, listid);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(ERROR_DB);
            } finally {
                if (c != null) {c.close();}
            }
        }
    }
    
    /**
     * 将播放列表的歌曲添加到我的收藏中,播放列表数据类型为BaiduMp3MusicFile
     * @param list
     * @param listener
     */
    public void addListToFavorites(final String title, final List<BaiduMp3MusicFile> list,final String res, final String resid, final OnAddFavoriteListener listener) {
        // Does nothing, with no callback, when there is no listener, when the list is null or
        // empty, or when the title is empty.
        if (listener != null && list != null && !list.isEmpty() && !StringUtils.isEmpty(title)) {
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                   // Saving online needs network, login and no only-Wi-Fi block. Otherwise the
                   // songs become a local list, so the same call can produce either kind of list.
                   if (NetworkHelpers.isNetworkAvailable(mContext) && LoginHelper.isLogin() && !forbidByOnlyUseWifi(mContext)) {
                       addListToOnlineFavorites(title, list, res, resid, listener);
                   }else {
                       addListToLocalFavorites(title, list, listener);
                   }
                    
                }
            }).start();
        }
    }
    
	/**
	 * Sends the song ids to the server, which returns the new list. A null reply gives
	 * ERROR_NETWORK, and an mErrorCode equal to ERROR_NOT_LOGIN or ERROR_CLOUD_SPACE_FULL is
	 * passed on. Otherwise the list row and its songs are cached under the server's listid,
	 * success is reported, and UIMain is told about the list id.
	 */
	private void addListToOnlineFavorites(String title,
			List<BaiduMp3MusicFile> list, String res, String resid,
			OnAddFavoriteListener listener) {
		long[] ids = getSongIdsFromBmmfList(list);
        // ids is null only for an empty list, which addListToFavorites already rejects. In that
        // case no callback is made.
        if (ids != null) {
            // 请求我的音乐服务器
            FavoritesList favList = mOnlineHelper.saveToFavoriteList(title, ids, res, resid);
            
            if (favList != null) {
                if (favList.mErrorCode == ERROR_NOT_LOGIN) {//检查是否已经登录，需要传递错误信息
                    listener.onError(ERROR_NOT_LOGIN);
                } else if (favList.mErrorCode == ERROR_CLOUD_SPACE_FULL) {//检查云存储是否已满，需要传递错误信息
                    listener.onError(ERROR_CLOUD_SPACE_FULL);
                }else {
                	// The stored type ONLINE (2) makes later cache-count and cover lookups use the
                	// online list-songs table.
                	favList.type = FAV_TYPE_ONLINE;
                	saveFavoritesOnlineListToDb(favList); // 根据返回返回的列表id，收藏时间，标题，组成收藏列表item加入到数据库表收藏列表中
                	saveOnlineListSongsToDb(favList.listid, list); //将列表歌曲信息加入到数据库表收藏歌曲列表中
                	listener.onAddSuccess(TYPE_FAVORITES_ONLINE_LIST_SONGS, favList.listid);//返回添加成功，和收藏列表ID
                	UIMain.getUIMain().refreshTabNewTips(favList.listid);
                }
            } else {
                listener.onError(ERROR_NETWORK);
            }
        }
	}

    /**
     * Uses the same replace-all-for-one-list batch as the FavoriteSong overload, converting each
     * file first. Each song gets the time of its conversion as favTime.
     */
    private void saveOnlineListSongsToDb(int listid, List<BaiduMp3MusicFile> list) {
        ArrayList<ContentProviderOperation> opretaionList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation opretaion = buildFavoriteOnlineListSongsDeleteOperation(listid);

        opretaionList.add(opretaion);

        if (list != null && !list.isEmpty()) {
            for (BaiduMp3MusicFile song : list) {
                opretaion = buildFavoriteOnlineListSongInsertOperation(convertFavSongFromBmmf(listid,song));
                opretaionList.add(opretaion);
            }
        }

        try {
            mContext.getContentResolver().applyBatch("TingMp3Oemc", opretaionList);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveLocalListSongsToDb", e);
        }
    }
    
    /**
     * mId_1 becomes the song id. favTime is read per call, so songs converted in one loop get
     * equal or rising times.
     */
    private FavoriteSong convertFavSongFromBmmf(int listid,BaiduMp3MusicFile bmmf) {
        FavoriteSong fs = new FavoriteSong();
        fs.listid = listid;
        fs.songId = bmmf.mId_1;
        fs.title = bmmf.mTrackName;
        fs.artist = bmmf.mArtistName;
        fs.album = bmmf.mAlbumName;
        fs.havahigh = bmmf.mHaveHigh;
        fs.charge = bmmf.mCharge;
        fs.allBitrates = bmmf.mAllRates;
        fs.favTime = System.currentTimeMillis();
        return fs;
    }

    /**
     * Collects mId_1 of each file in list order. Returns null for a null or empty list.
     */
    private long[] getSongIdsFromBmmfList(List<BaiduMp3MusicFile> list) {
        long[] ids = null;
        if (list != null && !list.isEmpty()) {
            int size = list.size();
            ids = new long[size];
            int i = 0;
            for (BaiduMp3MusicFile bmmf : list) {
                ids[i++] = bmmf.mId_1;
            }
        }
        return ids;
    }

    /**
     * Fails with ERROR_DB only when generateListId reports -1. The list row gets an id, the
     * current time, the song count, zero cached songs, and type TYPE_FAVORITES_LOCAL_LIST_SONGS
     * (3). Later lookups rely on that type to pick the local tables.
     */
    private void addListToLocalFavorites(String title, List<BaiduMp3MusicFile> list, OnAddFavoriteListener listener) {
        int listid = generateListId();
        if (listid < 0) {
            listener.onError(ERROR_DB);
        } else {
            int type = TYPE_FAVORITES_LOCAL_LIST_SONGS;
            FavoritesList favList = new FavoritesList();
            favList.listid = generateListId();
            favList.title = title;
            favList.favTime = System.currentTimeMillis();
            favList.songCount = list.size();
            favList.cacheCount = 0;
            favList.type = type;
            saveFavoritesLocalListToDb(favList); // 根据返回返回的列表id，收藏时间，标题，组成收藏列表item加入到数据库表收藏列表中
            saveLocalListSongsToDb(favList.listid, list); // 将列表歌曲信息加入到数据库表收藏歌曲列表中
            listener.onAddSuccess(TYPE_FAVORITES_LOCAL_LIST_SONGS, favList.listid);// 返回添加成功，和收藏列表ID
            // The cover comes from a music info lookup for the first song, made after success was
            // already reported.
            if (list != null && list.size() != 0) { // 给收藏列表添加默认图片（列表中的第一首歌）
            	BaiduMp3MusicFile bmf = list.get(0);
            	getFavListImgAndUpdateBySongId(bmf.mId_1, favList.listid, TYPE_FAVORITES_LOCAL_LIST_SONGS);
              }
             UIMain.getUIMain().refreshTabNewTips(favList.listid);
        }
    }
    
    /**
     * 根据歌曲ID，拿到该歌曲封面Url并更新收藏列表封面
     * @param songid : 收藏列表中的歌曲
     * @param listid : 列表封面更新到的收藏列表
     * @param type : 收藏列表类型
     */
    public void getFavListImgAndUpdateBySongId(long songid, int listid, int type ) {
    	// Makes no change when MusicController returns null. type is passed to
    	// updateFavoritesListImage, where only FAV_TYPE_ONLINE selects the online table.
    	Music m = MusicController.getMusicInfo(songid, 0, 1, 1,"");
        if (m != null) {
            updateFavoritesListImage(type, listid, m.mPicSmall);
    	}
	}

	/**
	 * Inserts one list row. Failures are logged, and the caller still reports success.
	 */
	private void saveFavoritesOnlineListToDb(FavoritesList favList) {
       try {
           ContentValues cv = generateContentValuesFromFavList(favList);
           mContext.getContentResolver().insert(FavoritesDB.FavoritesOnlineListTable.getContentUri(), cv);
       } catch (Exception e) {
           LogUtil.e(TAG, "saveFavoritesOnlineListToDb", e);
       }
    }

    /**
     * Inserts one local list row. As with the online variant, failures are only logged.
     */
    private void saveFavoritesLocalListToDb(FavoritesList favList) {
        try {
            ContentValues cv = generateContentValuesFromFavList(favList);
            mContext.getContentResolver().insert(FavoritesDB.FavoritesLocalListTable.getContentUri(), cv);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveFavoritesLocalListToDb", e);
        }
    }

    /**
     * 生成新的本地收藏列表id：现有最大list_id加1，没有列表时为1，失败返回-1
     * @return
     */
    private int generateListId() {
        // Reading list_id in descending order puts the largest id in the first row. Ids freed by
        // deleted lists are reused only when they were the largest. Example: with lists 3 and 7,
        // deleting 7 makes the next id 4.
        int listid = -1;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(FavoritesDB.FavoritesLocalListTable.getContentUri(),
                    new String[] {"list_id"}, null, null,
                    "list_id DESC");
            if (c == null || c.getCount() == 0) {
                listid = 1;
            } else {
                if(c.moveToNext()){
                    listid = c.getInt(0);
                    listid++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listid = -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return listid;
    }
    
    /**
     * 将歌曲加入本地歌单中
     * @param listid 歌单列表id
     * @param list 歌单歌曲列表
     */
    private void saveLocalListSongsToDb(int listid, List<BaiduMp3MusicFile> list) {
        // Replaces the rows of one local list in one batch: a delete by list_id, then one insert
        // per file, built straight from the file. Failures are only logged.
        ArrayList<ContentProviderOperation> opretaionList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation opretaion = buildFavoriteLocalListSongsDeleteOperation(listid);

        opretaionList.add(opretaion);

        if (list != null && !list.isEmpty()) {
            for (BaiduMp3MusicFile song : list) {
                opretaion = buildFavoriteLocalListSongInsertOperation(listid, song);
                opretaionList.add(opretaion);
            }
        }

        try {
            mContext.getContentResolver().applyBatch("TingMp3Oemc", opretaionList);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveLocalListSongsToDb", e);
        }
    }
    
    private ContentProviderOperation buildFavoriteLocalListSongsDeleteOperation(int listid) {
        return ContentProviderOperation.newDelete(FavoritesDB.FavoritesLocalListSongsTable.getContentUri())
                .withSelection("list_id=" + listid, null).build();
    }
    
    private ContentProviderOperation buildFavoriteLocalListSongInsertOperation(int listid, BaiduMp3MusicFile bmmf) {
        ContentValues values = generateLocalListSongContentValuesFromBmmf(listid, bmmf);
        return ContentProviderOperation.newInsert(FavoritesDB.FavoritesLocalListSongsTable.getContentUri())
                .withValues(values).build();
    }

    /**
     * Follows the same cache rule as the other builders: an existing cached file is stored as
     * STATUS_SUCCESS with file_from 1, and any other status is stored as returned. fav_time is the
     * time of the insert.
     */
    private ContentValues generateLocalListSongContentValuesFromBmmf(int listid, BaiduMp3MusicFile bmmf) {
        ContentValues cv = new ContentValues();
        cv.put("song_id", bmmf.mId_1);
        cv.put("list_id", listid);
        cv.put("title", bmmf.mTrackName);
        cv.put("artist", bmmf.mArtistName);
        cv.put("album", bmmf.mAlbumName);
        cv.put("havehigh", bmmf.mHaveHigh);
        cv.put("charge", bmmf.mCharge);
        cv.put("allbitrate", bmmf.mAllRates);
        cv.put("fav_time", System.currentTimeMillis());
        //查询该歌曲是否已经缓存，若缓存避免再添加缓存
        int cache_status = mCacheController.checkItemExist(bmmf.mId_1, bmmf.mTrackName, bmmf.mArtistName, bmmf.mAlbumName);
        if(cache_status == TingMp3DB.OfflineCachingItemColumns.STATUS_FILE_EXSIT){
            cache_status = CloudCacheController.STATUS_SUCCESS;
            cv.put("file_from", 1);
        }
        cv.put("cache_status", cache_status);
        return cv;
    }

    /**
     * 添加一首歌曲到我的收藏中
     * @param bmmf
     * @param listener
     */
    public void addSongToFavorites(final BaiduMp3MusicFile bmmf, final OnAddFavoriteListener listener) {
        // A null file is rejected on the caller's thread. Everything else runs on a new thread,
        // where a positive mId_1 takes the online path and any other id takes the local path.
        if (bmmf == null) { // 收藏歌曲无效
            if (listener != null) {
                listener.onError(ERROR_WRONG_SONG_FILE);
            }
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (bmmf.mId_1 > 0) { // songId大于0的歌曲
                    addOnlineSongToFavorites(bmmf, listener);
                } else { // 本地歌曲收藏
                    addLocalSongToFavorites(bmmf, listener);
                }

            }
        }).start();
        
    }
    
    /**
     * 将本地歌曲添加的收藏在本地数据库, 不能进行网络操作
     * @param bmmf  本地歌曲的Bmmf，包含musicInfoId
     * @param listener
     */
    private void addLocalSongToFavorites(BaiduMp3MusicFile bmmf, OnAddFavoriteListener listener) {
        // An mMusicInfoDbId of -1 is rejected with ERROR_WRONG_SONG_FILE. Any other value,
        // including 0, passes.
        if (bmmf.mMusicInfoDbId == -1) {
            listener.onError(ERROR_WRONG_SONG_FILE);
            return;
        }
        addSongToLocalFavorites(bmmf, listener);
    }
    
    /**
     * 将在线歌曲加入到收藏，并返回回调，在线歌曲加入到收藏需要网络请求，但是也要将歌曲信息存储到数据库中
     * @param bmmf
     * @param listener
     */
    private void addOnlineSongToFavorites(BaiduMp3MusicFile bmmf, OnAddFavoriteListener listener) {
        //有网络并已登录时在线收藏，否则收藏到本地
        if (NetworkHelpers.isNetworkAvailable(mContext) && LoginHelper.isLogin()) {
            // 上传到百度云音乐服务
            addSongToOnlineFavorites(bmmf, listener);
        } else {
            // Without network or login, an online song is stored as a LOCAL favorites row that
            // still carries its song id.
            addSongToLocalFavorites(bmmf, listener);
        }
        //判断是否设置了自动下载
        FavPreferenceController favoriteOnlyWifiController = new FavPreferenceController(mContext);
        // Runs whatever the outcome of the add. When getConfig(-1) is true, the song id is queued
        // through insertToDownloadListBySongIDList.
        if(favoriteOnlyWifiController.getConfig(-1))
        {
            OfflineCachingController.getInstance(mContext).insertToDownloadListBySongIDList(new long[] { bmmf.mId_1 },
                    1, -1L);
        }  
    }
    
    /**
     * 将本地歌曲加入到本地收藏数据库
     * @param bmmf
     * @param listener :
     */
    private void addSongToLocalFavorites(BaiduMp3MusicFile bmmf, OnAddFavoriteListener listener) {
        // Inserts a LOCAL row. A null Uri or any exception gives ERROR_DB. On success, is_faved is
        // set by MusicInfo id when that id is positive, and by song id otherwise.
        try {
            ContentValues cv = generateContentValuesFromBmmf(false, bmmf);
            Uri uri = mContext.getContentResolver().insert(FavoritesDB.FavoritesMusicColumns.getContentUri(), cv);
            if (uri != null) {
                if (bmmf.mMusicInfoDbId > 0) {
                    changeMusicInfoFavStatusByMusicInfoId(bmmf.mMusicInfoDbId, true);
                } else {
                    changeMusicInfoFavStatusBySongId(bmmf.mId_1, true);
                }
                if (listener != null) {
                    listener.onAddSuccess(TYPE_FAVORITES_SONGS, FAVORITES_SONGS_LIST_ID);
                }
            } else {
                if (listener != null) {
                    listener.onError(ERROR_DB);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(ERROR_DB);
            }
        }

    }
    
    /**
     * 将BaiduMp3MusicFile转化为ContentValues，用于存储到数据库
     * @param isOnline
     * @param bmmf
     * @return
     */
    private ContentValues generateContentValuesFromBmmf(boolean isOnline, BaiduMp3MusicFile bmmf) {
        // isOnline picks fav_type ONLINE or LOCAL, and fav_time is the current time. musicinfo_id
        // and path are copied from the file as given.
        ContentValues cv = new ContentValues();
        cv.put("musicinfo_id", bmmf.mMusicInfoDbId);
        cv.put("song_id", bmmf.mId_1);
        cv.put("title", bmmf.mTrackName);
        cv.put("artist_id", bmmf.mAlbumId);
        cv.put("artist", bmmf.mArtistName);
        cv.put("album_id", bmmf.mAlbumId);
        cv.put("album", bmmf.mAlbumName);
        cv.put("havehigh", bmmf.mHaveHigh);
        cv.put("charge", bmmf.mCharge);
        cv.put("allbitrate", bmmf.mAllRates);
        cv.put("fav_type", isOnline ? FAV_TYPE_ONLINE : FAV_TYPE_LOCAL);
        cv.put("fav_time",System.currentTimeMillis());
        cv.put("path", bmmf.mPath);
        //查询该歌曲是否已经缓存，若缓存避免再添加缓存
        int cacheStatus = mCacheController.checkItemExist(bmmf.mId_1, bmmf.mTrackName, bmmf.mArtistName, bmmf.mAlbumName);
        if(cacheStatus == TingMp3DB.OfflineCachingItemColumns.STATUS_FILE_EXSIT){
            cacheStatus = CloudCacheController.STATUS_SUCCESS;
            cv.put("file_from", 1);
        }
        cv.put("cache_status", cacheStatus);
        return cv;
        
    }
    
	/**
	 * Keeps the song's own favTime, so merged rows keep their server or earlier local times.
	 * fav_type follows inCloud.
	 */
	private ContentValues generateContentValuesFromFavSong(FavoriteSong fs) {
		ContentValues cv = new ContentValues();
		cv.put("musicinfo_id", fs.musicinfoId);
		cv.put("song_id", fs.songId);
		cv.put("title", fs.title);
		cv.put("artist", fs.artist);
		cv.put("album", fs.album);
		cv.put("havehigh", fs.havahigh);
		cv.put("charge", fs.charge);
		cv.put("allbitrate", fs.allBitrates);
		cv.put("fav_type", fs.inCloud ? FAV_TYPE_ONLINE: FAV_TYPE_LOCAL);
		cv.put("fav_time", fs.favTime);
		cv.put("path", fs.path);

		// 查询该歌曲是否已经缓存，若缓存避免再添加缓存
		int cache_status = mCacheController.checkItemExist(fs.songId, fs.title,
				fs.artist, fs.album);
		if (cache_status == TingMp3DB.OfflineCachingItemColumns.STATUS_FILE_EXSIT) {
			cache_status = CloudCacheController.STATUS_SUCCESS;
			cv.put("file_from", 1);
		}
		cv.put("cache_status", cache_status);
		return cv;
	}
    
    /**
     * 请求网络添加歌曲到在线收藏夹，同时保存到收藏歌曲列表中
     * @param bmmf
     * @param listener
     * @return
     */
    private boolean addSongToOnlineFavorites(BaiduMp3MusicFile bmmf, OnAddFavoriteListener listener) {
        // Returns false without any callback only for a null file or a song id of zero or less;
        // otherwise it returns true whatever the server says. The request URL carries the song id,
        // login token and session key as query parameters. The row is saved only after
        // BaseObject.isAvailable accepts the reply.
        boolean result = true;
        if (bmmf == null || bmmf.mId_1 <= 0) {
            result = false;
        } else {
            // 拼接请求字符串并请求到百度云数据中心进行收藏
            String bduss = LoginHelper.getInstance().getBduss();
            String token = LoginHelper.getInstance().getLoginToken();
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(WebConfig.getUrlAddMusicToFavorites());
            urlBuilder.append("&songId=").append(bmmf.mId_1);
            urlBuilder.append("&token=").append(token);
            urlBuilder.append("&session_key=").append(bduss);

            BaseObject res = OnlineDataHelper.saveMusicToCloud(urlBuilder.toString());
            if (BaseObject.isAvailable(res)) {
                // 若请求百度音乐云服务成功，则在本地音乐数据库中添加收藏记录
                saveFavoriteSongToDb(bmmf);
                changeMusicInfoFavStatusBySongId(bmmf.mId_1, true);
                if (listener != null) {
                    listener.onAddSuccess(TYPE_FAVORITES_SONGS, FAVORITES_SONGS_LIST_ID);
                }
            } else {
                if (listener != null) {
                    // The server's own error code is passed on, not one of this class's constants.
                    listener.onError(res.getErrorCode());
                }
            }
        }
        return result;
    }
    
    /**
     * Inserts an ONLINE row. Failures are printed, and the caller still reports success.
     */
    private void saveFavoriteSongToDb(BaiduMp3MusicFile bmmf) {
        try {
            ContentValues cv = generateContentValuesFromBmmf(true, bmmf);
            mContext.getContentResolver().insert(FavoritesDB.FavoritesMusicColumns.getContentUri(), cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有的收藏列表，包括默认列表、在线列表和用户创建的本地列表
     * @param listener
     */
    public void getAllFavoritesList(final OnGetFavoritesListsListener listener) {
        // Runs on a new thread. The listener may be called once or twice.
        new Thread(new Runnable() { 
            @Override
            public void run() {
                getAllFavoritesListInternal(listener);
            }
        }).start();
    }
    
    /**
     * The first callback holds the built-in favorites entry, then cached online lists (logged in
     * only) and local lists, each newest first. When allowed, the server lists are fetched next. A
     * null reply, or one equal to the cache by isSameFavList, ends there. Otherwise the online
     * lists table is replaced and a second callback sends the same built-in entry, the server
     * lists and the cached local lists.
     */
    private void getAllFavoritesListInternal(OnGetFavoritesListsListener listener) {
        if (listener != null) {            
            ArrayList<FavoritesList> list = new ArrayList<FavoritesList>();
            // 首先添加系统收藏列表
            FavoritesList favoriteList = generateFavoritesList();
            list.add(favoriteList);
            // 然后添加数据库中缓存的云端收藏列表和本地收藏列表，登陆后再从网络获取云端收藏列表并同步至手机数据库
            ArrayList<FavoritesList> onlineList = getFavoritesListsFromDb(true);
            if (onlineList != null && !onlineList.isEmpty()) {
                list.addAll(onlineList);
            }
            ArrayList<FavoritesList> localList = getFavoritesListsFromDb(false);
            if (localList != null && !localList.isEmpty()) {
                list.addAll(localList);
            }
            if(listener != null){
                listener.onGetFavoritesLists(list);
            }
            // Requires a logged-in user, and refuses mobile data when only-Wi-Fi is set.
            if (LoginHelper.isLogin() && !forbidByOnlyUseWifi(mContext)) { // 已经登录并且允许网络连接
                ArrayList<FavoritesList> newList = new ArrayList<FavoritesList>();
                // Reuses the built-in entry object from the first callback, so its counts are not
                // read again.
                newList.add(favoriteList);
                //从网络获取最新列表.获取最新数据
                ArrayList<FavoritesList> newOnlineList;
                try {
                    newOnlineList = getAllFavoritesListsFromNetwork();
                    if (newOnlineList != null) { // 为null时直接返回
                        if (isSameFavList(newOnlineList, onlineList)) {
                            LogUtil.d(TAG, "datas in db is same with datas in cloud");
                        } else {
                            // Replaces every cached online list row, also when the server returns
                            // none.
                            saveToFavoritesListDb(newOnlineList);
                            if (newOnlineList != null && !newOnlineList.isEmpty()) {
                                newList.addAll(newOnlineList);
                            }
                            if (localList != null && !localList.isEmpty()) {
                                newList.addAll(localList);
                            }//更新收藏列表
                            if (listener != null) {
                                listener.onGetFavoritesLists(newList);
                            }
                        }
                    }
                } catch (RequestException e) {
                    LogUtil.e(TAG, "getAllFavoritesList", e);
                }
            }
        }
    }
    
    /**
     * 获取收藏列表的数目，不包括“我收藏的歌曲”数目
     * @param isOnline
     * @return
     */
    public int getFavoriteListCount(boolean isOnline){
        // Counts rows in the online or local lists table. Online lists count as 0 when logged out.
        // A null cursor or an exception gives 0.
        int result = 0;
        if (isOnline && !LoginHelper.isLogin()) {
           result = 0;
        } else {
            Cursor c = null;
            try {
                Uri uri = null;
                if (isOnline) {
                    uri = FavoritesDB.FavoritesOnlineListTable.getContentUri();
                } else {
                    uri = FavoritesDB.FavoritesLocalListTable.getContentUri();
                }
                c = mContext.getContentResolver().query(uri, null, null, null, 
                        "fav_time DESC");
                if (c == null) {
                    return result;
                }
                result = c.getCount();
            } catch (Exception e) {
            	LogUtil.e(TAG, "getFavoritesOnlineLists", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return result;
    }
    
    /**
     * 获取总的收藏列表个数
     * @return
     */
    public int getFavoriteListCount(){
        // The online count is 0 when logged out, so the total is then just the local lists.
        int result = 0;
        int localCount = 0;//LOCAL列表
        result += getFavoriteListCount(true); //ONLINE列表
        localCount = getFavoriteListCount(false);
        result += localCount;
        return result;
    }
    
    /**
     * True when both are null, or when both have the same size and every new item finds an old
     * item with its listid whose type, songCount, title and ImageUrl are equal. Order does not
     * matter. Example: [A id1, B id2] against [B id2, A id1] with the same fields is true. A
     * changed title, or an id missing from the old list, gives false. One null and one non-null
     * gives false.
     */
    private boolean isSameFavList(ArrayList<FavoritesList> newList,
            ArrayList<FavoritesList> oldList) {
        boolean result = false;
        if (newList == null && oldList == null) {
            result = true;
        } else if (newList != null && oldList != null && newList.size() == oldList.size()) {
            result = true;
            int size = newList.size();
            for (int i = 0; i < size; i++) {
                FavoritesList newListItem = newList.get(i);
                boolean havMatch = false;
                for (FavoritesList oldListItem : oldList) {
                    if (newListItem.listid == oldListItem.listid) {
                        havMatch = true;
                        if (newListItem.type != oldListItem.type 
                            || newListItem.songCount != oldListItem.songCount
                            || !newListItem.title.equals(oldListItem.title)
                            || !newListItem.ImageUrl.equals(oldListItem.ImageUrl)) {
                            result = false;
                            break;
                        }
                    }
                }
                if (!result || !havMatch) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns null when the helper returns null, and an empty list when the server has no lists.
     * Each item is converted, given a cover Uri and a cached-song count from the online list-songs
     * table, then sorted newest first.
     */
    private ArrayList<FavoritesList> getAllFavoritesListsFromNetwork() throws RequestException {
        // 从网络获取最新列表
        List<FavoriteLists.FavoriteListsItem> lists = mOnlineHelper.getAllFavoritesLists();

        ArrayList<FavoritesList> result = null;
        if (lists == null) {
            result = null;
        } else {
            result = new ArrayList<FavoritesList>();
            if (!lists.isEmpty()) {
                for (FavoriteLists.FavoriteListsItem item : lists) {
                    LogUtil.d(TAG, "title: " + item.title + ", favTime: " + item.create_time);
                    FavoritesList list = convertToFavoritesList(item);
                    // imageuri is a cache-key Uri built from the first cached song of the list,
                    // separate from ImageUrl, which holds the server's picture address.
                    list.imageuri = getFavoritesListImageUri(FAV_TYPE_ONLINE, list.listid);
                    // FAV_TYPE_ONLINE has the same value as TYPE_FAVORITES_ONLINE_LIST_SONGS, so
                    // this counts rows in the online list-songs table.
                    list.cacheCount = getFavoritesCachedCount(FAV_TYPE_ONLINE, list.listid);
                    result.add(list);
                }
                sortFavoriteListsByFavTime(result);
                for(FavoritesList item : result){
                	LogUtil.d(TAG, "title: " + item.title + ", favTime: " + item.favTime);
                }
                result = sortFavoriteListsByFavTime(result);
            }
        }

        return result;
    }
    
    /**
     * Sorts in place, newest favTime first. The explicit comparison works for any long values,
     * where subtracting and casting to int would not. Null lists and lists of 0 or 1 items come
     * back unchanged.
     */
    private ArrayList<FavoriteSong> sortFavoriteListSongsByFavTime(ArrayList<FavoriteSong> songs) {
        if(songs != null && songs.size()> 1) {
            Collections.sort(songs, new Comparator<FavoriteSong>() {

                @Override
                public int compare(FavoriteSong lhs, FavoriteSong rhs) {
                    return (lhs.favTime > rhs.favTime ? -1 : (lhs.favTime < rhs.favTime ? 1 : 0));
                }
            });
        }
        return songs;
    }

    /**
     * Same newest-first, in-place ordering as the song sort, applied to lists by their favTime.
     */
    private ArrayList<FavoritesList> sortFavoriteListsByFavTime(ArrayList<FavoritesList> songs) {
        if(songs != null && songs.size()> 1) {
            Collections.sort(songs, new Comparator<FavoritesList>() {

                @Override
                public int compare(FavoritesList lhs, FavoritesList rhs) {
                    return (lhs.favTime > rhs.favTime ? -1 : (lhs.favTime < rhs.favTime ? 1 : 0));
                }
            });
        }
        return songs;
    }

    /**
     * id and song_count arrive as text and go through Integer.parseInt, which throws
     * NumberFormatException on non-numeric text. The caller catches only RequestException.
     * create_time becomes favTime, and pic_180 becomes ImageUrl.
     */
    private FavoritesList convertToFavoritesList(FavoriteLists.FavoriteListsItem list) {
        FavoritesList result = new FavoritesList();
        result.listid = Integer.parseInt(list.id);
        result.title = list.title;
        result.songCount = Integer.parseInt(list.song_count);
        result.favTime = list.create_time;
        result.type = FAV_TYPE_ONLINE;
        result.ImageUrl = list.pic_180;
        return result;
    }

    /**
     * Deletes all online list rows and inserts the given ones in one batch. Each item's type is
     * forced to ONLINE first, which changes the caller's objects.
     */
    private void saveToFavoritesListDb(ArrayList<FavoritesList> favList) {
        ArrayList<ContentProviderOperation> opretaionList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation opretaion = buildFavoriteOnlineListDeleteOperation();

        opretaionList.add(opretaion);

        if (favList != null && !favList.isEmpty()) {
            for (FavoritesList list : favList) {
                list.type = FAV_TYPE_ONLINE;
                opretaion = buildFavoriteOnlineListInsertOperation(list);
                opretaionList.add(opretaion);
            }
        }

        try {
            mContext.getContentResolver().applyBatch("TingMp3Oemc", opretaionList);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveToFavoritesDb", e);
        }
    }

    private ContentProviderOperation buildFavoriteOnlineListDeleteOperation() {
        return ContentProviderOperation.newDelete(FavoritesDB.FavoritesOnlineListTable.getContentUri()).build();
    }

    private ContentProviderOperation buildFavoriteOnlineListInsertOperation(FavoritesList list) {
        ContentValues values = generateContentValuesFromFavList(list);
        return ContentProviderOperation.newInsert(FavoritesDB.FavoritesOnlineListTable.getContentUri())
                .withValues(values).build();
    }

    /**
     * cache_count and img_url are copied from the object. For server lists, cacheCount was already
     * filled from the list-songs table.
     */
    private ContentValues generateContentValuesFromFavList(FavoritesList list) {
        ContentValues cv = new ContentValues();
        cv.put("list_id", list.listid);
        cv.put("title", list.title);
        cv.put("fav_type", list.type);
        cv.put("fav_time", list.favTime);
        cv.put("song_count", list.songCount);
        cv.put("cache_count", list.cacheCount);
        cv.put("img_url", list.ImageUrl);
        return cv;
    }

    /**
     * Built-in entry for single-song favorites: list id FAVORITES_SONGS_LIST_ID, a fixed title,
     * favTime 0 and type FAV_TYPE_LOCAL. Its song count, cached count and cover are read from the
     * favorites table. TYPE_FAVORITES_SONGS, passed for the cached count, equals FAV_TYPE_LOCAL.
     */
    private FavoritesList generateFavoritesList() {
		FavoritesList result = new FavoritesList();
		result.type = FAV_TYPE_LOCAL;
		result.listid = FAVORITES_SONGS_LIST_ID;
		result.title = "\u6211\u6536\u85cf\u7684\u5355\u66f2";
		result.songCount = getFavoritesSongsCount();
		result.cacheCount = getFavoritesCachedCount(TYPE_FAVORITES_SONGS,
				FAVORITES_SONGS_LIST_ID);
		result.favTime = 0;
		result.imageuri = getFavoritesSongImageUri();
		return result;

    }

    /**
     * Counts rows, not distinct songs. When logged in, a song with both a LOCAL and an ONLINE row
     * counts twice. When logged out, only LOCAL rows count.
     */
    public int getFavoritesSongsCount() {
        int result = 0;
        Cursor c = null;
        try {
        	String where = null;
        	if (!LoginHelper.isLogin()) { // 未登陆, 只查询local的数据
        		where = "fav_type=" + FAV_TYPE_LOCAL;
            }
            c = mContext.getContentResolver().query(FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[] {"_id"}, where, null, null);
            if (c == null) {
                return result;
            }
            result = c.getCount();
            return result;
        } catch (Exception e) {
            LogUtil.e(TAG, "getFavoritesSongsCount", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
    
    /**
     * Counts rows whose cache_status is 200 in the table chosen by type: 1 is the favorites table
     * (LOCAL only when logged out), 2 the online list songs and 3 the local list songs, the last
     * two filtered by list_id. Any other type returns 0 without a query. Example: type 3 with
     * listid 5 builds cache_status=200 AND list_id=5.
     */
    public int getFavoritesCachedCount(int type, long listid) {
    	StringBuilder where = new StringBuilder();
    	Uri uri = null;
    	where.append("cache_status").append("=").append(200);
    	switch (type) {
    		case TYPE_FAVORITES_SONGS:
    			uri = FavoritesDB.FavoritesMusicColumns.getContentUri();
    			if (!LoginHelper.isLogin()) { // 未登陆, 只查询local的数据
    				where.append(" AND ").append("fav_type").append("=").append(FAV_TYPE_LOCAL);
    			}
    			break;
    		case TYPE_FAVORITES_ONLINE_LIST_SONGS:
    			uri = FavoritesDB.FavoritesOnlineListSongsTable.getContentUri();
    			where.append(" AND ").append("list_id").append("=").append(listid);
    			break;
    		case TYPE_FAVORITES_LOCAL_LIST_SONGS:
    			uri = FavoritesDB.FavoritesLocalListSongsTable.getContentUri();
    			where.append(" AND ").append("list_id").append("=").append(listid);
    			break;
    		default:
    			return 0;
    	}
    	
    	return getCount(uri, where.toString());
    }
    
    /**
     * Returns the cursor's row count, or 0 for a null cursor or an exception.
     */
    private int getCount(Uri uri, String where) {
    	int result = 0;
    	Cursor c = null;
    	 try {
             c = mContext.getContentResolver().query(uri, new String[] {"_id"}, 
            		 where, null, null);
             if (c == null) {
                 return result;
             }
             result = c.getCount();
             return result;
         } catch (Exception e) {
             LogUtil.e(TAG, "getFavoritesSongsCount", e);
         } finally {
             if (c != null) {
                 c.close();
             }
         }
    	return result;
	}
    
    private Uri getFavoritesSongImageUri() {
        Uri result = null;
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[] {"title", "album", "artist" }, null, null,
                    "fav_time DESC");
            if (c == null) {
                return result;
            }
            if (c.moveToFirst()) { // 使用收藏歌曲的第一首歌曲
                String album = c.getString(1);
                String artist = c.getString(2);
                String imagepath = MusicImageLoader.getInstance().getDiskImagePath(artist,album);
                if(StringUtils.isEmpty(imagepath)){
                	result = null;
                }else{
                	result = Uri.parse("file://" + imagepath);
                }
                
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getFavoritesSongsCount", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
    
    /**
     * FAV_TYPE_ONLINE reads the online list songs, 3 reads the local list songs, and any other
     * type returns null. The first row of the unordered query supplies the key. A null artist,
     * album or title becomes the text null inside the key, for example null;B;C; for a missing
     * artist.
     */
    private Uri getFavoritesListImageUri(int type, int listid) {
		Cursor c = null;
		Uri uri = null;
		try {
			Uri dbUri;
			if (type == FAV_TYPE_ONLINE) {
				dbUri = FavoritesDB.FavoritesOnlineListSongsTable
						.getContentUri();
			} else if (type == TYPE_FAVORITES_LOCAL_LIST_SONGS) {
				dbUri = FavoritesDB.FavoritesLocalListSongsTable
						.getContentUri();
			} else {
				return null;
			}
			c = mContext.getContentResolver().query(dbUri,new String[] { "title",
									"album",
									"artist" },"list_id"
									+ "=" + listid, null, null);
			if (c == null) {
				return null;
			}
			if (c.moveToFirst()) { // 使用收藏歌曲的第一首歌曲
				String title = c.getString(0);
				String album = c.getString(1);
				String artist = c.getString(2);
				// 使用 artist;album;title; 作为图片key
				String imagepath = new StringBuilder(String.valueOf(artist)).append(";").append(album).append(";").append(title).append(";").toString();
				if (StringUtils.isEmpty(imagepath)) {
					uri = null;
				} else {
					LogUtil.e(TAG, imagepath);
					uri = Uri.parse(imagepath);
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "getFavoritesSongsCount", e);
			uri = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return uri;
	}

    /**
     * 根据给定收藏类型type获取收藏列表
     * 
     * @param isOnline
     *            : true 为在线收藏，false为本地收藏
     * @return
     */
    private ArrayList<FavoritesList> getFavoritesListsFromDb(boolean isOnline) {
        // Online lists are hidden when logged out. Returns null on a null cursor or any exception,
        // dropping rows already read. Each row's stored fav_type, 2 for server lists and 3 for
        // local lists, selects the song table used for its cached count and cover.
        ArrayList<FavoritesList> list = null;
        if (isOnline && !LoginHelper.isLogin()) {
           list = null;
        } else {
            Cursor c = null;
            try {
                Uri uri = null;
                if (isOnline) {
                    uri = FavoritesDB.FavoritesOnlineListTable.getContentUri();
                } else {
                    uri = FavoritesDB.FavoritesLocalListTable.getContentUri();
                }
                c = mContext.getContentResolver().query(uri, null, null, null, 
                        "fav_time DESC");
                if (c == null) {
                    return null;
                }
                list = new ArrayList<FavoritesList>();
                while (c.moveToNext()) {
                    FavoritesList item = generateFavoritesListObject(c);
                    if(item != null){
                        // The stored cache_count column is replaced here by a live count of cached
                        // songs.
                        item.cacheCount = getFavoritesCachedCount(item.type, item.listid);
                        item.imageuri = getFavoritesListImageUri(item.type, item.listid);
                        list.add(item);
                    }
                }
            } catch (Exception e) {
            	LogUtil.e(TAG, "getFavoritesOnlineLists", e);	
            	list = null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return list;
    }

    /**
     * Reads the stored list columns. imageuri is left for the caller to fill in.
     */
    private FavoritesList generateFavoritesListObject(Cursor c) {
        FavoritesList list = null;
        if (c == null) {
            list = null;
        } else {
            list = new FavoritesList();
            list.listid = c.getInt(c.getColumnIndexOrThrow("list_id"));
            list.title = c.getString(c.getColumnIndexOrThrow("title"));
            list.songCount = c.getInt(c.getColumnIndexOrThrow("song_count"));
            list.cacheCount = c.getInt(c.getColumnIndexOrThrow("cache_count"));
            list.favTime = c.getLong(c.getColumnIndexOrThrow("fav_time"));
            list.type = c.getInt(c.getColumnIndexOrThrow("fav_type"));
            list.ImageUrl = c.getString(c.getColumnIndexOrThrow("img_url"));
        }
        return list;
    }

    @Deprecated
    public void renameFavoritesList(final int type, final int listid, final String name, final OnRenameFavoritesListListener listener) {
    }

	/**
	 * Writes the status on every row whose song_id is among the ids, in all three song tables,
	 * whatever file_from holds. The text from getIdScopeString is placed inside IN (...). Errors
	 * are only printed, and a failure skips the remaining updates.
	 */
	public void updateCacheStatus(long[] ids, int cacheStatus) {
		try {
			// 修改收藏表中缓存状态信息
			String scope = OfflineCachingController.getIdScopeString(ids);
			ContentValues cv = new ContentValues();
			cv.put("cache_status", cacheStatus);
			mContext.getContentResolver().update(
					FavoritesDB.FavoritesMusicColumns.getContentUri(),
					cv,
					"song_id IN (" + scope
							+ ")", null);
			mContext.getContentResolver().update(
					FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
					cv,
					"song_id IN ("
							+ scope + ")", null);
			mContext.getContentResolver().update(
					FavoritesDB.FavoritesLocalListSongsTable.getContentUri(),
					cv,
					"song_id IN ("
							+ scope + ")", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * 更新离线缓存的收藏歌曲的状态
     * @param ids : 离线缓存歌曲id
     * @param cacheStatus
     */
    public void updateOfflineCacheStatus(long ids[], int cacheStatus) {
        // Works like the array form of updateCacheStatus, but only rows with file_from 0 change.
        // Rows stored with file_from 1, or with no file_from value, keep their status, since a
        // NULL column never equals 0 in SQL.
        try {
            // 修改收藏表中离线缓存歌曲的缓存状态信息
            String scope = OfflineCachingController.getIdScopeString(ids);
            ContentValues cv = new ContentValues();
            cv.put("cache_status", cacheStatus);
            
            mContext.getContentResolver().update(
                    FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    cv,
                    "song_id IN (" + scope
                            + ")AND (file_from = 0)", null);
            mContext.getContentResolver().update(
                    FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
                    cv,
                    "song_id IN ("
                            + scope + ")AND (file_from = 0)", null);
            mContext.getContentResolver().update(
                    FavoritesDB.FavoritesLocalListSongsTable.getContentUri(),
                    cv,
                    "song_id IN ("
                            + scope + ")AND (file_from = 0)", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Ids of zero or less are ignored. Besides cache_status, the favorites row is unlinked from
	 * MusicInfo (musicinfo_id -1) whatever its fav_type. The list tables only get cache_status.
	 */
	public void updateCacheStatus(long songid, int cacheStatus) {
		try {
			if (songid <= 0) {
				return;
			}
			ContentValues cv = new ContentValues();
			// 无论更新的歌曲是否为本地收藏的，都直接将其对应的musicinfo_id标记为-1
			cv.put("cache_status", cacheStatus);
			cv.put("musicinfo_id", -1);
			mContext.getContentResolver().update(
					FavoritesDB.FavoritesMusicColumns.getContentUri(), cv,
					"song_id=" + songid,
					null);

			// 同时修改列表中的缓存状态
			ContentValues cv1 = new ContentValues();
			cv1.put("cache_status", cacheStatus);
			mContext.getContentResolver().update(
					FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
					cv1,
					"song_id="
							+ songid, null);
			mContext.getContentResolver().update(
					FavoritesDB.FavoritesLocalListSongsTable.getContentUri(),
					cv1,
					"song_id="
							+ songid, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * update收藏表中歌曲的下载状态
     * 
     * @param songid 歌曲id
     * @param cacheStatus 状态
     * @param fromOffline update是否来自离线通知
     */
    public void updateCacheStatus(long songid, int cacheStatus, boolean fromOffline) {
        // file_from becomes 0 when the update comes from the offline cache and 1 otherwise. That
        // value decides whether updateOfflineCacheStatus and removeAllCacheStatus will touch the
        // row later. The song id is not checked here.
        try {
            ContentValues cv = new ContentValues();
            //无论更新的歌曲是否为本地收藏的，都需要将其对应的musicinfo_id标记为-1
            cv.put("cache_status", cacheStatus);
            cv.put("musicinfo_id", -1);
            cv.put("file_from", fromOffline == true ? 0 : 1);
            mContext.getContentResolver().update(FavoritesDB.FavoritesMusicColumns.getContentUri(), cv,
                    "song_id=" + songid, null);
            
            //同时修改列表中的缓存状态
            ContentValues cv1 = new ContentValues();
            cv1.put("cache_status", cacheStatus);
            cv1.put("file_from", fromOffline == true ? 0 : 1);
            mContext.getContentResolver().update(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(), cv1,
                    "song_id=" + songid, null);
            mContext.getContentResolver().update(FavoritesDB.FavoritesLocalListSongsTable.getContentUri(), cv1,
                    "song_id=" + songid, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * update收藏表中所有离线下载过的歌曲的下载状态-1
     * 
     */
    public void removeAllCacheStatus() {
        // Resets cache_status to -1 only on rows with file_from 0, in all three song tables. Rows
        // with file_from 1 or no value keep their status.
        try {
            ContentValues cv = new ContentValues();
            cv.put("cache_status", -1);
            mContext.getContentResolver().update(FavoritesDB.FavoritesMusicColumns.getContentUri(), cv,
                    "file_from = 0", null);
            mContext.getContentResolver().update(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(), cv,
            		"file_from = 0", null);
            mContext.getContentResolver().update(FavoritesDB.FavoritesLocalListSongsTable.getContentUri(), cv,
            		"file_from = 0", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
	 * 判断歌曲是否已经加入收藏夹，如果在线则根据songid判断，如果本地则根据musicInfoId判断
	 * 
	 * @param songid
	 * @param musicInfoId
	 * @return
	 */
    public static boolean isFaved(Context context, long songid,
			long musicInfoId) {
		// A positive songid alone decides the answer. Otherwise the MusicInfo id is used.
		if (songid > 0) {
			return isFavedBySongId(context, songid);
		} else {
			return isFavedByMusicInfoId(context, musicInfoId);
		}
	}
    

	/**
	 * When logged out, only LOCAL rows count, so a song favorited only online reads as not
	 * favorited. Errors give false.
	 */
	public static boolean isFavedBySongId(Context context, long songid) {
		boolean result = false;
		Cursor c = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append("song_id").append("=").append(songid);
			if (!LoginHelper.isLogin()) { // 未登陆, 只查询local的数据
				where.append(" AND ").append("fav_type").append("=").append(FAV_TYPE_LOCAL);
	        }
			c = context.getContentResolver().query(
					FavoritesDB.FavoritesMusicColumns.getContentUri(),
					new String[] { "song_id" },
					where.toString(), null, 
					null);
			if (c != null && c.getCount() > 0) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Has no login filter: any favorites row with this MusicInfo id counts.
	 */
	private static boolean isFavedByMusicInfoId(Context context, long id) {
		boolean result = false;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					FavoritesDB.FavoritesMusicColumns.getContentUri(),
					new String[] { "song_id" },
					"musicinfo_id=" + id,
					null, 
					null);
			if (c != null && c.getCount() > 0) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}
    
    /**
     * 清空用户在线收藏数据
     * @param context
     */
    public static void clearUserFavoriteData(final Context context){
        // Deletes on a new thread and returns at once. It removes ONLINE favorites rows, every
        // online list song and every online list, and leaves LOCAL rows and local lists in place.
        // A failure skips the remaining deletes.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {  //清除在线收藏歌曲及在线收藏列表
                    context.getContentResolver().delete(FavoritesDB.FavoritesMusicColumns.getContentUri(),
                            "fav_type=" + FAV_TYPE_ONLINE, null);
                    context.getContentResolver().delete(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
                            null, null);
                    context.getContentResolver().delete(FavoritesDB.FavoritesOnlineListTable.getContentUri(),
                            null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
       
    }

    /**
     * 判断给定的songid是否在在线收藏列表中
     */
    public static boolean isInCloud(Context context, long songId) {
        // True when the song has an ONLINE favorites row or is in any cached online list. The
        // first cursor is closed before the variable is reused for the second query, and finally
        // closes whichever cursor is open, including after the early return.
        boolean result = false;
        Cursor c = null;
        try {
            String where = "song_id=" + songId + " AND "
                    + "fav_type=" + FAV_TYPE_ONLINE;
            c = context.getContentResolver().query(
                    FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[]{"_id"}, where, null, null);
            if (c != null && c.getCount() > 0) {
                result = true;
                return result;
            }
            if (c != null) {
                c.close();
            }
            where = "song_id=" + songId;
            c = context.getContentResolver().query(
                    FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
                    new String[]{"_id"}, where, null, null);
            if (c == null) {
                return result;
            }

            int count = c.getCount();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isInCloud, songid: " + songId, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * 获取用户收藏的所有在线歌曲的id，包括我收藏的在线歌曲和各列表中收藏的在线歌曲
     */
    public static ArrayList<Long> getAllUserFavSongId(Context context) {
        // Collects ids from ONLINE favorites rows, then from every online list song, in that
        // order. A song in both places appears twice. Returns null on an exception.
        ArrayList<Long> idlist = new ArrayList<Long>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[] {"song_id"},
                    "fav_type=" + FAV_TYPE_ONLINE,
                    null, null);
            while (c != null && c.moveToNext()) {
                idlist.add(c.getLong(0));
            }

            if (c != null)
                c.close();

            c = context.getContentResolver().query(
                    FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(),
                    new String[] {"song_id"}, null, null,
                    null);
            while (c != null && c.moveToNext()) {
                idlist.add(c.getLong(0));
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "getAllUserFavSongId", e);
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return idlist;
    }
    
    public static int getOnlineFavoriteSongCout(Context context) {
    	// Counts ONLINE favorites rows. Returns 0 for a null context, a null cursor or an
    	// exception.
    	int count = 0;
    	if (context == null) {
			return count;
		}
    	
    	Cursor c = null;
    	try {
    		c = context.getContentResolver().query(
                    FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[] {"song_id"},
                    "fav_type=" + FAV_TYPE_ONLINE,
                    null, null);
			return c == null ? count : c.getCount();
		} catch (Exception e) {
			 LogUtil.e(TAG, "getAllUserFavSongId", e);
		} finally {
			if (c != null) {c.close();}
		}
    	
    	return count;
		
	}

    public interface OnRenameFavoritesListListener {

        public void onRenameSuccess();

        public void onError(int errorCode);
    }

    /**
     * Single-song adds report TYPE_FAVORITES_SONGS with FAVORITES_SONGS_LIST_ID. List adds report
     * the list type and the new list id. Success is reported from the worker thread started by the
     * add method.
     */
    public interface OnAddFavoriteListener {

        public void onAddSuccess(int type, int listid);

        public void onError(int errorCode);
    }

    /**
     * Used by deleteList. onDeleteSuccess reports the list type and id.
     */
    public interface OnDeleteFavoritesListListener {
        public void onDeleteSuccess(int type, int listid);

        public void onError(int errorCode);
    }

    /**
     * May be called twice per request: cached rows first, then server data. For list requests,
     * songs can be null when the database read fails.
     */
    public interface OnGetFavoritesSongsListener {
        public void onGetFavoritesSongs(int type, int listId, ArrayList<FavoriteSong> songs);

        public void onError(int errorCode);
    }

    /**
     * remainlist is read again from the database after the delete.
     */
    public interface OnDeleteFavoritesSongListener {

        public void onDeleteSuccess(int type, int listid, ArrayList<FavoriteSong> remainlist);

        public void onError(int errorCode);
    }

    /**
     * Called once or twice by getAllFavoritesList. The first element is always the built-in
     * favorites entry.
     */
    public interface OnGetFavoritesListsListener {

        public void onGetFavoritesLists(ArrayList<FavoritesList> lists);
    }
    
    private static boolean forbidByOnlyUseWifi(Context context) {
        // True only when the device is on mobile data and the only-Wi-Fi preference is on.
        return NetworkHelpers.isUsingMobileNetwork(context) && (PreferencesController.getInstance().getOnlyUseWifi());
    }
	
	public static boolean isOnlineFav(Context context, long songId) {
		// Negative ids and a null context give false. Only the first matching row's fav_type is
		// checked, so a song with both LOCAL and ONLINE rows depends on row order. No row leaves
		// the LOCAL default and gives false. Errors give false.
		boolean isOnlineFav = false;
		if (songId < 0 || context == null) return isOnlineFav;
		
		int favType = FAV_TYPE_LOCAL;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
                    FavoritesDB.FavoritesMusicColumns.getContentUri(),
                    new String[] {"fav_type"},
                    "song_id=" + songId,
                    null, null);
			if (c != null && c.moveToFirst()) {
				favType = c.getInt(0);
			}
		} catch (Exception e) {
			 LogUtil.e(TAG, "getAllUserFavSongId", e);
			 return false;
		} finally {
			if (c != null) {c.close();}
		}
		
		isOnlineFav = favType == FAV_TYPE_ONLINE;
		
		return isOnlineFav;
	}
	
}
