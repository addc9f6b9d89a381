/*
 * Stores one boolean flag per list in a private SharedPreferences file named by CACHE_SETTTING.
 * setConfig and getConfig build the same key through buildPreferenceKey, so a flag written for one
 * list id is read back only for that id, and clearConfig removes every flag at once.
 */
package com.baidu.music.logic.favorites;

import android.content.Context;
import android.content.SharedPreferences;

public final class FavPreferenceController {

	private static final String TAG = FavPreferenceController.class
			.getSimpleName();

	/** 喜欢列表成都记忆数据的id */
	public static final int LIST_ID_INVALID = 0;
	/** 喜欢列表成都记忆数据的KEY */
	public static final String WIFI_CACHE_KEY = "wifi_cache_fav_";

	private static final String CACHE_SETTTING = "fav_cache";
	private SharedPreferences mPreference;
	private Context mAppContext;

	public FavPreferenceController(Context context) {
		mAppContext = context.getApplicationContext();
		// The application context is used rather than the one passed in, and MODE_PRIVATE keeps
		// the file readable only by this app.
		mPreference = mAppContext.getSharedPreferences(CACHE_SETTTING,
				Context.MODE_PRIVATE);
	}

	/**
	 * 清楚所有配置
	 */
	public void clearConfig() {
		mPreference.edit().clear().commit();
	}

	/**
	 * 设置列表的cache状态
	 * 
	 * @param listId
	 *            列表的id
	 * @param enable
	 *            时候允许cache
	 */
	public void setConfig(int listId, boolean enable) {
		String key = buildPreferenceKey(listId);
		SharedPreferences.Editor editor = mPreference.edit();
		editor.putBoolean(key, enable);
		editor.commit();
	}

	/**
	 * 获取列表的cache状态
	 * 
	 * @param listId
	 *            列表的id
	 * @return true 允许cache,否则false
	 */
	public boolean getConfig(int listId) {
		String key = buildPreferenceKey(listId);
		// A list id that was never set reads as false, so the flag is off by default.
		return mPreference.getBoolean(key, false);
	}

	/**
	 * 记忆数据的KEY生成
	 * 
	 * @param listId
	 *            列表ID
	 * @return 记忆数据的KEY
	 */
	private String buildPreferenceKey(int listId) {
		StringBuilder sb = new StringBuilder();
		// For example, list id 7 gives the key "wifi_cache_fav_7".
		sb.append(WIFI_CACHE_KEY).append(listId);
		return sb.toString();
	}

}
