/*
 * Connects the cloud-music screens to OfflineCachingController for song caching: it queries the
 * cache status of a song list, queues songs for caching and deletes caches. Each caller's status
 * callback is wrapped in a DownloadStatusListener that turns a music-file update into song id,
 * path and status. The map from callback to wrapper is the only state kept between calls, and
 * removeStatusCallback needs it to unregister. Delete calls that take a delete callback first
 * register a one-shot delete listener and only then start the delete.
 */
package com.baidu.music.ui.cloud.controller;

import android.content.Context;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.offlinecaching.OfflineCachingDownloadRunnable;
import com.baidu.music.ui.favorites.FavoriteSong;

import java.util.ArrayList;
import java.util.HashMap;

public final class CloudCacheController {
    private static final String TAG = CloudCacheController.class.getSimpleName();
    private static final boolean DEBUG = true;

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_NULL = -1;

    private static final Object mLock = new Object();
    private static CloudCacheController sInstance;
    private Context mAppContext;
    private OfflineCachingController mOfflineCachingController;
    /**
     * Keyed by the caller's callback so removeStatusCallback can find the wrapper made for it;
     * passing the same callback again replaces its entry.
     */
    private HashMap<CloudCacheStatusCallback, OfflineCachingDownloadRunnable.DownloadStatusListener> mStatusCallbackMap;

    public interface CloudCacheStatusCallback {
        public void onStatusUpdate(long songId, String Path, int status);
    }

    public interface CloudCacheQueryCallback {
        public void onQueryComplete(HashMap<Long, OfflineCachingController.OfflineCacheStatus> statusMap);
    }

    public interface CloudCacheDeleteCallback {
        public void onDeleteComplete(long songId, int status);
    }

    /**
     * Synchronized lazy singleton; the first caller's context supplies the application context
     * kept from then on.
     */
    public static synchronized CloudCacheController getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new CloudCacheController(context);
        }
        return sInstance;
    }

    private CloudCacheController(Context context) {
        // Keeps the application context rather than the caller's, since the singleton outlives any
        // one screen.
        mAppContext = context.getApplicationContext();
        mOfflineCachingController = OfflineCachingController.getInstance(mAppContext);
        mStatusCallbackMap = new HashMap<CloudCacheStatusCallback, OfflineCachingDownloadRunnable.DownloadStatusListener>();
    }

    /**
     * The result map arrives asynchronously on callback. Nothing is queried when callback is null,
     * and a null ids list is passed on unchanged.
     */
    public void query(ArrayList<FavoriteSong> ids, final CloudCacheQueryCallback callback) {
        if (DEBUG) {
            int size = ids == null ? 0 : ids.size();
            logd("query() ids= " + (ids == null ? "null" : "" + size));
        }

        OfflineCachingController.OnCheckOfflineCachingStatusCompleted offlineCallback = new OfflineCachingController.OnCheckOfflineCachingStatusCompleted() {

            @Override
            public void onCheckCompleted(HashMap<Long, OfflineCachingController.OfflineCacheStatus> result) {
                if (null != callback) {
                    callback.onQueryComplete(result);
                }
            }
        };

        if (null != mOfflineCachingController && null != callback) {
            mOfflineCachingController.checkOfflineCachingStatusByListAync(ids, 0,
                    offlineCallback);
        }

    }

    /**
     * Unregisters the wrapper that insert or insertFavCache made for callback; a callback that was
     * never registered removes nothing.
     */
    public void removeStatusCallback(CloudCacheStatusCallback callback) {
        if (null != callback) {
            OfflineCachingDownloadRunnable.DownloadStatusListener offlineCallback = mStatusCallbackMap.get(callback);

            mStatusCallbackMap.remove(callback);
            if (null != offlineCallback) {
                mOfflineCachingController.removeStatusListener(offlineCallback);
            }
        }
    }

    /**
     * Needs a non-empty ids array and a callback, or nothing is queued. Songs are queued with type
     * 1 and list id -1, the same values insertFavCache uses for type 1.
     */
    public void insert(long[] ids, final CloudCacheStatusCallback callback) {
        if (null == ids || ids.length == 0 || null == callback) {
            return;
        }
        if (DEBUG) {
            int size = ids == null ? 0 : ids.hashCode();
            logd("insert() ids= " + (ids == null ? "null" : "" + size));
        }


        OfflineCachingDownloadRunnable.DownloadStatusListener offlineCallback = new OfflineCachingDownloadRunnable.DownloadStatusListener() {

            @Override
            public void onStatusUpdate(BaiduMp3MusicFile file, int status) {
                if (DEBUG) {
                    logd("onStatusUpdate file=" + file + " status=" + status + " hashCode=" + hashCode());
                }
                // Updates that carry no file are dropped; the song id reported is the file's
                // mId_1.
                if (null != file && null != callback) {
                    long id = file.mId_1;
                    String path = file.mPath;
                    callback.onStatusUpdate(id, path, status);
                }
            }
        };

        mStatusCallbackMap.put(callback, offlineCallback);

        // The listener is added before the songs are queued, so updates raised while queuing still
        // reach it.
        mOfflineCachingController.addStatusListener(offlineCallback);
        mOfflineCachingController.insertToDownloadListBySongIDList(ids, 1, -1L);
    }

    /**
     * Unlike insert, a null callback still queues the songs, only without any listener.
     */
    public void insertFavCache(long[] ids, int type, long listId, final CloudCacheStatusCallback callback) {
        if (null == ids || ids.length == 0) {
            return;
        }

        if (DEBUG) {
            logd("insertFavCache, ids=" + ids + ", type=" + type + ", listId=" + listId);
        }

        OfflineCachingDownloadRunnable.DownloadStatusListener offlineCallback = new OfflineCachingDownloadRunnable.DownloadStatusListener() {

            @Override
            public void onStatusUpdate(BaiduMp3MusicFile file, int status) {
                if (DEBUG) {
                    logd("onStatusUpdate file=" + file + " status=" + status);
                }

                if (null != file && null != callback) {
                    long id = file.mId_1;
                    String path = file.mPath;
                    callback.onStatusUpdate(id, path, status);
                }
            }
        };

        if (null != callback) {
            mStatusCallbackMap.put(callback, offlineCallback);

            mOfflineCachingController.addStatusListener(offlineCallback);
        }


        // Type 1 ignores listId: type 1 with listId 42 queues under -1, and type 2 with listId 42
        // queues under 42.
        long mListId = (type == 1) ? -1L
                : listId;
        mOfflineCachingController.insertToDownloadListBySongIDList(ids, type, mListId);
    }


    /**
     * Deletes one song's cache without telling any callback; does nothing when no caching
     * controller was obtained.
     */
    public void delete(long id) {
        if (DEBUG) {
            logd("delete() ");
        }
        if (null != mOfflineCachingController) {
            mOfflineCachingController.deleteCache(id, 2);
        }
    }

    /**
     * Uses the same list-id rule as insertFavCache: type 1 deletes under -1, and any other type
     * deletes under listId.
     */
    public void deleteFavCache(ArrayList<Long> ids, int type, long listId, final CloudCacheDeleteCallback callback) {
        if (DEBUG) {
            logd("deleteFavCache, ids=" + ids + ", type=" + type + ", listId=" + listId);
        }
        if (null != mOfflineCachingController) {
            long mListId = (type == 1) ? -1L
                    : listId;

            // The delete listener must be set before deleteUnfinishedCacheItemByList runs, or a
            // completion raised during that call would be missed.
            reportDeleted(ids, callback);
            mOfflineCachingController.deleteUnfinishedCacheItemByList(ids,
                    type, mListId);
        }
    }

    /**
     * Deletes unfinished caches under type 1 and list id -1, the values insert queues with.
     */
    public void delete(ArrayList<Long> ids, final CloudCacheDeleteCallback callback) {
        if (DEBUG) {
            logd("delete() ");
        }
        if (null != mOfflineCachingController) {
            reportDeleted(ids, callback);
            mOfflineCachingController.deleteUnfinishedCacheItemByList(ids,
                    1, -1L);
        }
    }

    /**
     * Tells callback, once the controller has done the delete of unfinished caches asked for next,
     * that each of ids has no cache (STATUS_NULL). The controller reports no delete of an empty
     * list, so none is waited for.
     */
    private void reportDeleted(final ArrayList<Long> ids, final CloudCacheDeleteCallback callback) {
        if (null == callback || null == ids || ids.isEmpty()) {
            return;
        }
        mOfflineCachingController.setDeleteOfflineCacheListener(new OfflineCachingController.DeleteOfflineCacheListener() {

            @Override
            public void ondeleteComplete(int type) {
                // Completions of other delete types are ignored and leave the listener in place.
                // The first matching completion removes the listener before reporting, so a later
                // delete cannot report these ids again.
                if (type == OfflineCachingController.TYPE_OFFLINECACHING_DELETE_UNFINISHED) {
                    mOfflineCachingController.removeDeleteOfflineCacheListener(this);
                    for (long id : ids) {
                        // For ids [7, 9] this calls onDeleteComplete(7, -1) and then
                        // onDeleteComplete(9, -1).
                        callback.onDeleteComplete(id, STATUS_NULL);
                    }
                }
            }
        });
    }


    private static void logd(String message) {
        LogUtil.d(TAG, message);
    }

}
