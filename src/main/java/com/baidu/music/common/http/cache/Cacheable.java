package com.baidu.music.common.http.cache;

/**
 * An object that DataCache can store: it gives its cache text and rebuilds itself from it.
 */
public interface Cacheable {

    /**
     * Rough size in bytes of the object in memory.
     */
    long calculateMemSize();

    /**
     * The text kept in the cache, or null when there is nothing to keep.
     */
    String buildCacheData();

    /**
     * Fills an object from text built by buildCacheData. The result may be this object or a new
     * one.
     */
    Cacheable parseCacheData(String cachedData);

    /**
     * Whether the object is worth keeping (only good responses are).
     */
    boolean isCacheable();
}
