/*
 * Caches songs for offline play. Public methods post Messages to one HandlerThread, whose
 * handleMessage runs each insert, delete, status check, migration and clear request in turn, while
 * the downloads run as OfflineCachingDownloadRunnable tasks on a one-thread pool. The
 * offline-caching table behind TingMp3DB's content URI holds each song's lasting state (pending
 * 190, running 192, success 200). mTaskMap and mFileMap hold the in-memory view of the tasks that
 * have been started. The runnables report back through mStatusListener, which updates row status,
 * renames finished ".part" files, registers them in the music library and forwards events to the
 * registered listeners. Per-list progress is worked out from pending rows and pushed to
 * SongListOfflineProgressListener objects; mDuplicateListMap tracks songs that more than one list
 * asked for.
 */
package com.baidu.music.logic.offlinecaching;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import java.util.LinkedHashMap;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.lyric.GetLyricImageTask;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.equalizer.EqualizerController;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements Handler.Callback so that the Handler built in startLooper, with this object as its
 * callback, sends every posted message to handleMessage on the controller thread.
 */
public class OfflineCachingController implements Handler.Callback {

    private static final String TAG = "OfflineCachingController";
    /**
     * Results of checkCacheExist: -1 means no usable copy, 0 means a row exists but is not
     * finished, and 1 means a finished file is on disk.
     */
    private static final int NOT_IN_CACHE = -1;
    private static final int IN_CACHE_UNCOMPLETE = 0;
    private static final int IN_CACHE_COMPLETE = 1;

    /**
     * Singleton created lazily by getInstance; it keeps the first Context passed in for its whole
     * life.
     */
    private static OfflineCachingController mInstance = null;
    private Context mContext;

    public static final int TYPE_ALL = 0;
    public static final int TYPE_RECENT = 1;
    public static final int TYPE_FAV = 2;
    public static final int TYPE_RECENT_PLAY = 4;
    
    /**
     * Message codes dispatched in handleMessage. They must stay distinct because they are switch
     * case labels: CHECK_ALL is 5 + 1 = 6 and DELETE_ALL_CACHE is 6 + 1 = 7, both apart from
     * DELETE_UNFINISHED at 5.
     */
    private static final int MESSAGE_TYPE_ADD = 0;
    private static final int MESSAGE_TYPE_STOP_ALL_CACHING = 1;
    private static final int MESSAGE_TYPE_DELETE = 2;
    private static final int MESSAGE_TYPE_CHECK_ALL = 5 + 1;
    private static final int MESSAGE_TYPE_DELETE_ALL_CACHE = 6 + 1;

    private static final int MESSAGE_TYPE_ADD_BY_SONGID = 10;
    private static final int MESSAGE_TYPE_ADD_BY_SONGID_LIST = 11;
    private static final int MESSAGE_TYPE_ADD_BY_SONGID_ARRAYLIST = 12;

    private static final int MESSAGE_TYPE_GET_CACHE_STATUS_BY_SONGID_LIST = 14;

    public static final int TYPE_FAVORITES_SONGS = 1;
    public static final int TYPE_FAVORITES_ONLINE_LIST_SONGS = 2;
    public static final int TYPE_FAVORITES_LOCAL_LIST_SONGS = 3;

    /**
     * Codes passed to DeleteOfflineCacheListener.ondeleteComplete: 1 after an unfinished-only
     * delete, 2 after a full delete of a list of songs.
     */
    public static final int TYPE_OFFLINECACHING_DELETE_UNFINISHED = 1;
    public static final int TYPE_OFFLINECACHING_DELETE_ALL = 2;
    
	/**删除缓存时判断是否是一个列表中的删除操作**/
	public final static long OFFLINE_NUKNOW_LISTID = -100;
    
    /**
     * Used as both the core and the maximum pool size, so downloads run one at a time;
     * KEEP_ALIVE_TIME is given in seconds.
     */
    public static final int MAX_DOWNLOAD_THREADS = 1;
    private static final int KEEP_ALIVE_TIME = 10;

    private static final long NONE_LISTID_WAITFOR_DELETE_UNFINISHED = -1000;
	/**
	 * The list whose unfinished items are about to be deleted. deleteUnfinishedCacheItemByList
	 * sets it on the caller's thread before posting, and the add loops check it for each song, so
	 * a list that is being queued stops as soon as its delete is asked for. -1000 means no list.
	 */
	private static long CURRENT_LISTID_WAITFOR_DELETE_UNFINISHED = NONE_LISTID_WAITFOR_DELETE_UNFINISHED;
    
	private static final String EXT_TEMP = ".part";
	/**
	 * Projection used by checkCacheExist. CHECK_SAVE_NAME_INDEX (2) and CHECK_STATUS_INDEX (3) are
	 * positions in this array, so reordering it means changing those constants too.
	 */
	private static String[] check_cols = {
            "_id",
            "song_id",
            "save_name",
            "status",
            "offline_cache_type"
			};

    private static final int CHECK_SAVE_NAME_INDEX = 2;
    private static final int CHECK_STATUS_INDEX = 3;

    /**
     * Values written to a row's status column. LIST_RUNNING (1) and LIST_COMPLETE (2) are separate
     * codes for a whole list, as returned by getListStatus.
     */
    public static final int STATUS_OFFLINECACHING_PENDING = 190;
    public static final int STATUS_OFFLINECACHING_RUNNING = 192;
    public static final int STATUS_OFFLINECACHING_SUCCESS = 200;
    public static final int STATUS_OFFLINECACHING_NULL = -1;
    public static final int STATUS_OFFLINECACHING_LIST_RUNNING = 1;
    public static final int STATUS_OFFLINECACHING_LIST_COMPLETE = 2;
    public static final long MYFAV_SONG_LIST = -1;

    public static final long NO_LIST_RUNNING_LISTID = -100;
    /**
     * Set when a task of a list reports running. Reset when getListStatus finds the list complete,
     * or when all tasks stop, or when the list is deleted.
     */
    private long mCurrentRuningListId = NO_LIST_RUNNING_LISTID;
    /**
     * Remembers the last list found complete. The add loops clear it when that same list is queued
     * again, so isRuningList can report that list again.
     */
    private long mLastCompleteListId = NO_LIST_RUNNING_LISTID;

    /**
     * Set while deleteUnfinishedCacheItemByListInternal cancels tasks, so that cancel and running
     * callbacks neither report list progress nor change mCurrentRuningListId.
     */
    private boolean mLocked = false;
    private boolean mAdding = false;
    /**
     * List whose songs are being queued on the controller thread right now; isRuningList returns
     * false for it meanwhile. -100 means none.
     */
    private long mAddingList = -100;

    private Handler mControllerHandler;
    private ControllerThread mControllerThread;
    
    private ThreadPoolExecutor mThreadPoolExecutor;
    /**
     * Work queue of the pool. It is unbounded, so queued runnables wait for the single worker in
     * the order they were submitted.
     */
    private BlockingQueue<Runnable> mDownloadTasks = new LinkedBlockingQueue<Runnable>();
    /**
     * Song id to its started task. startTask adds the entry before execution; completion, cancel
     * and delete remove it. Loops over it hold the map's own lock, which a synchronizedMap needs
     * for iteration.
     */
    private Map<Long, OfflineCachingDownloadRunnable> mTaskMap = Collections
            .synchronizedMap(new HashMap<Long, OfflineCachingDownloadRunnable>());
    /**
     * Song id to the file record handed to its task; mPath is the target path that
     * getCachePathById reads and removeFile deletes.
     */
    private LinkedHashMap<Long, BaiduMp3MusicFile> mFileMap = new LinkedHashMap<Long, BaiduMp3MusicFile>();
    
    /**
     * Forwarded download events. Access is guarded by synchronizing on this list, both in
     * mStatusListener and in add/removeStatusListener.
     */
    private ArrayList<OfflineCachingDownloadRunnable.DownloadStatusListener> mDownloadStatusListeners = new ArrayList<OfflineCachingDownloadRunnable.DownloadStatusListener>();

    private ArrayList<SongListOfflineProgressListener> mProgressListeners = new ArrayList<SongListOfflineProgressListener>();
    private ArrayList<DeleteOfflineCacheListener> mDeleteOfflineCacheListeners = new ArrayList<DeleteOfflineCacheListener>();

    private static final int MESSAGE_TYPE_CHECK_CACHING_STATUS_BY_SONGID_LIST = 15;
    private static final int MESSAGE_TYPE_DELETE_BY_LIST = 16;
    private static final int MESSAGE_TYPE_DELETE_UNFINISHED = 5;
    private static final int MESSAGE_TYPE_DELETE_FROM_LOCAL_MUSIC = 21;
    /**
     * Song id to the list ids that asked for it while its row was unfinished. The first element is
     * the list that owned the row, so a finishing song is reported to that list.
     */
    private Map<Long, ArrayList<Long>> mDuplicateListMap = Collections
            .synchronizedMap(new HashMap<Long, ArrayList<Long>>());

    // 请求返回接口
    public interface OnCheckOfflineCachingStatusCompleted {
        void onCheckCompleted(HashMap<Long, OfflineCacheStatus> checkCachingStatusMap);

    }

    public interface SongListOfflineProgressListener {
        /**
         * Receives the list id, the list status (LIST_RUNNING or LIST_COMPLETE) and the cached
         * count that FavoriteController gives for that list and type.
         */
        public void onProgressUpdate(long listid, int downloadStatus, int currentnumber);
    }

    public interface DeleteOfflineCacheListener {
        public void ondeleteComplete(int type);
    }

    public static final String LISTID_KEY = "list_id";

    private static final int MESSAGE_TYPE_DATA_MIGRATION = 20;

    public static final int LIST_OFFLINE_RUNNING = 0;
    public static final int LIST_OFFLINE_COMPLETE = 1;

    public interface OnClearCacheCallback {
        /**
         * Called with true once the rows, library entries, files and favourite statuses are
         * cleared, or with false if any step threw.
         */
        public void onCompleted(boolean result);
    }

    /**
     * Runs clearAllCacheSync on the controller thread, so the callback is also invoked there and
     * not on the caller's thread.
     */
    public void clearAllCache(OnClearCacheCallback callback) {
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DELETE_ALL_CACHE, 0,
                0, callback);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Listeners are kept in the order they were added; adding the same one twice means it is
     * notified twice.
     */
    public void setDeleteOfflineCacheListener(DeleteOfflineCacheListener listener) {
        if (mDeleteOfflineCacheListeners != null) {
            mDeleteOfflineCacheListeners.add(listener);
        }
    }

    public void removeDeleteOfflineCacheListener(DeleteOfflineCacheListener listener) {
        if (mDeleteOfflineCacheListeners != null) {
            mDeleteOfflineCacheListeners.remove(listener);
        }
    }

    /**
     * Progress listeners are called on the thread that reports the change: the controller thread
     * for deletes, or the caller of mStatusListener for download events.
     */
    public void setSongListOfflineProgressListeners(SongListOfflineProgressListener listener) {
        if (mProgressListeners != null) {
            mProgressListeners.add(listener);
        }
    }

    public void removeSongListOfflineProgressListener(SongListOfflineProgressListener listener) {
        if (mProgressListeners != null) {
            mProgressListeners.remove(listener);
        }
    }

    /**
     * Reports progress for the list a song belongs to. If the song was queued by several lists, it
     * reports to the first list in its mDuplicateListMap entry and drops the entry. It then passes
     * status -1 so that the list status is read from the database.
     */
    private void onProcessStatusUpdate(long songid, long listid, int type) {

        if (mDuplicateListMap.containsKey(songid)) {
            ArrayList<Long> l = mDuplicateListMap.get(songid);
            if (l != null && l.size() > 0) {
                listid = l.get(0);
            }
            mDuplicateListMap.remove(songid);
        }

        onProcessStatusUpdate(listid, type, -1);
    }

    /**
     * A negative status means "look it up". Example: when called with -1 for list 9, getListStatus
     * decides between RUNNING and COMPLETE, the cached count comes from FavoriteController, and on
     * COMPLETE the list becomes mLastCompleteListId.
     */
    private void onProcessStatusUpdate(long listid, int type, int status) {

        if (status < 0) {
            status = getListStatus(listid);
        }

        FavoriteController fv = new FavoriteController(mContext);
        int cachNum = fv.getFavoritesCachedCount(type, listid);

        // Completion resets the running list, so getCurrentRuningListId and isRuningList stop
        // reporting this list.
        if (status == STATUS_OFFLINECACHING_LIST_COMPLETE) {
            mCurrentRuningListId = NO_LIST_RUNNING_LISTID;
            mLastCompleteListId = listid;
        }

        onProcessStatusNotify(listid, status, cachNum);
    }

    /**
     * Counts only the pending (190) rows of the list. Example: list 9 with three rows at 190 gives
     * LIST_RUNNING; if all rows are at 192 or 200 it gives LIST_COMPLETE. A null cursor or a query
     * error also gives LIST_COMPLETE.
     */
    private int getListStatus(long listid) {

        Uri uri = TingMp3DB.OfflineCachingItemColumns.getContentUri();

        String where = "list_id=" + listid + " AND status = " + STATUS_OFFLINECACHING_PENDING;
        String[] projection = new String[] {
                "song_id",
                "status"

        };
        int status = STATUS_OFFLINECACHING_LIST_COMPLETE;

        Cursor c = null;

        try {
            c = mContext.getContentResolver().query(uri, projection, where, null, null);

            if (c == null) {
                return status;
            }

            int count = c.getCount();
            if (count == 0) {
                status = STATUS_OFFLINECACHING_LIST_COMPLETE;
            } else {
                status = STATUS_OFFLINECACHING_LIST_RUNNING;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return status;

    }

    private void onProcessStatusNotify(long listid, int status, int currentnumber) {

        for (SongListOfflineProgressListener listener : mProgressListeners) {
            listener.onProgressUpdate(listid, status, currentnumber);
        }

        LogUtil.v("@@@@@a onOfflineCacheProcess: list:" + listid + " sta:" + status + " cachedNum:" + currentnumber
                + " currentList: " + mCurrentRuningListId);

    }

    /**
     * Fills in the song's metadata once the runnable has fetched its details
     * (STATUS_GET_DETAILED). It matches by song_id, so it updates every row for that song.
     */
    private void updateFileInDb(BaiduMp3MusicFile bmmf) {
        LogUtil.d(TAG, "updateFileInDb, id: " + bmmf.mId_1 + ", track: " + bmmf.mTrackName);
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("album", bmmf.mAlbumName);
        // Spaces in image URLs are escaped, for example "a b.jpg" becomes "a%20b.jpg"; the singer
        // image at the next step gets the same treatment.
        values.put("album_img", StringUtils.replace(bmmf.mAlbumImage, " ", "%20"));
        values.put("artist", bmmf.mArtistName);
        values.put("singer_img", StringUtils.replace(bmmf.mSingerImage, " ", "%20"));
        values.put("track_title", bmmf.mTrackName);
        values.put("save_path", EnvironmentUtilities.getTingOfflineCachingPath());
        // Stores the final path without ".part", as generateFullPath builds it, so the path is
        // correct once the file has been renamed.
        values.put("save_name", generateFullPath("" + bmmf.mId_1));
        values.put("file_name", "" + bmmf.mId_1);
        values.put("last_mod", now);
        values.put("song_id", bmmf.mId_1);
        values.put("song_from", bmmf.mFrom);
        values.put("equalizer_level", bmmf.mEqualizerType);
        values.put("replay_gain_level", bmmf.mReplayGainLevel);
        values.put("list_id", bmmf.mListId);
        values.put("offline_cache_type", bmmf.mFavType);
        values.put("bitrate", bmmf.mBitRate);

        String where = "song_id=" + bmmf.mId_1;

        try {
            mContext.getContentResolver().update(
                    TingMp3DB.OfflineCachingItemColumns.getContentUri(), values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves a song's row to another list and type. deleteUnfinishedCacheItemByListInternal uses it
     * when a list that shares the song drops it.
     */
    private void updateFileInDb(long songid, int type, long listid) {

        ContentValues values = new ContentValues();
        values.put("list_id", listid);
        values.put("offline_cache_type", type);

        String where = "song_id=" + songid;

        try {
            mContext.getContentResolver().update(
                    TingMp3DB.OfflineCachingItemColumns.getContentUri(), values, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a successful download. It renames the file, marks it done and registers it, removes
     * the task, then reports list progress.
     */
    private void onComplete(BaiduMp3MusicFile bmmf) {
        LogUtil.d(TAG, "download complete: " + bmmf.mId_1);
        // Renaming comes first so that mPath names the final file before completeDownloadInfoInDb
        // registers or deletes it.
        renameFile(bmmf);

        OfflineCachingDownloadRunnable task = mTaskMap.get(bmmf.mId_1);

        boolean notify = false;

        synchronized (mTaskMap) {
            // Progress is reported only if the task was still tracked, so a task that was already
            // removed by a delete does not report to its list.
            if (mTaskMap.containsKey(bmmf.mId_1)) {
                notify = true;
            }

            completeDownloadInfoInDb(bmmf);
            mTaskMap.remove(bmmf.mId_1);
        }

        // Drops the runnable from the pool's queue if it is still there; by the time of completion
        // it has normally already been taken out.
        mDownloadTasks.remove(task);

        if (notify) {
            onProcessStatusUpdate(bmmf.mId_1, bmmf.mListId, bmmf.mFavType);
        }

    }

    /**
     * Removes the trailing ".part" from the path and renames the file to match. Example:
     * ".../123.mp3.part" becomes ".../123.mp3". Paths without the suffix are left alone, and the
     * result of renameTo is not checked.
     */
    private void renameFile(BaiduMp3MusicFile bmmf) {
        String tempfilepath = bmmf.mPath;
        if (tempfilepath.endsWith(EXT_TEMP)) {
            String filepath = tempfilepath.substring(0, tempfilepath.lastIndexOf(EXT_TEMP));
            File f = new File(tempfilepath);
            f.renameTo(new File(filepath));
            bmmf.mPath = filepath;
        }
    }

    /**
     * Single listener given to every runnable in createOfflineCachingDownloadRunnable. It turns
     * runnable events into database updates and then forwards them to the registered
     * DownloadStatusListeners.
     */
    private OfflineCachingDownloadRunnable.DownloadStatusListener mStatusListener = new OfflineCachingDownloadRunnable.DownloadStatusListener() {

        @Override
        public void onStatusUpdate(BaiduMp3MusicFile bmmf, int status) {
            try {
            LogUtil.d(TAG, "[status update]id: " + bmmf.mId_1 + ", status: " + status);

            // Holding this lock stops addStatusListener and removeStatusListener from changing the
            // list while it is being iterated.
            synchronized (mDownloadStatusListeners) {

                // On cancel or error the row is reset to -1 and listeners receive
                // STATUS_OFFLINECACHING_NULL, not the runnable's own cancel code.
                if (status == OfflineCachingDownloadRunnable.STATUS_CANCEL) {
                    // 下载错误：
                    // 不处理任务的错误，直接向外报错
                    updateDownloadInfoInDb(bmmf.mId_1, STATUS_OFFLINECACHING_NULL);

                    // mLocked suppresses this progress report while a bulk unfinished delete is
                    // cancelling tasks.
                    if (mTaskMap.containsKey(bmmf.mId_1) && !mLocked) {
                        onProcessStatusUpdate(bmmf.mId_1, bmmf.mListId, bmmf.mFavType);
                    }

                    for (OfflineCachingDownloadRunnable.DownloadStatusListener listener : mDownloadStatusListeners) {
                        listener.onStatusUpdate(bmmf, STATUS_OFFLINECACHING_NULL);
                    }

                } else if (status == STATUS_OFFLINECACHING_RUNNING) {
                    // 下载中：
                    if (mTaskMap.containsKey(bmmf.mId_1) && !mLocked) {
                        // A running task makes its list the current running list, unless the task
                        // is no longer tracked or a bulk delete is in progress.
                        mCurrentRuningListId = bmmf.mListId;
                    }
                    updateDownloadInfoInDb(bmmf.mId_1, STATUS_OFFLINECACHING_RUNNING);

                    for (OfflineCachingDownloadRunnable.DownloadStatusListener listener : mDownloadStatusListeners) {
                        listener.onStatusUpdate(bmmf, status);
                    }
                } else if (status == STATUS_OFFLINECACHING_SUCCESS) {
                    // 下载成功：
                    LogUtil.v("@@@@@@@@缓存完成：" + bmmf.mTrackName + "  id:" + bmmf.mId_1);
                    // onComplete runs before listeners are told, so by then the row is at 200 and
                    // the file has its final name.
                    onComplete(bmmf);
                    for (OfflineCachingDownloadRunnable.DownloadStatusListener listener : mDownloadStatusListeners) {
                        listener.onStatusUpdate(bmmf, status);
                    }

                } else if (status == OfflineCachingDownloadRunnable.STATUS_GET_DETAILED) {
                    // Detail events only update the row's metadata and are not forwarded to
                    // listeners.
                    updateFileInDb(bmmf);
                }
            }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    };



    public void addStatusListener(OfflineCachingDownloadRunnable.DownloadStatusListener listener) {

        if (mDownloadStatusListeners != null) {
            synchronized (mDownloadStatusListeners) {
                mDownloadStatusListeners.add(listener);
            }
        }

    }

    public void removeStatusListener(OfflineCachingDownloadRunnable.DownloadStatusListener listener) {

        if (mDownloadStatusListeners != null) {
            synchronized (mDownloadStatusListeners) {
                mDownloadStatusListeners.remove(listener);
            }
        }

    }

    /**
     * Runs on the controller thread. A null song list gives the callback an empty map; otherwise
     * the callback gets whatever getOfflineCacheStatusSync returns.
     */
    private void checkOfflineCachingStatusByListInternal(CheckCachingStatusInputStructure inputcheckstatusstructure) {
        HashMap<Long, OfflineCacheStatus> oncheckCachingStatusReturnMap = new HashMap<Long, OfflineCacheStatus>();
        if (inputcheckstatusstructure.songlist != null) {
            oncheckCachingStatusReturnMap = getOfflineCacheStatusSync(inputcheckstatusstructure.songlist);
        }

        if (inputcheckstatusstructure.oncheckcallback != null) {
            inputcheckstatusstructure.oncheckcallback.onCheckCompleted(oncheckCachingStatusReturnMap);
            // The callback reference is cleared after its single use.
            inputcheckstatusstructure.oncheckcallback = null;
        }

    }

    /**
     * Queues a status lookup by song ids; getOfflineCacheStatusInternal later calls the callback
     * from the controller thread.
     */
    public void getOfflineCacheStatusAsync(long[] songidlist, int type, GetOfflineCacheStatusCallback callback) {
        CacheRequest quest = new CacheRequest();
        quest.songList = songidlist;
        quest.callback = callback;

        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_GET_CACHE_STATUS_BY_SONGID_LIST, type, 0, quest);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Returns null for a null or empty list. Otherwise it maps song id to status: first songs
     * found in local music by artist, album and title, then rows in the offline table. Songs found
     * in neither have no key in the map.
     */
    public HashMap<Long, OfflineCacheStatus> getOfflineCacheStatusSync(ArrayList<FavoriteSong> songlist) {

        HashMap<Long, OfflineCacheStatus> statusList = null;

        if (songlist == null || songlist.size() == 0) {
            return statusList;
        }
        ArrayList<Long> songidArraylist = new ArrayList<Long>();
        if (songlist != null && songlist.size() > 0) {

            for (FavoriteSong file : songlist) {
                Long songId = file.songId;
                songidArraylist.add(songId);
            }
        }

        statusList = new HashMap<Long, OfflineCacheStatus>();
        /** for local song detect */

        HashMap<String, String> localMusicMap = LocalController.getAllLocalMusic(mContext);

        // Local library hits win. A song whose local file exists is reported as SUCCESS with that
        // path and is taken out of the database query.
        if (null != localMusicMap) {

            for (FavoriteSong song : songlist) {
                String saveName = MusicUtils.buildSongName(song.artist, song.album, song.title);
                if (localMusicMap.containsKey(saveName)) {
                    String Musicpath = localMusicMap.get(saveName);
                    if (!StringUtils.isEmpty(Musicpath)) {
                        File file = new File(Musicpath);
                        if (file.exists()) {
                            statusList.put(song.songId, new OfflineCacheStatus(STATUS_OFFLINECACHING_SUCCESS, Musicpath));
                            // Removing the id here keeps the later database loop from overwriting
                            // the local result.
                            songidArraylist.remove(song.songId);

                        }
                    }
                }
            }

        }
        
        // If every song was a local hit, the scope is null and the clause becomes "song_id IN
        // (null)". That matches no rows, so the result holds only local hits.
        String scope = getIdScopeString(songidArraylist);

        String where = "song_id IN (" + scope + ")";

        String[] projection = new String[] {
                "song_id",
                "status",
                "save_name",
                "artist",
                "album",
                "track_title", };

        ArrayList<Long> changeIdList = new ArrayList<Long>();

        Uri uri = TingMp3DB.OfflineCachingItemColumns.getContentUri();
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(uri, projection, where, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Goes on only when the cursor is non-null and has rows; an empty cursor is closed and the
        // local hits are returned.
        if (null != cursor && (cursor == null || cursor.getCount() != 0)) {

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int status = cursor.getInt(1);

                String path = "";
                String artist = cursor.getString(3);
                String album = cursor.getString(4);
                String title = cursor.getString(5);

                // A finished row counts only if its file still exists. A missing file with the SD
                // card mounted makes the row stale: it is reported as NULL and deleted after the
                // loop.
                if (DownloadHelper.isStatusSuccess(status)) {
                    // 成功：查看文件是否存在
                    path = cursor.getString(2);

                    /** 去掉手动删除的无效记录 */
                    if (!StringUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            status = STATUS_OFFLINECACHING_SUCCESS;
                        } else {
                            // With the card not mounted, a missing file is no proof of deletion,
                            // so the row is skipped and the song gets no entry.
                            if (EnvironmentUtilities.isSdcardMounted()) {
                                path = "";
                                status = STATUS_OFFLINECACHING_NULL;
                                changeIdList.add(id);
                                // SDCard 状态OK，才会进行数据库的删除
                            } else {
                                // SDCard 状态不对，直接跳过，忽略
                                continue;
                            }
                        }
                    } else {
                        path = "";
                        status = STATUS_OFFLINECACHING_NULL;
                    }
                } else if (DownloadHelper.isStatusRunning(status)) {
                    // 正在下载:
                    status = STATUS_OFFLINECACHING_RUNNING;
                } else if (DownloadHelper.isStatusPending(status)) {
                    // 等待下载：
                    status = STATUS_OFFLINECACHING_PENDING;
                } else {
                    status = STATUS_OFFLINECACHING_NULL;
                }
                // Running and pending rows keep an empty path; only SUCCESS entries carry a file
                // path.
                statusList.put(id, new OfflineCacheStatus(status, path));

            }

        } else if (null != cursor) {
            
            cursor.close();
            
            return statusList;

        }

        if (cursor != null) {
            cursor.close();
        }
        // Stale rows are removed only after the cursor is closed; an empty list makes
        // removeDbRecord return at once.
        removeDbRecord(changeIdList);

        return statusList;
    }

    /**
     * Same result as the list version, but local copies are found in the MusicInfo table by
     * song_id and its _data path. This version returns null, not an empty map, when that first
     * query gives a null cursor.
     */
    public HashMap<Long, OfflineCacheStatus> getOfflineCacheStatusSync(long[] songidlist) {

        HashMap<Long, OfflineCacheStatus> statusList = null;

        if (songidlist == null || songidlist.length == 0) {
            return statusList;
        }
        ArrayList<Long> songidArraylist = new ArrayList<Long>();
        if (songidlist != null && songidlist.length > 0) {

            for (long id : songidlist) {
                songidArraylist.add(id);
            }
        }

        statusList = new HashMap<Long, OfflineCacheStatus>();
        /** for local song detect */

        String MusicInfoScope = getIdScopeString(songidArraylist);

        String Musicwhere = "song_id IN (" + MusicInfoScope + ")";
        LogUtil.v(TAG, "js:where1:" + Musicwhere);

        String[] cols = new String[] {
                "song_id",
                "_data",
        };

        Cursor MusicCosor = null;
        try {
            MusicCosor = mContext.getContentResolver().query(TingMp3DB.MusicInfoColumns.getContentUri(),
                    cols, Musicwhere, null, null);

            if (MusicCosor == null) {
                return null;
            }

            int idx = -1;
            int pathIdx = -1;
            try {
                idx = MusicCosor.getColumnIndexOrThrow("song_id");
                pathIdx = MusicCosor.getColumnIndexOrThrow("_data");
            } catch (Exception ignored) {

            }
            // Walks every MusicInfo row. A row whose _data file exists becomes SUCCESS and is left
            // out of the offline-table query.
            if (MusicCosor.getCount() > 0) {
                MusicCosor.moveToFirst();
                for (int i = 0; i < MusicCosor.getCount(); i++) {
                    long songid = MusicCosor.getLong(idx);
                    String Musicpath = MusicCosor.getString(pathIdx);

                    if (!StringUtils.isEmpty(Musicpath)) {
                        File file = new File(Musicpath);
                        if (file.exists()) {
                            statusList.put(songid, new OfflineCacheStatus(STATUS_OFFLINECACHING_SUCCESS, Musicpath));
                            songidArraylist.remove(songid);

                        }
                    }
                    MusicCosor.moveToNext();
                }
            }

        } finally {
            if (MusicCosor != null) {
                MusicCosor.close();
            }
        }
        
        // If MusicInfo matched every id, the scope is null and the offline query, "song_id IN
        // (null)", returns nothing.
        String scope = getIdScopeString(songidArraylist);

        String where = "song_id IN (" + scope + ")";

        String[] projection = new String[] {
                "song_id",
                "status",
                "save_name",
                "artist",
                "album",
                "track_title",

        };

        ArrayList<Long> changeIdList = new ArrayList<Long>();

        Uri uri = TingMp3DB.OfflineCachingItemColumns.getContentUri();
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(uri, projection, where, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != cursor && (cursor == null || cursor.getCount() != 0)) {

            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int status = cursor.getInt(1);

                String path = "";
                String artist = cursor.getString(3);
                String album = cursor.getString(4);
                String title = cursor.getString(5);

                if (DownloadHelper.isStatusSuccess(status)) {
                    // 成功：查看文件是否存在
                    path = cursor.getString(2);

                    /** 去掉手动删除的无效记录 */
                    if (!StringUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            status = STATUS_OFFLINECACHING_SUCCESS;
                        } else {
                            if (EnvironmentUtilities.isSdcardMounted()) {
                                path = "";
                                status = STATUS_OFFLINECACHING_NULL;
                                changeIdList.add(id);
                                // SDCard 状态OK，才会进行数据库的删除
                            } else {
                                // SDCard 状态不对，直接跳过，忽略
                                continue;
                            }
                        }
                    } else {
                        path = "";
                        status = STATUS_OFFLINECACHING_NULL;
                    }
                } else if (DownloadHelper.isStatusRunning(status)) {
                    // 正在下载:
                    status = STATUS_OFFLINECACHING_RUNNING;
                } else if (DownloadHelper.isStatusPending(status)) {
                    // 等待下载：
                    status = STATUS_OFFLINECACHING_PENDING;
                } else {
                    status = STATUS_OFFLINECACHING_NULL;
                }
                statusList.put(id, new OfflineCacheStatus(status, path));

            }

        } else if (null != cursor) {
            
            cursor.close();
            
            return statusList;

        }

        if (cursor != null) {
            cursor.close();
        }
        // Stale finished rows found above are deleted from the offline table only; MusicInfo rows
        // are kept.
        removeDbRecord(changeIdList);

        return statusList;
    }

    /**
     * Deletes offline rows for all the given ids in one statement, for example "song_id IN
     * ('5','8')"; MusicInfo rows are left for removeMusicInfoDbRecord.
     */
    private void removeDbRecord(long[] songidlist) {

        if (songidlist == null || songidlist.length == 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();

        for (long songid : songidlist) {
            sb.append("'").append(songid).append("',");
        }

        String idScopeString = sb.substring(0, sb.length() - 1);

        String deleteWhere = "song_id IN (" + idScopeString + ")";

        try {
            mContext.getContentResolver().delete(TingMp3DB.OfflineCachingItemColumns.getContentUri(), deleteWhere,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * List form of the same delete; it does nothing for a null or empty list, so an empty scope
     * never reaches the query.
     */
    private void removeDbRecord(ArrayList<Long> idlist) {

        if (idlist == null || idlist.isEmpty()) {
            return;
        }

        String idScopeString = getIdScopeString(idlist);

        String deleteWhere = "song_id IN (" + idScopeString + ")";

        try {
            mContext.getContentResolver().delete(TingMp3DB.OfflineCachingItemColumns.getContentUri(), deleteWhere,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the song's row only if it is not finished (status not 200) and returns the number of
     * rows deleted; stopCacheInternal(long) uses that count to decide whether to delete the file.
     */
    private int removeUnfinisedDbRecord(long songid) {

        String where = "song_id = " + songid + " AND status <> " + STATUS_OFFLINECACHING_SUCCESS;

        int delete = 0;
        try {
            delete = mContext.getContentResolver().delete(TingMp3DB.OfflineCachingItemColumns.getContentUri(), where,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete;
    }

    /**
     * Same delete for a list. An empty list produces "song_id IN (null)", which deletes nothing.
     */
    private int removeUnfinisedDbRecord(ArrayList<Long> idlist) {

        String where = "song_id IN (" + getIdScopeString(idlist) + ")"
                + " AND status <> " + STATUS_OFFLINECACHING_SUCCESS;

        int delete = 0;
        try {
            delete = mContext.getContentResolver().delete(TingMp3DB.OfflineCachingItemColumns.getContentUri(), where,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete;

    }

    /**
     * Deletes the song's offline row whatever its status, then its MusicInfo entry that is flagged
     * as offline cache.
     */
    private void removeDbRecord(long songid) {

        String where = "song_id = " + songid;

        try {
            mContext.getContentResolver().delete(TingMp3DB.OfflineCachingItemColumns.getContentUri(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        removeMusicInfoDbRecord(songid);
        
    }
    
    /**
     * Only rows with is_offline_cache = 1 are deleted, so library entries for the same song from
     * other sources remain.
     */
    private void removeMusicInfoDbRecord(long songid) {

        String where = "song_id = " + songid
                + " AND is_offline_cache = " + 1;

        try {
            mContext.getContentResolver().delete(TingMp3DB.MusicInfoColumns.getContentUri(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeMusicInfoDbRecord(long[] songidlist) {

        if (songidlist == null || songidlist.length == 0) {
            return;
        }

        String idScopeString = getIdScopeString(songidlist);

        String where = "song_id IN (" + idScopeString + ")"
                + " AND is_offline_cache = " + 1;

        try {
            mContext.getContentResolver().delete(TingMp3DB.MusicInfoColumns.getContentUri(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every MusicInfo row flagged as offline cache; clearAllCacheSync uses it.
     */
    public void clearMusicInfoDbRecord() {

        String where = "is_offline_cache = " + 1;

        try {
            mContext.getContentResolver().delete(TingMp3DB.MusicInfoColumns.getContentUri(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeMusicInfoDbRecord(ArrayList<Long> idlist) {

        if (idlist == null || idlist.isEmpty()) {
            return;
        }

        String idScopeString = getIdScopeString(idlist);

        String where = "song_id IN (" + idScopeString + ")" + " AND is_offline_cache = " + 1;

        try {
            mContext.getContentResolver().delete(TingMp3DB.MusicInfoColumns.getContentUri(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Runs on the controller thread and answers through the request's callback; a null song list
     * gives null without querying.
     */
    private void getOfflineCacheStatusInternal(CacheRequest request) {
        if (request.callback != null) {
            if (request.songList == null) {
                request.callback.onCompleted(null);
                return;
            }

            HashMap<Long, OfflineCacheStatus> response = getOfflineCacheStatusSync(request.songList);

            request.callback.onCompleted(response);
        }
    }

    /**
     * HandlerThread whose getHandler binds a Handler to its looper. HandlerThread.getLooper waits
     * until the looper exists, so this must be called after start().
     */
    class ControllerThread extends HandlerThread {

        public ControllerThread(String name) {
            super(name);
        }

        public synchronized Handler getHandler(Handler.Callback cb) {

            return new Handler(getLooper(), cb);

        }

    }

    /**
     * Holds the input of an async status lookup, passed as the Message object.
     */
    static class CacheRequest {
        public long[] songList;
        public GetOfflineCacheStatusCallback callback;
    }

    /**
     * Pairs a song id with its status. toString gives, for example, "42:200", or "42:null" when
     * there is no status.
     */
    public static class OfflineCacheStatusWithId {
        public long songId;
        public OfflineCacheStatus offlineCacheStatus;

        public OfflineCacheStatusWithId(long songId, OfflineCacheStatus offlineCacheStatus) {
            this.songId = songId;
            this.offlineCacheStatus = offlineCacheStatus;
        }

        @Override
        public String toString() {
            return offlineCacheStatus == null ? songId + ":null" : songId + ":"
                    + offlineCacheStatus.toString();
        }
    }

    /**
     * Status code plus file path. The path is non-empty only for SUCCESS results from the status
     * lookups, and toString shows only the status.
     */
    public static class OfflineCacheStatus {

        public int status;
        public String path;

        public OfflineCacheStatus(int status, String path) {
            super();
            this.status = status;
            this.path = path;
        }

        @Override
        public String toString() {
            return status + "";
        }
    }

    public interface GetOfflineCacheStatusCallback {
        public void onCompleted(HashMap<Long, OfflineCacheStatus> statusMap);
    }

    /**
     * Private; use getInstance. The looper starts before the pool is built, and the pool uses 1
     * thread for core and maximum, 10 seconds keep-alive, and the shared unbounded queue.
     */
    private OfflineCachingController(Context context) {
        mContext = context;
        startLooper();

        mThreadPoolExecutor = new ThreadPoolExecutor(MAX_DOWNLOAD_THREADS, MAX_DOWNLOAD_THREADS, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, mDownloadTasks);
    }

    /**
     * Inner class holding the input of an async list status check; the callback is cleared after
     * use.
     */
    public class CheckCachingStatusInputStructure {
        public ArrayList<FavoriteSong> songlist;
        public OnCheckOfflineCachingStatusCompleted oncheckcallback;
    }

    /**
     * The song ids travel as the message object, the type as arg1 and the list id in the Bundle
     * under LISTID_KEY, which handleMessage reads back.
     */
    public void insertToDownloadListBySongIDList(long[] songidlist, int type, long listid) {

        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_ADD_BY_SONGID_LIST, type, 0, songidlist);
        Bundle bu = new Bundle();
        bu.putLong(LISTID_KEY, listid);
        msg.setData(bu);
        mControllerHandler.sendMessage(msg);
    }

    public void insertToDownloadListBySongIDList(ArrayList<Long> songidlist, int type, long listid) {

        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_ADD_BY_SONGID_ARRAYLIST, type, 0, songidlist);
        Bundle bu = new Bundle();
        bu.putLong(LISTID_KEY, listid);
        msg.setData(bu);
        mControllerHandler.sendMessage(msg);
    }

    public void checkOfflineCachingStatusByListAync(ArrayList<FavoriteSong> list, int type,
            OnCheckOfflineCachingStatusCompleted callback) {

        CheckCachingStatusInputStructure checkCachingInput = new CheckCachingStatusInputStructure();
        checkCachingInput.songlist = list;
        checkCachingInput.oncheckcallback = callback;

        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_CHECK_CACHING_STATUS_BY_SONGID_LIST, type, 0,
                checkCachingInput);
        mControllerHandler.sendMessage(msg);
    }

    public void deleteFromOfflineCacheBySongIDList(long[] songidlist, int type, long listid) {

        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DELETE_BY_LIST, type, 0, songidlist);
        Bundle bu = new Bundle();
        bu.putLong(LISTID_KEY, listid);
        msg.setData(bu);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Sets the pending-delete list before posting, so an add loop for the same list that is
     * already running on the controller thread stops at its next song.
     */
    public void deleteUnfinishedCacheItemByList(ArrayList<Long> idList, int type, long listid) {

    	CURRENT_LISTID_WAITFOR_DELETE_UNFINISHED = listid;
    	
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DELETE_UNFINISHED, type, 0, idList);
        Bundle bu = new Bundle();
        bu.putLong(LISTID_KEY, listid);
        msg.setData(bu);
        mControllerHandler.sendMessage(msg);
    }

	/**
	 * No Bundle is attached, so handleMessage reads list id 0 here; deleteCacheInternal does not
	 * use it.
	 */
	public void deleteCache(long songid, int type) {
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DELETE, type, 0, Long.valueOf(songid));
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Deletes the task and the records for a song removed from local music, but leaves the file
     * and the favourite status alone.
     */
    public void deleteCacheFromLocalMusic(long songid) {
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DELETE_FROM_LOCAL_MUSIC, 0, 0,
                Long.valueOf(songid));
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Re-queues every unfinished row through restoreAllCacheingTask on the controller thread.
     */
    public void checkDownloadList() {
        mControllerHandler.sendEmptyMessage(MESSAGE_TYPE_CHECK_ALL);
    }

    
    /**
     * Checks memory first. A tracked path still ending in ".part" is an unfinished download and
     * gives null; an untracked song falls back to the database, which only returns paths of rows
     * at 200.
     */
    public String getCachePathById(long id) {
        LogUtil.d(TAG, "get cache path by id");
        if (mFileMap != null) {
            BaiduMp3MusicFile file = mFileMap.get(id);
            if (file != null && file.mPath != null) {
                if (file.mPath.endsWith(EXT_TEMP)) {
                    LogUtil.d(TAG, "get part cache path in mem: " + file.mPath);
                    return null;
                } else {
                    LogUtil.d(TAG, "get cache path in mem: " + file.mPath);
                    return file.mPath;
                }
            }
        }
        return getCachePathFromDb(id);
    }

    /**
     * Reads the first row for the song and returns its save_name only if its status is 200; no
     * row, another status or a query error all give null.
     */
    private String getCachePathFromDb(long id) {
        String path = null;
        Uri uri = TingMp3DB.OfflineCachingItemColumns.getContentUri();
        String where = "song_id=" + id;
        String[] projection = new String[] {
                "save_name",
                "status"

        };

        Cursor c = null;

        try {
            c = mContext.getContentResolver().query(uri, projection, where, null, null);
            if (c == null || c.getCount() == 0) {
                return null;
            } else {
                c.moveToFirst();
                int status = c.getInt(1);

                if (status != STATUS_OFFLINECACHING_SUCCESS) {
                    return null;
                }

                path = c.getString(0);
                LogUtil.d(TAG, "get cache path in db: " + path);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return path;
    }

    /**
     * Restarts downloads for all rows not at 200, oldest added_time first. insertIntoDownloadList
     * only starts them on Wi-Fi and skips songs that already have a task.
     */
    private void restoreAllCacheingTask() {

        String sortOrder = "added_time ASC";
        String where = "status!=" + STATUS_OFFLINECACHING_SUCCESS;
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(TingMp3DB.OfflineCachingItemColumns.getContentUri(),
                    null,
                    where, null, sortOrder);
            if (cursor == null) {
                LogUtil.d("+++update thread get null cursor!!");
                return;
            }

            while (cursor.moveToNext()) {
                BaiduMp3MusicFile bmmf = getMusicInfo(cursor);

                int type = cursor.getInt(cursor.getColumnIndexOrThrow("offline_cache_type"));

                // getMusicInfo does not read list_id or the type, so they are taken from the row
                // here so that the task reports to the right list.
                long listid = cursor.getLong(cursor.getColumnIndexOrThrow("list_id"));
                bmmf.mListId = listid;
                
                if (bmmf != null) {
                    insertIntoDownloadList(bmmf, type);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    public void stopAllCachingTask() {
        mControllerHandler.sendEmptyMessage(MESSAGE_TYPE_STOP_ALL_CACHING);
    }

    /**
     * Cancels each tracked task and removes it from the pool queue. Rows keep their status, so a
     * later restoreAllCacheingTask can resume them.
     */
    private void stopAllTask() {
        if (mTaskMap == null || mTaskMap.isEmpty()) {
            return;
        }

        // No list is running after a full stop.
        mCurrentRuningListId = NO_LIST_RUNNING_LISTID;

        synchronized (mTaskMap) {
            for (long key : mTaskMap.keySet()) {
                OfflineCachingDownloadRunnable task = mTaskMap.get(key);
                if (task != null) {
                    task.cancel();
                    mThreadPoolExecutor.remove(task);
                }
            }
            mTaskMap.clear();
        }
    }

    /**
     * Must run before anything posts to mControllerHandler; the constructor calls it first.
     */
    private void startLooper() {
        mControllerThread = new ControllerThread("OfflineCachingController");
        mControllerThread.start();

        mControllerHandler = mControllerThread.getHandler(this);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Sets the controller thread to background priority each time a message is handled.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        long listid = -1;

        switch (msg.what) {
            case MESSAGE_TYPE_ADD:
            case MESSAGE_TYPE_ADD_BY_SONGID:
            case MESSAGE_TYPE_ADD_BY_SONGID_LIST:
            case MESSAGE_TYPE_ADD_BY_SONGID_ARRAYLIST:

            // Add and delete messages carry their list id in the Bundle; a message sent without
            // one reads 0 from the empty Bundle that getData supplies.
            listid = msg.getData().getLong(LISTID_KEY);
            break;

            case MESSAGE_TYPE_DELETE_BY_LIST:
            case MESSAGE_TYPE_DELETE_UNFINISHED:
            case MESSAGE_TYPE_DELETE:

            listid = msg.getData().getLong(LISTID_KEY);
            break;

            default:
                break;
        }

        // Each handler runs to completion before the next message, so the insert, delete and check
        // paths never overlap on this thread.
        switch (msg.what) {
            case MESSAGE_TYPE_ADD: {
                checkAndInsertCacheItem((BaiduMp3MusicFile) msg.obj, msg.arg1, listid);
            }
                break;
            case MESSAGE_TYPE_ADD_BY_SONGID_ARRAYLIST: {
                checkAndInsertDLItemBySongIDList((ArrayList<Long>) msg.obj, msg.arg1, listid);
            }
                break;
            case MESSAGE_TYPE_ADD_BY_SONGID_LIST: {
                checkAndInsertDLItemBySongIDList((long[]) msg.obj, msg.arg1, listid);
            }
                break;
            case MESSAGE_TYPE_ADD_BY_SONGID: {
                checkAndInsertCacheItemBySongId((Long) msg.obj, msg.arg1, listid);
            }
                break;
            case MESSAGE_TYPE_STOP_ALL_CACHING: {
                stopAllTask();
            }
                break;
            case MESSAGE_TYPE_DELETE: {
                deleteCacheInternal((Long) msg.obj);
            }
                break;

            case MESSAGE_TYPE_DELETE_FROM_LOCAL_MUSIC: {
                deleteCacheInternalFromLocalMusic((Long) msg.obj);
            }
                break;

            case MESSAGE_TYPE_DELETE_BY_LIST: {

                deleteCacheItemByListInternal((long[]) msg.obj, msg.arg1, listid);

            }
                break;
            case MESSAGE_TYPE_DELETE_UNFINISHED: {

                deleteUnfinishedCacheItemByListInternal((ArrayList<Long>) msg.obj, msg.arg1, listid);

            }
                break;
            case MESSAGE_TYPE_CHECK_ALL:
                restoreAllCacheingTask();
                break;

            case MESSAGE_TYPE_CHECK_CACHING_STATUS_BY_SONGID_LIST:

                checkOfflineCachingStatusByListInternal((CheckCachingStatusInputStructure) msg.obj);

                break;

            case MESSAGE_TYPE_DATA_MIGRATION:

                cacheDataMigration2MusicInfo();
                break;

            case MESSAGE_TYPE_DELETE_ALL_CACHE:
                clearAllCacheSync((OnClearCacheCallback) msg.obj);
                break;

            case MESSAGE_TYPE_GET_CACHE_STATUS_BY_SONGID_LIST:
                getOfflineCacheStatusInternal((CacheRequest) msg.obj);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Public, so a direct call runs on the caller's thread; clearAllCache runs it on the
     * controller thread. It deletes all offline rows, the flagged MusicInfo rows, every cache file
     * except .nomedia, and all favourite cache statuses.
     */
    public void clearAllCacheSync(OnClearCacheCallback callback) {
        Uri uri = TingMp3DB.OfflineCachingItemColumns.getContentUri();

        try {
            mContext.getContentResolver().delete(uri, null, null);

            /** clear MusicInfo database */
            // 全清除
            clearMusicInfoDbRecord();

            /** delete all files under the offline caching directory */
            clearAllCacheFile();

            // Only reached if all the earlier steps succeeded; any exception skips the remaining
            // steps and reports false.
            FavoriteController fv = new FavoriteController(mContext);
            fv.removeAllCacheStatus();
        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null) {
                callback.onCompleted(false);
            }
            return;
        }

        if (callback != null) {
            callback.onCompleted(true);
        }
    }

    /**
     * Deletes each entry in the offline cache folder except ".nomedia"; if the folder does not
     * exist or is empty it does nothing.
     */
    private void clearAllCacheFile() {
        String cachepath = EnvironmentUtilities.getTingOfflineCachingPath();
        File cachedir = new File(cachepath);
        if (cachedir.isDirectory()) {
            String[] cachename = cachedir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return !(".nomedia".equalsIgnoreCase(filename));
                }
            });
            if (cachename == null || cachename.length == 0) {
                return;
            }
            cachepath = (new StringBuilder(String.valueOf(cachepath))).append(File.separator).toString();
            String[] as = cachename;
            int i = as.length;
            for (int j = 0; j < i; j++) {
                String name = as[j];
                File file = new File((new StringBuilder(String.valueOf(cachepath))).append(name).toString());
                file.delete();
            }
        }
    }



    /**
     * Like clearAllCacheFile, but it keeps any file whose MD5Util.encode(filename) is a key of the
     * given map, as well as ".nomedia".
     */
    private void removeAllCacheFileNotInMap(final HashMap<String, String> map) {
        String cachepath = EnvironmentUtilities.getTingOfflineCachingPath();
        File cachedir = new File(cachepath);
        if (cachedir.isDirectory()) {
            String[] cachename = cachedir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return !(".nomedia".equalsIgnoreCase(filename)) && !map.containsKey(MD5Util.encode(filename));
                }
            });
            if (cachename == null || cachename.length == 0) {
                return;
            }
            cachepath = (new StringBuilder(String.valueOf(cachepath))).append(File.separator).toString();
            String[] as = cachename;
            int i = as.length;
            for (int j = 0; j < i; j++) {
                String name = as[j];
                File file = new File((new StringBuilder(String.valueOf(cachepath))).append(name).toString());
                file.delete();
            }
        }
    }

    /**
     * Builds a quoted, comma-separated list for SQL IN clauses. Example: [12, 34] gives
     * "'12','34'". Null or empty input gives null.
     */
    private String getIdScopeString(ArrayList<Long> list) {

        if (list == null || list.isEmpty()) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        for (Long id : list) {
            sb.append("'").append(id).append("',");
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Static array form of the same builder. Example: {7} gives "'7'", and the last comma is cut
     * by the substring call.
     */
    public static String getIdScopeString(long[] list) {

        if (list == null || list.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        for (long id : list) {
            sb.append("'").append(id).append("',");
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Synchronized, so two threads cannot both create the controller. The Context given on the
     * first call is kept; later calls ignore theirs.
     */
    public static synchronized OfflineCachingController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new OfflineCachingController(context);
        }
        return mInstance;
    }

    /**
     * On Wi-Fi it resumes unfinished rows only if no task is tracked; off Wi-Fi it stops every
     * task.
     */
    public void responseToNetworkChange() {

        if (NetworkHelpers.isUsingWifiNetwork(mContext)) {
            LogUtil.d(TAG, "wifi is connected.");

            if (!isCaching()) {
                checkDownloadList();
            }

        } else {
            LogUtil.d(TAG, "wifi is not connected.");

            stopAllCachingTask();
        }

    }

    /**
     * "Caching" means at least one task is tracked in mTaskMap, whether it is running or still
     * queued.
     */
    private boolean isCaching() {

        if (mTaskMap != null && mTaskMap.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes the unfinished songs of a list. Songs shared with other lists are given to another
     * list, the rest have their tasks, unfinished rows and files removed, and delete listeners are
     * then told.
     */
    private void deleteUnfinishedCacheItemByListInternal(ArrayList<Long> songlist, int type, long listid) {

    	// Clears the pending-delete marker first, so later add requests for this list are no
    	// longer cut short.
    	CURRENT_LISTID_WAITFOR_DELETE_UNFINISHED = NONE_LISTID_WAITFOR_DELETE_UNFINISHED;
    	
        if (songlist == null || songlist == null || songlist.isEmpty()) {
            return;
        }
        // From here until the end, callbacks from cancelled tasks report no list progress.
        mLocked = true;

        LogUtil.v("@@@@a *start to delete unfinished: mCurrentRuningListId" + mCurrentRuningListId);
        if (mCurrentRuningListId == listid) {
            mCurrentRuningListId = NO_LIST_RUNNING_LISTID;
        }
        boolean isOneOfflineCaching = false;
        int i;
        // Stops at the first song, scanning from the end, that still has a task; only then is the
        // list reported complete.
        for (i = songlist.size() - 1; i >= 0; i--) {
            if (!isOneOfflineCaching) {
                LogUtil.v("@@@@a isOneOfflineCaching: " + i);
                if (mTaskMap.containsKey(songlist.get(i))) {
                    isOneOfflineCaching = true;
                    break;
                }
            }
        }

        // The list is reported complete with its cached count so the UI stops showing it as
        // running; the unknown id -100 is never reported.
        if (isOneOfflineCaching && listid != OFFLINE_NUKNOW_LISTID) {
            onProcessStatusUpdate(listid, type, STATUS_OFFLINECACHING_LIST_COMPLETE);
        }
        LogUtil.v("@@@@a notified  finished: ");

        ArrayList<Long> deleteList = new ArrayList<Long>();

        for (long id : songlist) {

            // A song that several lists asked for is kept. Example: map 7→[3,5] and list 3 is
            // deleted: the first id other than 3 is 5, so the row moves to list 5 and the entry
            // becomes [5]. The song is then not deleted.
            if (mDuplicateListMap.containsKey(id) && mDuplicateListMap.get(id) != null
                    && mDuplicateListMap.get(id).size() > 0) {

                LogUtil.v("@@@@a mDuplicateListMap.containsKey(id): " + id);
                ArrayList<Long> l = mDuplicateListMap.get(id);

                for (i = 0; i < l.size(); i++) {
                    long leftId = l.get(i);
                    if (leftId != listid) {

                        updateFileInDb(id, type, leftId);
                        l.remove(listid);
                        // If removing this list leaves the entry empty, the song loses its
                        // duplicate entry and is deleted like a song that only one list asked for.
                        if (l.size() == 0) {
                            mDuplicateListMap.remove(id);
                            LogUtil.v("@@@@a mDuplicateListMap :deleteList.add " + id);
                            deleteList.add(id);
                            LogUtil.v("@@@@a 没有删掉 id " + id);
                        } else {
                            mDuplicateListMap.remove(id);
                            mDuplicateListMap.put(id, l);
                        }
                        break;
                    }
                }

            } else {
                LogUtil.v("@@@@a deleteList.add(id: " + id);
                deleteList.add(id);
            }
        }

        // Only songs that have a tracked task are actually cancelled and cleaned up;
        // stopCacheInternal trims the others out of deleteList.
        stopCacheInternal(deleteList);
        mLocked = false;
        if (mDeleteOfflineCacheListeners != null) {
            // A copy, because a listener may remove itself when it is told.
            for (DeleteOfflineCacheListener listener : new ArrayList<DeleteOfflineCacheListener>(mDeleteOfflineCacheListeners)) {
                listener.ondeleteComplete(TYPE_OFFLINECACHING_DELETE_UNFINISHED);
            }
        }
    }

    
    /**
     * Cancels the tasks of the listed songs. Ids without a task are removed from the caller's
     * list, which shrinks in place: for example [1,2,3] with a task only for 2 becomes [2]. Only
     * 2's unfinished row and file are then deleted.
     */
    private void stopCacheInternal(ArrayList<Long> list) {

        if (list == null || list.size() == 0) {
            return;
        }

        synchronized (mTaskMap) {

            for (int i = 0; i < list.size(); i++) {

                long songid = list.get(i);
                LogUtil.d(TAG, "stopCacheInternal：" + songid);

                OfflineCachingDownloadRunnable task = mTaskMap.get(songid);

                // list.remove(songid) boxes the long and removes by value, not by index; i-- makes
                // the next element get checked at the same index.
                if (task == null) {
                    LogUtil.d(TAG, "songid not in taskmap：" + songid);

                    list.remove(songid);
                    i--;

                } else {
                    // 删除本地文件
                    LogUtil.d(TAG, "remove cache: " + songid);
                    task.cancel();
                    mThreadPoolExecutor.remove(task);

                    mTaskMap.remove(songid);
                }
            }
        }

        // 不要随意删除DB的内容
        removeUnfinisedDbRecord(list);
        LogUtil.d(TAG, "删除数据库数据js：");
        // 删除本地文件
        for (int i = 0; i < list.size(); i++) {
            long songid = list.get(i);
            removeFile(songid);
        }
    }

	/**
	 * Cancels one song's task. The file is deleted only if an unfinished row was actually deleted,
	 * so a finished song keeps its file.
	 */
	private void stopCacheInternal(long songid) {
		LogUtil.d(TAG, "stop cache: " + songid);

		if (songid >= 0) {
			OfflineCachingDownloadRunnable task = mTaskMap.get(songid);

			if (task != null) {
				// 删除本地文件
				LogUtil.d(TAG, "remove cache: " + songid);
				task.cancel();
				mTaskMap.remove(songid);
				mThreadPoolExecutor.remove(task);

				int ret = removeUnfinisedDbRecord(songid);
				if (ret > 0) {
					LogUtil.d(TAG, "删除数据库数据：" + songid);
					// 删除本地文件
					removeFile(songid);
				}
			}
		}

	}

    /**
     * Deletes every song of a list whatever its state, tells delete listeners (type 2), then
     * reports the list complete if one of its songs had a task.
     */
    private void deleteCacheItemByListInternal(long[] songidlist, int type, long listid) {

        boolean isOneOfflineCaching = false;

        // The check runs before deletion, because deleteCacheInternal removes the tasks it looks
        // for.
        for (long songid : songidlist) {
            if (!isOneOfflineCaching) {
                if (mTaskMap.containsKey(songid)) {
                    isOneOfflineCaching = true;
                }
            }
        }

        deleteCacheInternal(songidlist);

        if (mDeleteOfflineCacheListeners != null) {
            for (DeleteOfflineCacheListener listener : mDeleteOfflineCacheListeners) {
                listener.ondeleteComplete(TYPE_OFFLINECACHING_DELETE_ALL);
            }
        }

        if (mCurrentRuningListId == listid) {
            mCurrentRuningListId = NO_LIST_RUNNING_LISTID;
        }

        // The unknown list id -100 is never reported as progress.
        if (isOneOfflineCaching && listid != OFFLINE_NUKNOW_LISTID) {
            onProcessStatusUpdate(listid, type, STATUS_OFFLINECACHING_LIST_COMPLETE);
        }
    }

    /**
     * Negative ids skip the file and task steps. The database and favourite updates receive the
     * whole array.
     */
    private void deleteCacheInternal(long[] songidlist) {

        for (long songid : songidlist) {
            if (songid < 0) {
                continue;
            }

            // 删除本地文件
            removeFile(songid);
            // 停止下载任务
            stopDownloadTask(songid);
        }
        // 不要随意删除DB的内容
        removeDbRecord(songidlist);

        // Also removes the flagged MusicInfo entries, so the library no longer lists the deleted
        // files.
        removeMusicInfoDbRecord(songidlist);

        // 通知收藏列表的变化
        new FavoriteController(mContext).updateOfflineCacheStatus(songidlist, STATUS_OFFLINECACHING_NULL);
    }
    
    /**
     * Negative ids are ignored; a valid id has its task stopped and its offline row and flagged
     * MusicInfo row deleted.
     */
    private void deleteCacheInternalFromLocalMusic(long songid) {

        LogUtil.d(TAG, "delete download: " + songid);
        if (songid < 0) {
            return;
        }
        
        // 停止下载任务
        stopDownloadTask(songid);

        removeDbRecord(songid);

    }

    /**
     * The order matters: the file path is read from mFileMap before the task is cancelled and the
     * rows removed, and favourites are then set to -1.
     */
    private void deleteCacheInternal(long songid) {

        LogUtil.d(TAG, "delete download: " + songid);
        if (songid < 0) {
            return;
        }
        // 删除本地文件
        removeFile(songid);
        // 停止下载任务
        stopDownloadTask(songid);
        // 不要随意删除DB的内容
        removeDbRecord(songid);

        removeMusicInfoDbRecord(songid);

        // 通知收藏列表的变化
        new FavoriteController(mContext).updateCacheStatus(songid, STATUS_OFFLINECACHING_NULL);
    }

    /**
     * Cancels the task if one is tracked, then removes it from both the map and the pool queue; an
     * unknown id does nothing.
     */
    private void stopDownloadTask(long songid) {

        LogUtil.d(TAG, "stop download task: " + songid);

        OfflineCachingDownloadRunnable task = mTaskMap.get(songid);

        if (task != null) {
            // 停止任务
            task.cancel();
            mTaskMap.remove(songid);
            mThreadPoolExecutor.remove(task);
        }
    }

    /**
     * Deletes whatever path mFileMap holds for the song, which may be the ".part" file or the
     * renamed file, then forgets the entry even if there was no path.
     */
    private void removeFile(long songid) {

        synchronized (mFileMap) {

            if (null == mFileMap) {
                return;
            }

            BaiduMp3MusicFile bmmf = mFileMap.get(songid);

            if (bmmf != null && !StringUtils.isEmpty(bmmf.mPath)) {
                // 删除本地文件
                LogUtil.d(TAG, "remove file: " + bmmf.mPath);
                File file = new File(bmmf.mPath);
                file.delete();
            }

            mFileMap.remove(songid);
        }

    }

    /**
     * Queues each song of a list. It stops early if a delete of unfinished items for the same list
     * was asked for meanwhile, and does nothing if checkSdCard fails.
     */
    private void checkAndInsertDLItemBySongIDList(long[] songidList, int type, long listid) {

        if (!checkSdCard()) {
            return;
        }
        // Re-adding a list that had completed clears mLastCompleteListId, so isRuningList can
        // report it as running again.
        if (mLastCompleteListId == listid) {
            mLastCompleteListId = NO_LIST_RUNNING_LISTID;
        }
        mAdding = true;
        mAddingList = listid;

        for (long songid : songidList) {

            // The static value is written by deleteUnfinishedCacheItemByList on another thread, so
            // it is checked for every song.
            if (CURRENT_LISTID_WAITFOR_DELETE_UNFINISHED == listid) {
                break;
            }

            checkAndInsertCacheItemBySongId(songid, type, listid);
        }

        mAdding = false;
        mAddingList = NO_LIST_RUNNING_LISTID;

    }

    /**
     * Same as the array version, for an ArrayList of ids.
     */
    private void checkAndInsertDLItemBySongIDList(ArrayList<Long> songidList, int type, long listid) {

        if (!checkSdCard()) {
            return;
        }
        if (mLastCompleteListId == listid) {
            mLastCompleteListId = NO_LIST_RUNNING_LISTID;
        }
                
        mAdding = true;
        mAddingList = listid;

        for (long songid : songidList) {
            if (CURRENT_LISTID_WAITFOR_DELETE_UNFINISHED == listid) {
                break;
            }

            checkAndInsertCacheItemBySongId(songid, type, listid);
        }
        
        mAdding = false;
        mAddingList = NO_LIST_RUNNING_LISTID;
    }

    /**
     * Decides from checkCacheExist whether to insert a pending row, record the song under more
     * lists, or do nothing. It then starts a download if none is tracked.
     */
    private void checkAndInsertCacheItemBySongId(long songid, int type, long listid) {

        BaiduMp3MusicFile bmmf = null;

        if (!preCheckBySongID(songid)) {
            return;
        }

        int result = checkCacheExist(songid);
        // A finished song leaves bmmf null, and insertIntoDownloadList returns at once for null,
        // so no task starts.
        if (result == IN_CACHE_COMPLETE) {
            // 下载完成，不再插入

        } else if (result == NOT_IN_CACHE) {
            // 还没在下载表中，补插入表，等待任务开启下载
            // 直接更新等待标记
            bmmf = new BaiduMp3MusicFile();

            // The new row has only the id and list id; the download runnable fills in metadata
            // later through updateFileInDb.
            bmmf.mId_1 = songid;
            bmmf.mListId = listid;
            Uri uri = insertIntoCacheDb(bmmf, type);
            if (uri == null) {
                return;
            }
        } else {

            // 处理多列表的文件
            bmmf = getMusicInfoFromDb(songid);
            if (bmmf == null) {
                LogUtil.v("offlinecache wrong status.");
            } else {
                // Example: song 7's row belongs to list 3 and list 5 adds it, giving 7→[3,5]; list
                // 8 adding it too gives [3,5,8]. Re-adding with the owning list records nothing.
                if (listid != bmmf.mListId) {
                    if (mDuplicateListMap.containsKey(songid)) {
                        ArrayList<Long> l = mDuplicateListMap.get(songid);
                        l.add(listid);
                        mDuplicateListMap.remove(songid);
                        mDuplicateListMap.put(songid, l);
                    } else {
                        ArrayList<Long> l = new ArrayList<Long>();
                        l.add(bmmf.mListId);
                        l.add(listid);
                        mDuplicateListMap.put(songid, l);
                    }
                }
            }
        }

        // Started only if no task is tracked, which avoids a second runnable for a song that is
        // already queued.
        if (mTaskMap.get(songid) == null) {
            insertIntoDownloadList(bmmf, type);
        }
    }

    /**
     * Builds a file record from the song's first offline row; it returns null if there is no row
     * or the query fails.
     */
    private BaiduMp3MusicFile getMusicInfoFromDb(long songid) {
        String where = "song_id=" + songid;

        // 查询数据库的内容
        String[] cols = new String[] {
                "_id",
                "song_id",
                "artist",
                "album",
                "track_title",
                "song_from",
                "save_name",
                "offline_cache_type",
                "list_id"
        };

        Cursor c = null;

        try {
            c = mContext.getContentResolver().query(TingMp3DB.OfflineCachingItemColumns.getContentUri(), cols,
                    where.toString(),
                    null, null);
            if (c == null || c.getCount() == 0) {
                return null;
            }

            if (c.moveToFirst()) {

                BaiduMp3MusicFile ret = new BaiduMp3MusicFile();

                ret.mId_1 = songid;
                ret.mTrackName = c.getString(c.getColumnIndexOrThrow("track_title"));
                ret.mArtistName = c.getString(c.getColumnIndexOrThrow("artist"));
                ret.mAlbumName = c.getString(c.getColumnIndexOrThrow("album"));
                ret.mPath = c.getString(c.getColumnIndexOrThrow("save_name"));
                ret.mFavType = c.getInt(c.getColumnIndexOrThrow("offline_cache_type"));
                ret.mListId = c.getLong(c.getColumnIndexOrThrow("list_id"));

                return ret;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Used when full song info is known. It sets type and list, rejects ineligible songs, fetches
     * lyric and image for a finished song, and otherwise inserts a row and starts a download.
     */
    private void checkAndInsertCacheItem(BaiduMp3MusicFile bmmf, int type, long listid) {
        LogUtil.d(TAG, "checkAndInsertCacheItem");

        bmmf.mFavType = type;
        bmmf.mListId = listid;

        if (!preCheckBeforeInsertIntoDb(bmmf)) {
            return;
        }

        // A finished song starts GetLyricImageTask and gets no new row.
        int result = checkCacheExist(bmmf.mId_1);
        if (result == IN_CACHE_COMPLETE) {
            // 下载完成
            new GetLyricImageTask(bmmf).execute();
        } else {
            // 未下载或正在下载
            Uri uri = insertIntoCacheDb(bmmf, type);

            if (uri != null && mTaskMap.get(bmmf.mId_1) == null) {
                insertIntoDownloadList(bmmf, type);
            }
        }
    }

    /**
     * Returns the inserted row's Uri, or null after a failure toast; callers start no download on
     * null.
     */
    private Uri insertIntoCacheDb(BaiduMp3MusicFile bmmf, int type) {
        Uri rowId = null;
        if (bmmf == null) {
            return null;
        }

        // 插入到数据库
        rowId = insertDownloadIntoDb(bmmf, type);

        // 如果插入失败的处理
        if (rowId == null) {
            rowId = null;
            // 未插入成功
            Toast.makeText(mContext, "未能添加到Cache，请重试", Toast.LENGTH_SHORT).show();
        }

        return rowId;

    }

    /**
     * Starts the download only on Wi-Fi and if no task is tracked. The task writes to the ".part"
     * path, and onComplete renames the file when done.
     */
    private void insertIntoDownloadList(BaiduMp3MusicFile bmmf, int type) {

        if (bmmf == null) {
            return;
        }

        if (NetworkHelpers.isUsingWifiNetwork(mContext) && mTaskMap != null
                && !mTaskMap.containsKey(bmmf.mId_1)) {
            String fullpath = generateFullPath("" + bmmf.mId_1);
            // Example: song 123 downloads to "<cache dir>/123.mp3.part" and becomes "<cache
            // dir>/123.mp3" on success.
            String temppath = fullpath + EXT_TEMP;

            // 开始下载
            LogUtil.d(TAG, "start download: " + bmmf.mId_1);

            bmmf.mPath = temppath;
            bmmf.mFavType = type;

            // 更新用
            mFileMap.put(bmmf.mId_1, bmmf);

            // The runnable takes the song's list id from bmmf.mListId and reports through
            // mStatusListener.
            OfflineCachingDownloadRunnable task = createOfflineCachingDownloadRunnable(bmmf,
                    temppath, type);

            startTask(bmmf.mId_1, task);
        }

    }

    private OfflineCachingDownloadRunnable createOfflineCachingDownloadRunnable(BaiduMp3MusicFile bmmf,
            String file,
            int type) {
        OfflineCachingDownloadRunnable task = new OfflineCachingDownloadRunnable(mContext, bmmf,
                file, bmmf.mListId);
        task.setStatusListener(mStatusListener);
        return task;
    }

    /**
     * The task is put in the map before execute, so its first callbacks already find it tracked.
     */
    private void startTask(long id, OfflineCachingDownloadRunnable task) {
        mTaskMap.put(id, task);
        mThreadPoolExecutor.execute(task);
    }

    public long getCurrentRuningListId() {
        return mCurrentRuningListId;
    }

    /**
     * True only for the list currently running that is neither being queued nor the last one found
     * complete. Example: list 9 running gives true, but false while checkAndInsert is adding list
     * 9.
     */
    public boolean isRuningList(long listId) {
        return mLastCompleteListId != listId
                && mAddingList != listId
                && mCurrentRuningListId == listId;
    }

    /**
     * The SD card check comes first, so only one failure toast appears.
     */
    private boolean preCheckSdcardAndNetwork() {

        if (!checkSdCard()) {
            return false;
        }

        if (!checkNetwork()) {
            return false;
        }

        return true;

    }

    /**
     * Negative ids show a toast and are rejected.
     */
    private boolean preCheckBySongID(long songid) {

        if (songid < 0) {
            Toast.makeText(mContext, "歌曲信息有误，无法下载", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;

    }

    /**
     * Rejects null, a negative id, copy type "3" and an unusable SD card, without asking for a
     * network.
     */
    private boolean preCheckBeforeInsertIntoDb(BaiduMp3MusicFile bmmf) {

        if (bmmf == null || bmmf.mId_1 < 0) {
            return false;
        }

        if ("3".equals(bmmf.mSongCopyType)) {
            return false;
        }

        if (!checkSdCard()) {
            return false;
        }
        return true;
    }

    private boolean checkNetwork() {

        if (!NetworkHelpers.isUsingWifiNetwork(mContext)) {
            Toast.makeText(mContext, "不是wlan网络,在线缓存功能无法使用", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    /**
     *
     * 检测离线缓存文件夹是否可读可写，出错时提示。
     *
     * @return
     */
    private boolean checkSdCard() {
        File cachedir = new File(EnvironmentUtilities.getTingOfflineCachingPath());
        // Fails only if the folder is unusable and the storage state is shared, unmounted or
        // removed; any other state, including mounted with a missing folder, passes.
        if (!cachedir.exists() || !cachedir.isDirectory() || !cachedir.canWrite()) {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_SHARED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
                Toast.makeText(mContext, "很抱歉，SDCARD不可用", Toast.LENGTH_SHORT).show();
                return false;
            } else if (status.equals(Environment.MEDIA_REMOVED)) {
                Toast.makeText(mContext, "很抱歉，SDCARD已移除", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Static check with toasts via the application context. It is only tested when the cache
     * folder is missing, not a folder, or not writable.
     */
    public static boolean isCanOfflineCache() {
        boolean result = true;
        File cachedir = new File(EnvironmentUtilities.getTingOfflineCachingPath());
        if (!cachedir.exists() || !cachedir.isDirectory() || !cachedir.canWrite()) {
            Environment.getExternalStorageState();
            if (!EnvironmentUtilities.isSdcardWritable()) {
                Toast.makeText(TingApplication.getAppContext(), "SD卡不可用，无法进行缓存", Toast.LENGTH_SHORT).show();
                result = false;
            } else if (EnvironmentUtilities.freeSpace() < 10 * 1024 * 1024) {
                Toast.makeText(TingApplication.getAppContext(), "SD卡空间不足，无法进行缓存", Toast.LENGTH_SHORT).show();
                result = false;
            }
        }
        return result;
    }

    /**
     * Example: "123" gives "<cache dir>/123.mp3"; the same name is stored as save_name and used
     * for downloads.
     */
    public static String generateFullPath(String filename) {
        return EnvironmentUtilities.getTingOfflineCachingPath() + File.separator + filename + ".mp3";
    }

    /**
     * Inserts a pending (190) row stamped with added_time, which restoreAllCacheingTask uses to
     * resume downloads oldest first; failures give null.
     */
    private Uri insertDownloadIntoDb(BaiduMp3MusicFile bmmf, int type) {
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("save_path", EnvironmentUtilities.getTingOfflineCachingPath());
        values.put("save_name", generateFullPath("" + bmmf.mId_1));
        values.put("file_name", "" + bmmf.mId_1);
        values.put("added_time", now);
        values.put("status", STATUS_OFFLINECACHING_PENDING);
        values.put("song_id", bmmf.mId_1);
        values.put("song_from", bmmf.mFrom);
        values.put("offline_cache_type", type);
        values.put("list_id", bmmf.mListId);

        Uri rowId = null;

        try {
            rowId = mContext.getContentResolver().insert(TingMp3DB.OfflineCachingItemColumns.getContentUri(), values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowId;
    }

    /**
     * Returns one of: -1, STATUS_FILE_EXSIT when there is no row but a local copy exists, 200 if
     * the file at generateFullPath exists, 192 or 190. A finished row whose file is missing stays
     * at -1.
     */
    public int checkItemExist(long songid, String trackName, String artistName, String albumName) {
        StringBuilder where = new StringBuilder();

        where.append("song_id");
        where.append(" = ");
        where.append("'").append(songid).append("'");

        // 查询数据库的内容
        String[] cols = new String[] {
                "_id",
                "song_id",
                "artist",
                "album",
                "track_title",
                "status",
        };

        Cursor c = null;
        int result = NOT_IN_CACHE;

        try {
            c = mContext.getContentResolver().query(TingMp3DB.OfflineCachingItemColumns.getContentUri(), cols,
                    where.toString(), null, null);
            if (c != null) {
                c.moveToFirst();
            }

            // Without an offline row, it looks up the local library by artist, album and title.
            if (c == null || c.getCount() <= 0) {

                // 若下载列表没有，找一次本地列表
                String path = LocalController.whereIsDownloaded(mContext, artistName, albumName, trackName, -1);
                if (!StringUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        result = TingMp3DB.OfflineCachingItemColumns.STATUS_FILE_EXSIT;
                    }
                }
            } else {
                int status = c.getInt(c.getColumnIndexOrThrow("status"));
                // The path checked is rebuilt from song_id rather than read from save_name.
                if (DownloadHelper.isStatusSuccess(status)) {
                    long id = c.getLong(c.getColumnIndexOrThrow("song_id"));
                    String path = generateFullPath("" + id);
                    File file = new File(path);
                    if (file.exists()) {
                        result = STATUS_OFFLINECACHING_SUCCESS;
                    }
                } else if (DownloadHelper.isStatusRunning(status)) {
                    result = STATUS_OFFLINECACHING_RUNNING;
                } else if (DownloadHelper.isStatusPending(status)) {
                    result = STATUS_OFFLINECACHING_PENDING;
                } else if (DownloadHelper.isStatusError(status)) {
                    result = NOT_IN_CACHE;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Checks the local library by song id first, then the offline row. A recorded path whose file
     * is gone deletes the song's records through removeDbRecord, so it can be inserted again.
     */
    private int checkCacheExist(long songid) {
        StringBuilder where = new StringBuilder();

        boolean shouldDelete = false;

        int result = NOT_IN_CACHE;

        String path = LocalController.whereIsDownloaded(mContext, songid);
        if (!StringUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                result = IN_CACHE_COMPLETE;
            } else {
                // The local path is known but its file is gone, so the stale records are removed
                // and the result stays -1.
                shouldDelete = true;
            }
        } else {
            where.append("song_id");
            where.append(" = ");
            where.append("'").append(songid).append("'");

            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(TingMp3DB.OfflineCachingItemColumns.getContentUri(),
                        check_cols,
                        where.toString(), null, null);
                // No row gives -1; a finished row with an existing file gives 1; a finished row
                // without its file gives -1 and is deleted; any other status gives 0.
                if (c == null || c != null && c.getCount() == 0) {
                    result = NOT_IN_CACHE;
                    LogUtil.d(TAG, "checkCacheExist end");
                } else {
                    c.moveToFirst();
                    int status = c.getInt(CHECK_STATUS_INDEX);
                    if (DownloadHelper.isStatusSuccess(status)) {

                        path = c.getString(CHECK_SAVE_NAME_INDEX);

                        File file = new File(path);
                        if (file.exists()) {
                            result = IN_CACHE_COMPLETE;
                        } else {
                            shouldDelete = true;
                            result = NOT_IN_CACHE;
                        }
                        
                    } else {
                        result = IN_CACHE_UNCOMPLETE;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (shouldDelete) {
            removeDbRecord(songid);
        }

        return result;
    }

    /**
     * Marks the row finished, registers the file in the music library unless a local copy already
     * exists, and updates favourites to 200.
     */
    private void completeDownloadInfoInDb(BaiduMp3MusicFile bmmf) {

        if (bmmf == null) {
            return;
        }

        updateDownloadInfoInDb(bmmf.mId_1, STATUS_OFFLINECACHING_SUCCESS);
        
        // If the library already has an existing copy of the song, the newly cached file is
        // deleted instead of being registered.
        String path = LocalController.whereIsDownloaded(mContext, bmmf.mId_1);

        boolean needInsert = true;

        if (!StringUtils.isEmpty(path)) {

            File file = new File(path);
            if (file.exists()) {
                needInsert = false;
                file = new File(bmmf.mPath);
                if (file.exists()) {
                    file.delete();
                }
            }

        }

        if (needInsert) {

            // Registers the cached file with the song's metadata, bitrate and equalizer values;
            // the same method is used in the data migration.
            DownloadHelper.DownloadInsertIntoDb(mContext, bmmf.mPath, bmmf.mTrackName,
                    bmmf.mArtistName,
                    bmmf.mAlbumName, bmmf.mBitRate, bmmf.mId_1, bmmf.mEqualizerType,
                    bmmf.mReplayGainLevel, false, true, bmmf.mHaveHigh, bmmf.mAllRates, bmmf.mAlbumNo);
        }

        FavoriteController fc = new FavoriteController(mContext);
        fc.updateCacheStatus(bmmf.mId_1, STATUS_OFFLINECACHING_SUCCESS);
    }

    /**
     * Sets status and last_mod for every row of the song; it returns the number of rows updated,
     * or 0 after an error.
     */
    private int updateDownloadInfoInDb(long songid, int status) {
        long time = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("last_mod", time);

        String where = "song_id=" + songid;

        int re = 0;
        try {
            re = mContext.getContentResolver().update(
                    TingMp3DB.OfflineCachingItemColumns.getContentUri(), cv, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    private void updateTypeInDb(long songid, int type) {

        ContentValues cv = new ContentValues();
        cv.put("offline_cache_type", type);

        String where = "song_id=" + songid;

        mContext.getContentResolver().update(TingMp3DB.OfflineCachingItemColumns.getContentUri(), cv, where, null);

    }

    /**
     * Builds a file record from the current row. It does not read list_id or offline_cache_type,
     * which callers set themselves, and it throws if a named column is missing.
     */
    private BaiduMp3MusicFile getMusicInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
        bmmf.mId_1 = cursor.getLong(cursor.getColumnIndexOrThrow("song_id"));
        bmmf.mTrackName = cursor.getString(cursor.getColumnIndexOrThrow("track_title"));
        bmmf.mArtistName = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
        bmmf.mAlbumName = cursor.getString(cursor.getColumnIndexOrThrow("album"));
        bmmf.mSingerImage = cursor.getString(cursor.getColumnIndexOrThrow("singer_img"));
        bmmf.mAlbumImage = cursor.getString(cursor.getColumnIndexOrThrow("album_img"));
        bmmf.mFrom = cursor.getString(cursor.getColumnIndexOrThrow("song_from"));
        bmmf.mPath = cursor.getString(cursor.getColumnIndexOrThrow("save_name"));
        bmmf.mEqualizerType = cursor.getInt(cursor.getColumnIndexOrThrow("equalizer_level"));
        bmmf.mReplayGainLevel = EqualizerController
                .DoubleReplayGainLevel(cursor.getString(cursor.getColumnIndexOrThrow("replay_gain_level")));

        return bmmf;
    }

    /**
     * Runs cacheDataMigration2MusicInfo on the controller thread.
     */
    public void offlineCacheDataMigration() {
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DATA_MIGRATION, 0, 0,
                null);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * 
     * <br>
     * 类描述: 数据库的迁移 <br>
     * 功能详细描述:将缓存歌曲信息导入到音乐库 <br>
     */
    private void cacheDataMigration2MusicInfo() {

        // Copies every finished (200) row, oldest first, into the music library through
        // DownloadHelper.DownloadInsertIntoDb. Bitrate and several other fields are passed as
        // fixed values instead of row data.
        Context context = TingApplication.getAppContext();
        String sortOrder = "added_time ASC";

        String where = "status = 200";
        String[] projection = {
                "song_id",
                "track_title",
                "artist",
                "album",
                "singer_img",
                "album_img",
                "song_from",
                "save_name",
                "equalizer_level",
                "replay_gain_level",
                "offline_cache_type" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TingMp3DB.OfflineCachingItemColumns.getContentUri(),
                    projection,
                    where, null, sortOrder);
            if (cursor == null) {
                LogUtil.d("+++OfflineCacheDataMigration thread get null cursor!!");
                return;
            }

            while (cursor.moveToNext()) {

                long songid = cursor
                        .getLong(cursor.getColumnIndexOrThrow("song_id"));
                String mTrackName = cursor.getString(cursor
                        .getColumnIndexOrThrow("track_title"));
                String mArtistName = cursor.getString(cursor
                        .getColumnIndexOrThrow("artist"));
                String mAlbumName = cursor.getString(cursor
                        .getColumnIndexOrThrow("album"));
                String mPath = cursor.getString(cursor
                        .getColumnIndexOrThrow("save_name"));
                int mEqualizerType = cursor.getInt(cursor
                        .getColumnIndexOrThrow("equalizer_level"));
                double mReplayGainLevel = EqualizerController.DoubleReplayGainLevel(cursor.getString(cursor
                        .getColumnIndexOrThrow("replay_gain_level")));
                DownloadHelper.DownloadInsertIntoDb(context, mPath,
                        mTrackName, mArtistName, mAlbumName, 0, songid,
                        mEqualizerType, mReplayGainLevel, false, true, 0, ""
                        , 10000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Number of offline rows at status 200; 0 on a null cursor or a query error. The sort order
     * has no effect on the count.
     */
    public static int getOfflineCachedNum() {
        Context context = TingApplication.getAppContext();
        String sortOrder = "added_time ASC";

        String where = "status = 200";
        String[] projection = {"song_id" };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TingMp3DB.OfflineCachingItemColumns.getContentUri(),
                    projection,
                    where, null, sortOrder);
            if (cursor == null) {
                LogUtil.d("+++OfflineCacheDataMigration thread get null cursor!!");
                return 0;
            }
            return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

}
