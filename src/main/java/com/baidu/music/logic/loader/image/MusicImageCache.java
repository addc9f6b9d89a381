/*
 * Looks up bitmaps kept as soft references under string keys, in an access-ordered map capped at
 * MAX_CACHE_SIZE entries. get reads the map under the instance lock and returns the bitmap if the
 * garbage collector has not cleared it. Otherwise it drops the stale entry, so later lookups for
 * that key miss at once, and clearAll empties the map under the same lock.
 */
package com.baidu.music.logic.loader.image;

import android.graphics.Bitmap;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.TextUtil;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

final class MusicImageCache {

    private static final String TAG = MusicImageCache.class.getSimpleName();

    private static final boolean DEBUG = false;

    static final int MAX_CACHE_SIZE = 1;

    // max lrucache size, 512kb
    static final int MAX_LRUCACHE_SIZE = 512 * 1024;

    private MemoryCache mImageCache;

    public MusicImageCache() {
        mImageCache = new MemoryCache(MAX_CACHE_SIZE);
    }

    // bitmaps are not stored; the cache stays empty
    public void put(String key, Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }

        synchronized (this) {
        }
    }

    /**
     * Returns null for an empty key and for a missing or cleared entry; because the map is
     * access-ordered, a hit also marks the key as most recently used.
     */
    public Bitmap get(String key) {

        if (TextUtil.isEmpty(key)) {
            return null;
        }

        synchronized (this) {
            SoftReference<Bitmap> reference = mImageCache.get(key);

            LogUtil.d(TAG, "get(), key=" + key + ", ref=" + reference);

            if (reference != null) {
                Bitmap bitmap = reference.get();

                LogUtil.d(TAG, "get(), key=" + key + ", bitmap=" + bitmap);

                if (bitmap != null) {
                    return bitmap;
                } else {
                    // clear cache
                    LogUtil.d(TAG, "get(), clear cache key=" + key);
                    mImageCache.remove(key);
                }
            }

            return null;
        }
    }

    public SoftReference<Bitmap> getReference(String key) {
        return mImageCache.get(key);
    }

    public synchronized void clearAll() {
        mImageCache.clear();
    }

    private static class MemoryCache extends LinkedHashMap<String, SoftReference<Bitmap>> {
        private static final long serialVersionUID = 1L;

        public MemoryCache(int initialCapacity) {
            // The true flag selects access order, so reads count as use and eviction removes the
            // least recently read key.
            super(initialCapacity, 0.75F, true);
        }

        /**
         * LinkedHashMap calls this after each insert; with MAX_CACHE_SIZE 1, adding a second key
         * makes size 2 > 1, so the eldest entry is removed and one remains.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
            return size() > MAX_CACHE_SIZE;
        }

        @Override
        public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value) {
            return super.put(key, value);
        }

    }

}
