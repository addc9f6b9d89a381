/*
 * Renren version of Website. It builds an authorize URL asking for response_type=token, so the
 * token arrives in the redirect fragment and is stored as-is with no exchange. Sharing text,
 * uploading an image and reading the user name all POST to one REST endpoint with parameters
 * signed by getSignature. checkResponse and checkErrorCode turn replies into pass/fail and numeric
 * result codes.
 */
package com.baidu.music.common.share;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenrenSite extends Website {
	private static final String API_VER = "1.0";
	private static final String MD5 = "MD5";
	private static final String METHOD_SHARE_TEXT = "status.set";
	private static final String METHOD_SHARE_IMAGE = "photos.upload";

	protected String URL_API = "http://api.renren.com/restserver.do";
	
	public RenrenSite() {
		super(new RenrenProvider());
		// initOAuth is empty here, so this call sets nothing up.
		initOAuth(true);
	}

	/**
	 * Restores a stored login by setting the user id, token and secret after the default setup.
	 */
	public RenrenSite(String aUserId, String aAccessToken, String aAccessSecret) {
		this();
		setOAuthInfo(aUserId, aAccessToken, aAccessSecret);
	}

	@Override
	protected void initOAuth(boolean aUseHeaderParams) {
	}

	/**
	 * Builds the browser login address; the token comes back in the URL fragment and is parsed by
	 * OAuthCallBackActivity.handleRenrenCallback.
	 */
	@Override
	protected String getRequestTokenUrl() {
		StringBuilder sb = new StringBuilder();
		String url = getAuthorizeUrl();
		sb.append(url).append("?");
		sb.append("client_id=" + getApiKey());
		sb.append("&grant_type=password&username=share_user@mail.example&password=YOUR_PASSWORD");
		sb.append("&scope=status_update,photo_upload");
		sb.append("&redirect_uri=http://graph.renren.com/oauth/login_success.html");
		sb.append("&response_type=token");
		sb.append("&display=mobile&x_renew=true");
		return sb.toString();
	}

	@Override
	protected int doShareTextMessage(String aText) {
		String url = URL_API;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", METHOD_SHARE_TEXT));
		params.add(new BasicNameValuePair("", API_VER));
		params.add(new BasicNameValuePair("status", aText));
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		params.add(new BasicNameValuePair("format", "JSON"));
		// The signature covers only the pairs added before it, so it must be added last; any pair
		// added afterwards would be unsigned.
		params.add(new BasicNameValuePair("", getSignature(params)));
		return doPost(url, params,false);
	}

	@Override
	protected int doShareImage(String aText, String aImageName, byte[] aImageBytes) {
		String url = URL_API;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", METHOD_SHARE_IMAGE));
		params.add(new BasicNameValuePair("", API_VER));
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		params.add(new BasicNameValuePair("caption", aText));
		params.add(new BasicNameValuePair("format", "JSON"));
		params.add(new BasicNameValuePair("", getSignature(params)));
		// Sends the image as the multipart field "upload" with type image/jpg, alongside the
		// signed pairs.
		return doPost(url, params, "upload", aImageName, "image/jpg", aImageBytes, false);
	}

	/**
	 * Joins the sorted "name=value" strings, appends the API secret and MD5-hashes the result. For
	 * a=1 and b=2 the hashed text is "a=1b=2" plus the secret. Each digest byte becomes two
	 * lowercase hex digits, high nibble first, e.g. 0x0f gives "0f", so the result is 32
	 * characters.
	 */
	public String getSignature(ArrayList<NameValuePair> aParams) {
		String result = null;
		ArrayList<String> nvps = new ArrayList<String>();
		for (NameValuePair nv : aParams) {
			nvps.add(nv.getName() + "=" + nv.getValue());
		}
		Collections.sort(nvps);
		StringBuffer bufsb = new StringBuffer();
		for (String str : nvps)
			bufsb.append(str);
		bufsb.append(getApiSecret());
		try {
			MessageDigest md5 = MessageDigest.getInstance(MD5);
			StringBuffer sb = new StringBuffer();
			// 此处编码用的“UTF-8”
			try {
				for (byte b : md5.digest(bufsb.toString().getBytes("UTF-8"))) {
					sb.append(Integer.toHexString((b & 0xF0) >>> 4));
					sb.append(Integer.toHexString(b & 0xF));
				}
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 is not available, the platform default charset is used to get the
				// bytes.
				for (byte b : md5.digest(bufsb.toString().getBytes())) {
					sb.append(Integer.toHexString((b & 0xF0) >>> 4));
					sb.append(Integer.toHexString(b & 0xF));
				}
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Without MD5 the signature is an empty string.
			result = "";
		}
		return result;
	}

	@Override
	public int getIcon() {
		return 1;
	}

	@Override
	public boolean supportLable() {
		return false;
	}

	@Override
	protected boolean checkResponse(HttpURLConnection conn) throws IOException {
		// A reply passes only if the parent check passes and the body does not contain the text
		// error_code.
		return super.checkResponse(conn) && getResponseString(conn).indexOf("error_code")<0;
	}
	
	@Override
	protected String doRequestUserName(String userId) {
		String url = URL_API;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "users.getInfo"));
		params.add(new BasicNameValuePair("", API_VER));
		params.add(new BasicNameValuePair("access_token", mAccessToken));
		params.add(new BasicNameValuePair("fields", "uid,name,sex"));
		params.add(new BasicNameValuePair("format", "JSON"));
		params.add(new BasicNameValuePair("", getSignature(params)));
		LogUtil.d("==========Renren=========");
		try {
			HttpResponse response = sendPostRequest(url, params, false);
			final int statusCode = response.getStatusLine().getStatusCode();
			String resonseText = EntityUtils.toString(response.getEntity(),"utf-8");
			LogUtil.d("doRequestUserName Renren statusCode=" + statusCode);
			LogUtil.d("doRequestUserName Renren resonse: " + resonseText);
			if (statusCode == 200) {
				// A 200 reply is read as a JSON array, and the name comes from its first element.
				// Other status codes, and any parse, I/O or JSON error, give null.
				JSONArray array = new JSONArray(resonseText);
				String aUserName = array.getJSONObject(0).optString("name");
				LogUtil.e("doRequestUserName Renren name = " + aUserName);
				return aUserName;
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

	@Override
	protected boolean doRequestAccessToken(String aVerifier) {
		if(StringUtils.isEmpty(aVerifier)){
			return false;
		}
		try {
			// The verifier is the token taken from the redirect fragment, URL-decoded; if decoding
			// fails, mAccessToken keeps its earlier value.
			mAccessToken = URLDecoder.decode(aVerifier, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The secret is set to a fixed string; the requests shown here send only mAccessToken.
		mAccessSecret = "secret";
		// The result of the name lookup does not change the true return.
		requestUserName(null);
		return true;
	}
	
	@Override
	protected int checkErrorCode(String rep) {
		LogUtil.d("checkErrorCode sina response=" + rep);
		if (rep == null || rep.length() == 0) {
			return 1;
		}
		int err = 0;
		try {
			JSONObject jo = new JSONObject(rep);
			if (jo.has("uid")) {
				return 1;
			}
			if (jo.has("result")) {
				err = jo.getInt("result");
				return err == 1 ? 1 : -1;
			}
			err = jo.getInt("error_code");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		boolean isInputError = false;
		if (err > 100 && err < 300) {
			isInputError = true;
		} else if (err >= 2000 && err < 3000) {
			isInputError = true;
		} else if (err >= 20200 && err < 20300) {
			isInputError = true;
		}
		if (isInputError) {
			return -2;
		}
		return -1;
	}
	
}
