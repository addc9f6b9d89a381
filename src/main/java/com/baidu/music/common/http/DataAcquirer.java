package com.baidu.music.common.http;

import android.content.Context;

import com.baidu.music.common.http.cache.CacheEntry;
import com.baidu.music.common.http.cache.CacheExpiredException;
import com.baidu.music.common.http.cache.CacheUncachedException;
import com.baidu.music.common.http.cache.DataCache;
import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.EntityUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.model.BaseObject;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 数据读取类：请求地址，把返回的json交给模型自己的parse解析，结果按地址缓存。
 * T is a BaseObject subclass wherever an object is passed in; the cache checks need none.
 */
public class DataAcquirer<T> {
    private static final String TAG = "DataAcquirer";

    /**
     * 默认缓存一小时
     */
    public static final long DEFAULT_CACHE_TIME = 3600000L;

    /**
     * Reads through the cache with the default time of one hour.
     */
    public T acquire(Context context, String url, T baseObj) {
        return acquire(context, url, baseObj, DEFAULT_CACHE_TIME);
    }

    /**
     * A cacheTime at or below zero skips the cache. Otherwise a fresh entry is returned without a
     * request; an expired one is refreshed from the server, and if that fails the stale data is
     * returned as available.
     */
    @SuppressWarnings("unchecked")
    public T acquire(Context context, String url, T baseObj, long cacheTime) {
        if (baseObj == null || TextUtil.isEmpty(url)) {
            return baseObj;
        }
        if (cacheTime <= 0) {
            return get(context, url, baseObj);
        }
        String cacheKey = createCacheKey(url, null);
        DataCache cache = DataCache.getInstance(context);
        // The cache fills a copy, so baseObj stays clean for a request after an expired entry.
        CacheEntry entry = new CacheEntry(((BaseObject) baseObj).clone());
        T object;
        try {
            object = (T) cache.get(cacheKey, entry);
            LogUtil.i(TAG, "load from cache key=" + cacheKey + ", t=" + object);
        } catch (CacheExpiredException e) {
            LogUtil.i(TAG, "CacheExpiredException : " + url);
            object = get(context, url, baseObj);
            if (((BaseObject) object).isAvailable()) {
                cache.put(cacheKey, (BaseObject) object, cacheTime);
            } else {
                // The server could not be read: the stale data is returned as available.
                BaseObject stale = (BaseObject) entry.getObject();
                stale.setErrorCode(BaseObject.OK);
                object = (T) stale;
            }
        } catch (CacheUncachedException e) {
            LogUtil.i(TAG, "CacheUncachedException : " + url);
            object = get(context, url, baseObj);
            cache.put(cacheKey, (BaseObject) object, cacheTime);
        }
        return object;
    }

    /**
     * Reads the cached object only, fresh or stale, without a request. Without an entry baseObj
     * comes back as it was.
     */
    @SuppressWarnings("unchecked")
    public T acquireCache(Context context, String url, HashMap<String, String> params, T baseObj) {
        if (baseObj == null || TextUtil.isEmpty(url)) {
            return baseObj;
        }
        CacheEntry entry = new CacheEntry(((BaseObject) baseObj).clone());
        try {
            return (T) DataCache.getInstance(context).get(createCacheKey(url, params), entry);
        } catch (CacheExpiredException e) {
            return (T) entry.getObject();
        } catch (CacheUncachedException e) {
            return baseObj;
        }
    }

    /**
     * Whether a response for url, fresh or stale, is in the cache.
     */
    public boolean hasCacheByUrl(String url) {
        if (TextUtil.isEmpty(url)) {
            return false;
        }
        return DataCache.getInstance(TingApplication.getAppContext()).hasCache(createCacheKey(url, null));
    }

    /**
     * The cache key of a request: the MD5 of url plus the encoded params.
     */
    public static String createCacheKey(String url, HashMap<String, String> params) {
        String urlWithParams = url + HttpHelper.buildParamsString(params);
        return MD5Util.encode(urlWithParams);
    }

    /**
     * Requests url without the cache. With no connection the object gets -900 and no request is
     * made.
     */
    public T get(Context context, String url, T object) {
        if (object == null) {
            return null;
        }
        if (context == null) {
            context = TingApplication.getAppContext();
        }
        BaseObject baseObj = (BaseObject) object;
        if (!NetworkUtil.isNetworkConnected(context)) {
            baseObj.setErrorCode(BaseObject.ERROR_NETWORK_UNAVAILABLE);
            return object;
        }
        baseObj.resetState();
        LogUtil.i(TAG, "http query: " + url);
        try {
            read(HttpHelper.execute(context, url, true), baseObj);
        } catch (Exception e) {
            LogUtil.e(TAG, "get " + url + " failed", e);
            baseObj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
        }
        return object;
    }

    public T post(Context context, String url, ArrayList<BasicNameValuePair> params, T object) {
        if (object == null) {
            return null;
        }
        if (context == null) {
            context = TingApplication.getAppContext();
        }
        BaseObject baseObj = (BaseObject) object;
        if (!NetworkUtil.isNetworkConnected(context)) {
            baseObj.setErrorCode(BaseObject.ERROR_NETWORK_UNAVAILABLE);
            return object;
        }
        baseObj.resetState();
        try {
            read(HttpHelper.post(context, url, params, true), baseObj);
        } catch (Exception e) {
            LogUtil.e(TAG, "post " + url + " failed", e);
            baseObj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
        }
        return object;
    }

    /**
     * Parses a 200 body into baseObj; other statuses map to error codes as in DataJsonAcquirer.
     */
    private void read(HttpResponse httpResponse, BaseObject baseObj) throws IOException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            // Frees the connection for the next request.
            EntityUtils.consumeQuietly(httpResponse.getEntity());
        }
        switch (statusCode) {
        case HttpStatus.SC_OK:
            String response = EntityUtil.toString(httpResponse.getEntity());
            LogUtil.d(TAG, "response : " + response);
            baseObj.parse(response);
            break;
        case HttpStatus.SC_BAD_REQUEST:
            baseObj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            break;
        case HttpStatus.SC_UNAUTHORIZED:
            baseObj.setErrorCode(BaseObject.ERROR_AUTHORIZATION_FAIL);
            break;
        case HttpStatus.SC_REQUEST_TIMEOUT:
            baseObj.setErrorCode(BaseObject.ERROR_NETWORK_TIMEOUT);
            break;
        default:
            baseObj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
            break;
        }
    }
}
