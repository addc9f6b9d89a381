/*
 * Holds one application config fetched from the server's app-config URL and shares it through a
 * lazily created single instance. loadAppConfig fetches through DataAcquirer and keeps the result
 * only if it reports itself available. getAppConfig hands that result out under the same
 * availability check. AppConfigObject reads the "net" array under "result" into its list of CDN
 * test URLs.
 */
package com.baidu.music.logic.config;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.DataAcquirer;
import com.baidu.music.logic.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

	private static AppConfig _instance = null;
	private AppConfigObject mAppConfig;
	
	public static AppConfig getInstance() {
		if (_instance == null)
			_instance = new AppConfig();
		return _instance;
	}
	
	private AppConfig() {

	}
	
	@Deprecated
	public void initApp(final Context context) {
		new Thread() {
			public void run() {
				loadCacheAppConfig(context);
			}
		}.start();
	}
	
	@Deprecated
	public AppConfigObject loadCacheAppConfig(Context context) {
		final String url = WebConfig.getAppConfigServerUrl();
		DataAcquirer<AppConfigObject> dc = new DataAcquirer<AppConfigObject>();
		mAppConfig = dc.acquireCache(context, url, null, new AppConfigObject());
		
		return mAppConfig;
	}
	
	public AppConfigObject loadAppConfig(Context context) {
		try {
			final String url = WebConfig.getAppConfigServerUrl();
			DataAcquirer<AppConfigObject> dc = new DataAcquirer<AppConfigObject>();
			// cache for 24 hours
			AppConfigObject config = dc.acquire(context, url, new AppConfigObject(), 86400000L);
			// A null, unavailable or failed fetch leaves the earlier config in place, and that
			// earlier config is what gets returned.
			if (config != null && config.isAvailable()) {
				mAppConfig = config;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mAppConfig;
	}
	
	public AppConfigObject getAppConfig() {
		// Returns null both when nothing has been loaded yet and when the loaded config is not
		// available.
		if (mAppConfig != null && mAppConfig.isAvailable())
			return mAppConfig;
		return null;
	}
	
	public static class AppConfigObject extends BaseObject{
		private static final long serialVersionUID = -4037122258260863093L;
		private List<String> mCdnTestUrls;
		
		@Override
		protected void parse(JSONObject json) {
			super.parse(json);
			
			try {
				// Errors here are only printed, so the fields set by super.parse are kept.
				doParse(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void doParse(JSONObject json) {
			JSONObject result = json.optJSONObject("result");
			if (result == null)
				return;
			// Reuses and clears the list, so parsing the same object twice does not pile up
			// duplicate URLs.
			if (mCdnTestUrls == null)
				mCdnTestUrls = new ArrayList<String>();
			else
				mCdnTestUrls.clear();
			  JSONArray netUrls = result.optJSONArray("net");
			for(int i = 0;  i < netUrls.length(); i++){
				  String url =  netUrls.optString(i);
				  mCdnTestUrls.add(url);
			}
		}
		
		public List<String> getCdnTestUrls() {
			return mCdnTestUrls;
		}
	}
}
