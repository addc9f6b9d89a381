/*
 * Handles Sina Weibo login through the Weibo SDK: a lazily created singleton manager hands out one
 * shared SinaWeiboAccount, which holds the OAuth2 token and the raw authorization response as
 * JSON. The account restores that JSON from preferences when it is built. After a successful
 * authorization, MyWeibolistener rebuilds the token, saves the JSON back under
 * WEIBO_ACCOUNT_JSON_KEY and then notifies the caller's SsoLoginCallBack. Errors and cancellation
 * reach the same callback through onLoginFailure or onCancel, and clearSinaWeiboToken wipes both
 * memory and the stored value.
 */
package com.baidu.music.logic.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.preference.PreferencesController;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the third party platform manager.
 */
public class ThirdPlatformManager {
	/**
	 * Static, so one account is shared by all callers; it is created on the first getWeiboAccount
	 * call using the manager's context.
	 */
	private static SinaWeiboAccount weiboAcc = null;
	private Context mContext;
	private static ThirdPlatformManager mManager = null;

	private ThirdPlatformManager(Context context) {
		mContext = context;
	}

	/**
	 * The context from the first call is kept for good; contexts passed to later calls are
	 * ignored.
	 */
	public static ThirdPlatformManager getInstance(Context context) {
		if (mManager == null)
			mManager = new ThirdPlatformManager(context);
		return mManager;
	}

	public SinaWeiboAccount getWeiboAccount() {
		if (weiboAcc == null)
			weiboAcc = new SinaWeiboAccount(mContext);
		return weiboAcc;
	}

	public static interface SsoLoginCallBack {
		public void onLoginSuccess();

		public void onLoginFailure(String message);

		public void onCancel();
	}

	/**
	 * sina weibo class
	 */
	public static class SinaWeiboAccount {
		public static final String SINA_APPKEY = "YOUR_SINA_APP_KEY";
		public static final String SINA_APPSECRET = "YOUR_SINA_APP_SECRET";
		public static final String SINA_CALLBACK = "https://api.weibo.com/oauth2/default.html";
		
		public static final String URL_SINA_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
		public static final String URL_SINA_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";
		public static final String URL_SINA_USER_SHOW = "https://api.weibo.com/2/users/show.json";

		/**
		 * Holds every key of the last authorization Bundle as JSON; it is null until a load or
		 * login succeeds, and again after a parse failure or clearSinaWeiboToken.
		 */
		public JSONObject SinaUserInfo = null;

		public Weibo weibo = null;
		public static final String PORTRAIT_SMALL = "profile_image_url";
		public static final String PORTRAIT_LARGE = "avatar_large";
		public static final String WEIBO_ACCOUNT_JSON_KEY = "weibo_account_json_key";

		public com.weibo.sdk.android.sso.SsoHandler ssoHandler = null;

		public Oauth2AccessToken sinaOath2 = null;

		private Context mContext;

		public SinaWeiboAccount(Context context) {
			weibo = Weibo.getInstance(SINA_APPKEY, SINA_CALLBACK);
			mContext = context;
			// read user info from preferences
			loadWeiboAccount();
		}

		public Oauth2AccessToken getOath2() {
			return sinaOath2;
		}

		/**
		 * With no stored value, nothing changes. On a JSON parse error, SinaUserInfo becomes null
		 * while sinaOath2 keeps its earlier value; the method returns true in every case.
		 */
		public boolean loadWeiboAccount() {
			String acc = PreferencesController.getInstance().getString(
					WEIBO_ACCOUNT_JSON_KEY);
			if (!StringUtils.isEmpty(acc)) {
				try {
					this.SinaUserInfo = new JSONObject(acc);
					// optString returns an empty string for a missing key, so a partial record
					// still yields a token object.
					sinaOath2 = new Oauth2AccessToken(SinaUserInfo
							.optString("access_token"), SinaUserInfo
							.optString("expires_in"));
				} catch (JSONException e) {
					e.printStackTrace();
					SinaUserInfo = null;
				}
			}
			return true;
		}

		public boolean saveSinaWeiboToken() {
			// Depends on SinaUserInfo being non-null; onComplete assigns it just before calling
			// this.
			PreferencesController.getInstance().setString(WEIBO_ACCOUNT_JSON_KEY, SinaUserInfo.toString());
			return true;
		}

		public boolean clearSinaWeiboToken() {
			weibo.accessToken = null;
			sinaOath2 = null;
			SinaUserInfo = null;
			// Stores an empty string, which loadWeiboAccount treats as no saved account.
			PreferencesController.getInstance().setString(WEIBO_ACCOUNT_JSON_KEY, "");
			return true;
		}

		public void login(Activity activity, SsoLoginCallBack listener) {
			weibo.authorize(activity, new MyWeibolistener(listener));
			// The SsoHandler is created only after authorize has started the flow, and is kept in
			// the public field.
			ssoHandler = new com.weibo.sdk.android.sso.SsoHandler(activity,
					weibo);

		}

		/**
		 * If login throws, the exception is logged and reported to the listener as a failure.
		 */
		public void loginSSO(Activity activity, SsoLoginCallBack listener) {
			// Catches anything thrown synchronously while starting login and reports it as a
			// failure; errors after the flow starts arrive through MyWeibolistener.
			try {
				login(activity, listener);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onLoginFailure(e.getMessage());
			}
		}

		class MyWeibolistener implements WeiboAuthListener {
			SsoLoginCallBack listener;

			private MyWeibolistener(SsoLoginCallBack listener) {
				this.listener = listener;
			}

			@Override
			public void onCancel() {
				listener.onCancel();
				Log.d("weibo", "onCancel>>>");
			}

			@Override
			public void onComplete(Bundle values) {
				JSONObject jo = new JSONObject();
				// Copies each Bundle entry into the JSON; if put fails, only that key is skipped.
				for (String key : values.keySet()) {
					Log.d("weibo", key + ">");
					try {
						jo.put(key, values.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Read directly from the Bundle; a missing key gives null here rather than the
				// empty string that loadWeiboAccount gets.
				String expires_in = values.getString("expires_in");
				String token = values.getString("access_token");
				sinaOath2 = new Oauth2AccessToken(token, expires_in);
				SinaUserInfo = jo;
				// Saved before onLoginSuccess, so the listener already sees the stored account.
				saveSinaWeiboToken();
				listener.onLoginSuccess();
			}

			@Override
			public void onError(WeiboDialogError e) {
				Log.d("weibo", "onError>>>");
				listener.onLoginFailure(e.getMessage());
			}

			@Override
			public void onWeiboException(WeiboException e) {
				// Reports a fixed message; the exception's own detail is only dropped, not passed
				// on.
				listener.onLoginFailure("错误");
				Log.d("weibo", "onWeiboException>>>");
			}
		}
	}
}
