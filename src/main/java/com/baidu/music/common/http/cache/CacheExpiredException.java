package com.baidu.music.common.http.cache;

/**
 * Thrown by DataCache.get when the entry exists but its time is up. The stale object is left in
 * the CacheEntry that was passed in.
 */
public class CacheExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheExpiredException(String key) {
        super("cache expired: " + key);
    }
}
