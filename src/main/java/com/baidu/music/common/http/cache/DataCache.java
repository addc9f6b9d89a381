package com.baidu.music.common.http.cache;

import android.content.Context;
import android.util.LruCache;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.model.BaseObject;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Response cache: the text of each cached object with the time it runs out, kept in memory and in
 * files under the application's cache folder so that it outlives the process.
 */
public class DataCache {
    private static final String TAG = "DataCache";

    private static final String CACHE_DIR = "data_cache";

    /** Characters of cached text kept in memory. */
    private static final int MEMORY_CACHE_SIZE = 1024 * 1024;

    private static DataCache sInstance;

    private final Context mContext;

    private final File mCacheDir;

    private final LruCache<String, Item> mMemoryCache;

    /**
     * One stored response: its text and the time (ms since epoch) after which it is stale.
     */
    private static class Item {
        final String data;
        final long expireTime;

        Item(String data, long expireTime) {
            this.data = data;
            this.expireTime = expireTime;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }
    }

    /**
     * The cache of the application (one per application context); a null context means the
     * application's.
     */
    public static synchronized DataCache getInstance(Context context) {
        if (context == null) {
            context = TingApplication.getAppContext();
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DataCache(appContext);
        }
        return sInstance;
    }

    private DataCache(Context context) {
        mContext = context;
        mCacheDir = new File(context.getCacheDir(), CACHE_DIR);
        mMemoryCache = new LruCache<String, Item>(MEMORY_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Item value) {
                return value.data.length() + 1;
            }
        };
    }

    /**
     * Rebuilds the object stored under key into entry and returns it.
     *
     * @throws CacheUncachedException nothing is stored under key
     * @throws CacheExpiredException the entry's time is up; entry then holds the stale object
     */
    public synchronized Cacheable get(String key, CacheEntry entry) throws CacheExpiredException,
            CacheUncachedException {
        Item item = read(key);
        if (item == null || entry == null || entry.getObject() == null) {
            throw new CacheUncachedException(key);
        }
        Cacheable object = rebuild(entry.getObject(), item.data);
        if (object == null) {
            throw new CacheUncachedException(key);
        }
        entry.setObject(object);
        if (item.isExpired()) {
            throw new CacheExpiredException(key);
        }
        return object;
    }

    /**
     * Keeps the object's text under key for cacheTime ms. An object that is not cacheable (a failed
     * response) is not stored and leaves any earlier entry in place.
     */
    public synchronized void put(String key, Cacheable object, long cacheTime) {
        if (key == null || object == null || !object.isCacheable()) {
            return;
        }
        String data = object.buildCacheData();
        if (data == null) {
            return;
        }
        Item item = new Item(data, System.currentTimeMillis() + cacheTime);
        mMemoryCache.put(key, item);
        write(key, item);
    }

    /**
     * Whether anything, fresh or stale, is stored under key.
     */
    public synchronized boolean hasCache(String key) {
        return key != null && read(key) != null;
    }

    public synchronized void removeCache(String key) {
        if (key == null) {
            return;
        }
        mMemoryCache.remove(key);
        File file = fileOf(key);
        if (file.exists() && !file.delete()) {
            LogUtil.w(TAG, "removeCache, could not delete " + file);
        }
    }

    private Cacheable rebuild(Cacheable prototype, String data) {
        Cacheable object;
        try {
            object = prototype.parseCacheData(data);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "parseCacheData failed", e);
            return null;
        }
        if (object instanceof BaseObject) {
            BaseObject base = (BaseObject) object;
            // Only available responses are stored. A model rebuilt by Gson still carries the raw
            // server code, which is mapped here the way a fresh response is.
            if (!base.isAvailable()) {
                HttpHelper.parseSeverError(base);
            }
            if (base.getJSON() == null) {
                base.setmJsonReference(new WeakReference<String>(data));
            }
        }
        return object;
    }

    private Item read(String key) {
        if (key == null) {
            return null;
        }
        Item item = mMemoryCache.get(key);
        if (item != null) {
            return item;
        }
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            long expireTime = in.readLong();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            item = new Item(new String(bytes, "UTF-8"), expireTime);
            mMemoryCache.put(key, item);
            return item;
        } catch (IOException e) {
            LogUtil.e(TAG, "read cache " + file + " failed", e);
            file.delete();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private void write(String key, Item item) {
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
            LogUtil.w(TAG, "no cache folder " + mCacheDir);
            return;
        }
        File file = fileOf(key);
        DataOutputStream out = null;
        try {
            byte[] bytes = item.data.getBytes("UTF-8");
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeLong(item.expireTime);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            LogUtil.e(TAG, "write cache " + file + " failed", e);
            closeQuietly(out);
            out = null;
            file.delete();
        } finally {
            closeQuietly(out);
        }
    }

    private File fileOf(String key) {
        return new File(mCacheDir, MD5Util.encode(key));
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
