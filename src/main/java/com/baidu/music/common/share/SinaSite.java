package com.baidu.music.common.share;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.user.ThirdPlatformManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sina Weibo through its OAuth 2 web flow and the statuses API. The access token is kept as the
 * token and the Weibo uid as the secret, so a bound site has both.
 */
public class SinaSite extends Website {
	private static final String URL_USER_SHOW = ThirdPlatformManager.SinaWeiboAccount.URL_SINA_USER_SHOW;

	public SinaSite() {
		super(new SinaProvider());
		initOAuth(false);
	}

	public SinaSite(String aUserName, String aAccessToken, String aAccessSecret) {
		this();
		setOAuthInfo(aUserName, aAccessToken, aAccessSecret);
	}

	/**
	 * OAuth 2 has no request token: the URL returned is the authorization page, which
	 * OAuthCallBackActivity opens. It redirects to the callback URL with a "code" parameter.
	 */
	@Override
	protected String getRequestTokenUrl() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", getApiKey()));
		params.add(new BasicNameValuePair("redirect_uri", getCallbackUrl()));
		params.add(new BasicNameValuePair("response_type", "code"));
		params.add(new BasicNameValuePair("display", "mobile"));
		return NetworkUtils.encodeUrl(getAuthorizeUrl(), params);
	}

	/**
	 * Trades the authorization code for the token and the uid, then looks up the user name.
	 */
	@Override
	protected boolean doRequestAccessToken(String aVerifier) {
		if (!Utils.isNotEmpty(aVerifier)) {
			return false;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", getApiKey()));
		params.add(new BasicNameValuePair("client_secret", getApiSecret()));
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", aVerifier));
		params.add(new BasicNameValuePair("redirect_uri", getCallbackUrl()));
		try {
			HttpResponse response = sendPostRequest(getAccessTokenUrl(), params, false);
			int statusCode = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), ENCODING_UTF8);
			LogUtil.d("doRequestAccessToken Sina statusCode=" + statusCode);
			if (statusCode == 200) {
				JSONObject jo = new JSONObject(body);
				String token = jo.optString("access_token");
				String uid = jo.optString("uid");
				if (Utils.isNotEmpty(token) && Utils.isNotEmpty(uid)) {
					mAccessToken = token;
					mAccessSecret = uid;
					requestUserName(uid);
					return true;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected int doShareTextMessage(String aText) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		params.add(new BasicNameValuePair("status", aText));
		return doPost(getShareTextUrl(), params, false);
	}

	@Override
	protected int doShareImage(String aText, String aImageName, byte[] aImageBytes) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		params.add(new BasicNameValuePair("status", aText));
		return doPost(getShareImageUrl(), params, "pic", aImageName, "image/jpeg", aImageBytes, false);
	}

	/**
	 * The screen name of the uid, or null.
	 */
	@Override
	protected String doRequestUserName(String userId) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		params.add(new BasicNameValuePair("uid", userId));
		try {
			HttpResponse response = sendGetRequest(URL_USER_SHOW, params, false);
			int statusCode = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), ENCODING_UTF8);
			LogUtil.d("doRequestUserName Sina statusCode=" + statusCode);
			if (statusCode == 200) {
				return new JSONObject(body).optString("screen_name");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A created status (it has an "id") is SHARE_OK. Of the errors, the token ones (21314 to
	 * 21332) are SHARE_UNAUTHORIZED, a similar or same text (20017, 20019) SHARE_REPEAT, and the
	 * rest SHARE_FAILED.
	 */
	@Override
	protected int checkErrorCode(String rep) {
		LogUtil.d("checkErrorCode sina response=" + rep);
		if (rep == null || rep.length() == 0) {
			return SHARE_FAILED;
		}
		try {
			JSONObject jo = new JSONObject(rep);
			if (jo.has("id")) {
				return SHARE_OK;
			}
			int err = jo.optInt("error_code");
			if (err >= 21314 && err <= 21332) {
				return SHARE_UNAUTHORIZED;
			}
			if (err == 20017 || err == 20019) {
				return SHARE_REPEAT;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return SHARE_FAILED;
	}
}
