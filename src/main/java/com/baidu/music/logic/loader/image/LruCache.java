package com.baidu.music.logic.loader.image;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds at most maxSize entries and drops the least recently used one when full.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> mMap;
    private final int mMaxSize;

    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        mMaxSize = maxSize;
        mMap = new LinkedHashMap<K, V>(0, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > mMaxSize;
            }
        };
    }

    /**
     * The value for key, now the most recently used, or null.
     */
    public synchronized V get(K key) {
        return mMap.get(key);
    }

    /**
     * Stores value under key and returns the value it replaced.
     */
    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }

    public synchronized void evictAll() {
        mMap.clear();
    }
}
