package com.baidu.music.common.http.cache;

/**
 * Thrown by DataCache.get when nothing is stored under the key.
 */
public class CacheUncachedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheUncachedException(String key) {
        super("not cached: " + key);
    }
}
