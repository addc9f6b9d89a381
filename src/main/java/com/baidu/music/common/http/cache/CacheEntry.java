package com.baidu.music.common.http.cache;

/**
 * Wraps the object handed to DataCache.get. On a hit, and also when the entry found has expired,
 * the cache puts the object rebuilt from the stored text here.
 */
public class CacheEntry {

    private Cacheable mObject;

    public CacheEntry(Cacheable object) {
        mObject = object;
    }

    public Cacheable getObject() {
        return mObject;
    }

    public void setObject(Cacheable object) {
        mObject = object;
    }
}
