/*
 * Fetches JSON over HTTP through HttpHelper, parses it with Gson into the runtime class of a
 * caller-supplied BaseObject, and reports failures through setErrorCode: -900 no network, -901
 * timeout, -902 empty or malformed body, -904 bad request, -905 unauthorized, -907 any other
 * status or exception. The three-argument acquire does a direct GET. The cached overloads funnel
 * into the six-argument acquire, which tries DataCache and falls back to get. Both get and post
 * hand the response to read, which branches on status and calls parseObj on 200.
 */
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
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicNameValuePair;

/**
 * 数据读取类，用于json
 */
public class DataJsonAcquirer<T extends BaseObject> {
	private static final String TAG = "DataJsonAcquirer";
	
	/**
	 * 数据读取,用于读取json数据
	 * 
	 * @param context
	 *            上下文，为空时使用应用上下文
	 * @param url
	 *            请求地址
	 * @param baseObj
	 *            数据信息解析类
	 */
	public T acquire(Context context, String url, T baseObj) {
		// An empty url returns null here, whereas the six-argument acquire returns the passed
		// object unchanged.
		if (TextUtil.isEmpty(url)) {
			return null;
		}
		try {
			if (context == null) {
				context = TingApplication.getAppContext();
			}
			HttpResponse httpResponse = HttpHelper.execute(context, url, true);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Same status-to-code mapping as read; a 200 replaces baseObj with the parsed
			// instance.
			switch (statusCode) {
			case HttpStatus.SC_OK:
				String response = EntityUtil.toString(httpResponse.getEntity());
				LogUtil.d("HttpHelper", "response : " + response);
				if (baseObj != null) {
					baseObj = parseObj(response, baseObj);
					LogUtil.d("HttpHelper", "object : " + baseObj);
				}
				break;
			case HttpStatus.SC_BAD_REQUEST:
				if (baseObj != null) {
					baseObj.setErrorCode(-904);
				}
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				if (baseObj != null) {
					baseObj.setErrorCode(-905);
				}
				break;
			case HttpStatus.SC_REQUEST_TIMEOUT:
				if (baseObj != null) {
					baseObj.setErrorCode(-901);
				}
				break;
			default:
				if (baseObj != null) {
					baseObj.setErrorCode(-907);
				}
				break;
			}
		} catch (Exception e) {
			// Any failure is logged and baseObj is marked with -907.
			e.printStackTrace();
			if (baseObj != null) {
				baseObj.setErrorCode(-907);
			}
		}
		return baseObj;
	}

	/**
	 * 解析UI层设置的动态类数据
	 * 
	 * @param result
	 * @param baseObj
	 */
	@SuppressWarnings("unchecked")
	private T parseObj(String result, T baseObj) {
		// An empty body keeps the caller's instance and sets -902.
		if (TextUtil.isEmpty(result)) {
			baseObj.setErrorCode(-902);
		} else {
			try {
				Gson gson = new Gson();
				// Gson builds a fresh instance of baseObj's runtime class, so fields set on the
				// passed object are not carried over and callers must use the returned value.
				baseObj = (T) gson.fromJson(result, baseObj.getClass());
			} catch (JsonSyntaxException e) {
				// On malformed JSON the original instance is returned with -902, skipping the JSON
				// reference and the server error step.
				baseObj.setErrorCode(-902);
				e.printStackTrace();
				return baseObj;
			}
			// A weak reference to the raw body is attached before the parsed object is passed to
			// HttpHelper.parseSeverError.
			baseObj.setmJsonReference(new WeakReference<String>(result));
			HttpHelper.parseSeverError(baseObj);
		}
		return baseObj;
	}
	
	/**
	 * Cache-backed overloads without params; the shorter one passes a null key so the key is
	 * derived from the url.
	 */
	public T acquire(final Context context, final String url, final T baseObj, final String key, final long cacheTime) {
		return acquire(context, url, null, baseObj, key, cacheTime);
	}
	
	public T acquire(final Context context, final String url, final T baseObj, final long cacheTime) {
		return acquire(context, url, null, baseObj, null, cacheTime);
	}
	
	@SuppressWarnings("unchecked")
	public T acquire(final Context context, final String url, final HashMap<String, String> params, final T baseObj, final String key, final long cacheTime) {
		T object = baseObj;
		// A null object or empty url returns the argument unchanged without touching the cache or
		// the network.
		if (baseObj == null || TextUtil.isEmpty(url)) {
			return baseObj;
		}
		// A zero or negative cacheTime bypasses DataCache entirely and fetches directly.
		if (cacheTime <= 0) {
			return get(context, url, params, baseObj);
		}
		String cacheKey;
		if (key == null) {
			// 为空则自动生成key值
			cacheKey = createCacheKey(url, params);
		} else {
			// 使用参数传入的key值
			cacheKey = key;
		}
		// The entry wraps baseObj so the cache lookup has the target type; on expiry the object is
		// taken back out of the entry and refreshed over the network.
		CacheEntry entry = new CacheEntry(baseObj);// 用于Cache对象类型的包装
		try {
			object = (T) DataCache.getInstance(context).get(cacheKey, entry);
			LogUtil.i(TAG, "load from cache key=" + cacheKey + ", t=" + object);
		} catch (CacheExpiredException e) {
			LogUtil.i(TAG, "CacheExpiredException : " + url);
			// 从缓存拿数据已经超期, 直接从网络上去下载
			object = (T) entry.getObject();
			object = get(context, url, params, object);
			
			DataCache.getInstance(context).put(cacheKey, object, cacheTime);
			LogUtil.i(TAG, "put cache, cacheKey=" + cacheKey + ", t=" + object);
			if (object != null) {
				// On this path the returned object carries 50000 in place of any code the fetch
				// set.
				object.setErrorCode(50000);
			}
		} catch (CacheUncachedException e) {
			LogUtil.i(TAG, "CacheUncachedException : " + url);
			// 缓存里面没数据
			object = get(context, url, params, object);
			DataCache.getInstance(context).put(cacheKey, object, cacheTime);

			LogUtil.i(TAG, "put cache, cacheKey=" + cacheKey + ", t=" + object);
		}
		return object;
	}

	public T get(Context context, String url, HashMap<String, String> params, T object) {
		if (object != null) {
			// With no connection the request is not attempted and the object comes back with -900;
			// a null object is returned as is.
			if (!NetworkUtil.isNetworkConnected(context)) {
				object.setErrorCode(-900);
			} else {
				object.resetState();
				LogUtil.i("http query: " + url);
				try {
					if (context == null) {
						context = TingApplication.getAppContext();
					}
					String paramsString = HttpHelper.buildParamsString(params);
					// Params are appended with & if the url already has a query, else ?: "a?x=1"
					// plus "y=2" gives "a?x=1&y=2", while "a" gives "a?y=2".
					if (paramsString.length() > 0) {
						url += (url.contains("?") ? "&" : "?") + paramsString;
					}
					HttpResponse httpResponse = HttpHelper.execute(context, url, true);
					object = read(httpResponse, object);
				} catch (Exception e) {
					e.printStackTrace();
					object.setErrorCode(-907);
				}
			}
		}
		return object;
	}
	
	private T read(HttpResponse httpResponse, T baseObj) throws IOException {
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		switch (statusCode) {
		case HttpStatus.SC_OK:
			String response = EntityUtil.toString(httpResponse.getEntity());
			LogUtil.i("HttpHelper", "response : " + response);
			if (baseObj != null) {
				baseObj = parseObj(response, baseObj);
				LogUtil.i("HttpHelper", "object : " + baseObj);
			}

			break;
		case HttpStatus.SC_BAD_REQUEST:
			if (baseObj != null) {
				baseObj.setErrorCode(-904);
			}
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			if (baseObj != null) {
				baseObj.setErrorCode(-905);
			}
			break;
		case HttpStatus.SC_REQUEST_TIMEOUT:
			if (baseObj != null) {
				baseObj.setErrorCode(-901);
			}
			break;
		default:
			if (baseObj != null) {
				baseObj.setErrorCode(-907);
			}
			break;
		}
		return baseObj;
	}

	/**
	 * The key is the MD5 of url and params string joined with no separator, so "a?x=1" with params
	 * "y=2" hashes "a?x=1y=2".
	 */
	private String createCacheKey(String url, HashMap<String, String> params) {
		String urlWithParams = url + HttpHelper.buildParamsString(params);
		return MD5Util.encode(urlWithParams);
	}
	
	/**
	 * POST counterpart of get: same -900 offline check and read mapping, sending the pairs through
	 * HttpHelper.post.
	 */
	public T post(Context context, String url, ArrayList<BasicNameValuePair> params, T baseObj) {
		if (baseObj != null) {
			if (!NetworkUtil.isNetworkConnected(context)) {
				baseObj.setErrorCode(-900);
			} else {
				baseObj.resetState();
				try {
					if (context == null) {
						context = TingApplication.getAppContext();
					}
					HttpResponse httpResponse = HttpHelper.post(context, url, params, true);
					baseObj = read(httpResponse, baseObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return baseObj;
	}
}
