/*
 * Base class for a share target site: it holds the user name, OAuth token and secret and a
 * selection flag, and reads its id, name, keys and endpoint URLs from a ShareProvider. The public
 * entry points shareTextMessage, shareImage, requestAccessToken and requestRequestToken wrap
 * per-site hooks in retry loops of RETRY_MAX attempts. Subclasses can build requests with doPost,
 * which calls sendPostRequest to send a form or multipart body. That path signs the request
 * through signRequest when asked, and doPost maps the HTTP status to a SHARE_* code. Credentials
 * arrive through setOAuthInfo, and hasAuthorized checks that both token and secret are present.
 */
package com.baidu.music.common.share;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

abstract public class Website {
	/**
	 * Result codes from the share methods and doPost; only SHARE_FAILED makes a retry loop try
	 * again.
	 */
	public static final int SHARE_OK = 1;
	public static final int SHARE_FAILED = -1;
	public static final int SHARE_UNAUTHORIZED = -2;
	public static final int SHARE_REPEAT = -3;
	
	/**
	 * Attempts per retry loop; for example shareTextMessage calls doShareTextMessage at most 3
	 * times.
	 */
	protected final int RETRY_MAX = 3;
	protected static final String ENCODING_UTF8 = "utf-8";
	
	protected String mAccessToken;
	protected String mAccessSecret;
	private String mUserName;
	private boolean mSlected = false;
	/**
	 * Every site getter below delegates to this provider, so the constructor argument must not be
	 * null.
	 */
	private final ShareProvider mShareProvider;

	public Website(ShareProvider shareProvider) {
		mShareProvider = shareProvider;
	}
	
	public int getSiteId() {
		return mShareProvider.getId();
	}
	
	public String getSiteName() {
		return mShareProvider.getName();
	}
	
	public String getApiKey() {
		return mShareProvider.getApiKey();
	}
	
	public String getApiSecret() {
		return mShareProvider.getApiSecret();
	}
	
	public String getRequestUrl() {
		return mShareProvider.getRequestUrl();
	}

	public String getAuthorizeUrl() {
		return mShareProvider.getAuthorizeUrl();
	}
	
	public String getAccessTokenUrl() {
		return mShareProvider.getAccessTokenUrl();
	}
	
	public String getCallbackUrl() {
		return mShareProvider.getCallbackUrl();
	}

	public String getShareTextUrl() {
		return mShareProvider.getShareTextUrl();
	}

	public String getShareImageUrl() {
		return mShareProvider.getShareImageUrl();
	}
	
	public int getOAuthVersion() {
		return mShareProvider.getVersion();
	}
	
	public boolean canRefreshToken() {
		return true;
	}
	
	public String getUserName() {
		return mUserName;
	}
	
	protected void initOAuth(boolean aUseHeaderParams) {
		
	}
	
	/**
	 * The token is URL-decoded as UTF-8 before it is stored, while the user name and secret are
	 * kept unchanged; for example "a%2Bb" becomes "a+b". If decoding throws, mAccessToken keeps
	 * its previous value.
	 */
	public void setOAuthInfo(String aUserName, String aAccessToken,
			String aAccessSecret) {
		mUserName = aUserName;
		try {
			mAccessToken = URLDecoder.decode(aAccessToken, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mAccessSecret = aAccessSecret;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
	
	public String getAccessSecret() {
		return mAccessSecret;
	}

	public String getName() {
		return mShareProvider.getName();
	}
	
	public int getIcon() {
		return R.drawable.icon;
	}
	
	public boolean isSelected() {
		return mSlected;
	}
	
	public void setSelected(boolean select) {
		mSlected = select;
	}
	
	/**
	 * True only when token and secret are both non-null and non-empty, so after unbinding, which
	 * stores empty strings, this returns false.
	 */
	public boolean hasAuthorized() {
		boolean bauthorized = mAccessToken != null
				&& mAccessSecret != null
				&& !mAccessToken.equals("")
				&& !mAccessSecret.equals("");
		return bauthorized;
	}
	
	/**
	 * Calls getRequestTokenUrl up to RETRY_MAX times and stops at the first non-empty result; if
	 * every attempt yields "", "" is returned.
	 */
	public String requestRequestToken() {
		String token = "";
		
		for (int i = 0; i < RETRY_MAX; i++) {
			token = getRequestTokenUrl();
			if (!token.equals("")) {
				break;
			}
		}
		
		return token;
	}
	
	/**
	 * Returns null in this class; subclasses override it to supply the request-token URL.
	 */
	protected String getRequestTokenUrl() {
		return null;
	}
	
	/**
	 * Stops as soon as doRequestAccessToken returns true and returns false after RETRY_MAX failed
	 * attempts.
	 */
	public boolean requestAccessToken(String aVerifier) {
		boolean ret = false;
		for (int i = 0; i < RETRY_MAX; i++) {
			ret = doRequestAccessToken(aVerifier);
			if (ret) {
				break;
			}
		}
		return ret;
	}

	
	/**
	 * The fetched name replaces mUserName only when it is non-empty; otherwise the old name stays
	 * and false is returned.
	 */
	public boolean requestUserName(String userId) {
		String userName = doRequestUserName(userId);
		LogUtil.e("requestUserName userName=" + userName + " uid=" + userId);
		if (Utils.isNotEmpty(userName)) {
			mUserName = userName;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only SHARE_FAILED is retried, so SHARE_UNAUTHORIZED or SHARE_REPEAT end the loop at once and
	 * go to the caller. For example, a first attempt that gets status 500 and a second that gets
	 * 200 return SHARE_OK after two calls.
	 */
	public int shareTextMessage(String aText) {
		int ret = SHARE_FAILED;
		for (int i = 0; i < RETRY_MAX; i++) {
			ret = doShareTextMessage(aText);
			if (ret != SHARE_FAILED) {
				break;
			}
		}
		return ret;
	}
	
	public int shareImage(String aText, String aImageName, byte[] aImageBytes) {
		int ret = SHARE_FAILED;
		for (int i = 0; i < RETRY_MAX; i++) {
			ret = doShareImage(aText, aImageName, aImageBytes);
			if (ret != SHARE_FAILED) {
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing in this class; the send methods call it only when signing is requested and
	 * catch anything it throws.
	 */
	public void signRequest(HttpPost aPost) throws Exception {
		
	}
	
	public void signRequest(HttpGet aPost) throws Exception {

	}
	
	/**
	 * The parameters are placed in the query string by NetworkUtils.encodeUrl before signing, so
	 * the signature covers the final URL. If signing throws, the exception is printed and the
	 * request is still executed with the shared client.
	 */
	protected HttpResponse sendGetRequest(String aUrl,List<NameValuePair> aParams, boolean needOAuth1Signature) throws IOException {
		String url = NetworkUtils.encodeUrl(aUrl, aParams);
		LogUtil.d("sendGetRequest url=" + aUrl+" params="+aParams);
		LogUtil.d("sendGetRequest encoded url=" + url);
		HttpGet post = new HttpGet(url);
		
		if (needOAuth1Signature)
		{
			try {
				signRequest(post);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return NetworkUtils.getHttpClient(TingApplication.getAppContext()).execute(post);
	}
	
	/**
	 * The parameters are sent as a UTF-8 form body. Expect-continue is switched off, so the client
	 * sends the body without first waiting for a 100 Continue reply.
	 */
	protected HttpResponse sendPostRequest(String aUrl,List<NameValuePair> aParams, boolean needOAuth1Signature) throws IOException {
		LogUtil.d("sendRequest url=" + aUrl+" params="+aParams);
		HttpPost post = new HttpPost(aUrl);
		try {
			post.setEntity(new UrlEncodedFormEntity(aParams, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		post.getParams().setParameter("http.protocol.content-charset", "utf-8");
		
		if (needOAuth1Signature)
		{
			try {
				signRequest(post);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return NetworkUtils.getHttpClient(TingApplication.getAppContext()).execute(post);
	}
	
	/**
	 * The form body is set before signing, so signRequest sees the form parameters, and any
	 * signing exception is dropped without logging.
	 */
	protected HttpResponse sendPostRequest(String aUrl,List<NameValuePair> aParams, String aName, String aFileName, String aMimeType, byte[] aByteArray, boolean needOAuth1Signature) throws IOException {
		LogUtil.d("sendRequest url=" + aUrl+" params="+aParams + " filename="+aName);
		HttpPost post = new HttpPost(aUrl);
		try {
			post.setEntity(new UrlEncodedFormEntity(aParams, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		post.getParams().setParameter("http.protocol.content-charset", "utf-8");
		
		if (needOAuth1Signature)
		{
			try {
				signRequest(post);
			} catch (Exception e) {
			}
		}
		
		// Only when a field name, a file name and non-empty bytes are all given, a multipart body
		// replaces the form body after signing. It carries each parameter as a UTF-8 text part
		// plus the file part; otherwise the form body is sent as is.
		if (Utils.isNotEmpty(aName) && Utils.isNotEmpty(aFileName) && aByteArray != null && aByteArray.length > 0) {
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));

			for (NameValuePair param : aParams) {
				String paramName = param.getName();
				String paramValue = param.getValue();
				mpEntity.addPart(paramName, new StringBody(paramValue, Charset.forName("UTF-8")));
			}
			mpEntity.addPart(aName, new ByteArrayBody(aByteArray, aMimeType, aFileName));
			post.setEntity(mpEntity);
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			post.getParams().setParameter("http.protocol.content-charset", "utf-8");
		}
		return NetworkUtils.getHttpClient(TingApplication.getAppContext()).execute(post);
	}
	
	/**
	 * Maps status 200 to SHARE_OK, 401 or 403 to SHARE_UNAUTHORIZED, and 400 to SHARE_REPEAT. Any
	 * other status, a null response or an IOException gives SHARE_FAILED, which the public retry
	 * loops try again. The body is read only for the log line.
	 */
	protected int doPost(String aUrl, ArrayList<NameValuePair> aParams, boolean needOAuth1Signature) {
		try {
			HttpResponse response = sendPostRequest(aUrl, aParams, needOAuth1Signature);
			
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				LogUtil.d("doPost response: " + body + " statusCode:" + statusCode);
				if (statusCode == HttpURLConnection.HTTP_OK) {
					return SHARE_OK;
				} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
					return SHARE_UNAUTHORIZED;
				} else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					return SHARE_REPEAT;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 

		return SHARE_FAILED;
	}
	
	/**
	 * Uses the same status mapping as the form-only doPost, sending the file through the multipart
	 * overload of sendPostRequest; a ParseException while reading the body also yields
	 * SHARE_FAILED.
	 */
	protected int doPost(String aUrl, ArrayList<NameValuePair> aParams, String aImageFieldName, String aFileName, String aContentType, byte[] aImageBytes, boolean needOAuth1Signature) {
		LogUtil.d("doPost url=" + aUrl+" filename="+aImageFieldName);
		try {
			HttpResponse response = sendPostRequest(aUrl, aParams, aImageFieldName, aFileName, aContentType, aImageBytes, needOAuth1Signature);
			
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				String body = EntityUtils.toString(response.getEntity(), "UTF-8");
				LogUtil.d("doPost response: " + body + " statusCode:" + statusCode);
				if (statusCode == HttpURLConnection.HTTP_OK) {
					return SHARE_OK;
				} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
					return SHARE_UNAUTHORIZED;
				} else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
					return SHARE_REPEAT;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return SHARE_FAILED;
	}
	
	/**
	 * These per-site hooks do a single attempt each, and the public wrappers above supply the
	 * retries.
	 */
	abstract protected boolean doRequestAccessToken(String aVerifier);
	
	abstract protected int doShareTextMessage(String aText);
	
	abstract protected int doShareImage(String aText, String aImageName, byte[] aImageBytes);
	
	abstract protected String doRequestUserName(String UserId);
	
	abstract protected int checkErrorCode(String response);

	public boolean supportLable() {
		return true;
	}
	
	public static HttpHost getHttpProxy() {
		return null;
	}	
	
	/**
	 * True only for status 200; any other code, including other 2xx codes, gives false.
	 */
	protected boolean checkResponse(HttpURLConnection conn) throws IOException {
		return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * Decodes the input stream as UTF-8 and appends one character at a time until read returns -1.
	 * For error statuses HttpURLConnection.getInputStream throws an IOException instead of
	 * returning the error body.
	 */
	protected String getResponseString(HttpURLConnection conn) throws IOException {
		InputStream is = conn.getInputStream(); 
		InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
		StringBuilder result = new StringBuilder();
		int c ;
		while ((c = streamReader.read())!= -1) {
			result.append((char)c);
		}
		return result.toString();
	}
	
}
