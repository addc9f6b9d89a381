package com.baidu.music.common.share;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP helpers of the share sites.
 */
public class NetworkUtils {
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	/**
	 * Appends the parameters, UTF-8 encoded, as the query of the URL; a URL that already has a
	 * query gets them after "&". No parameters leave the URL as it is.
	 */
	public static String encodeUrl(String url, List<NameValuePair> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		String query = URLEncodedUtils.format(params, "UTF-8");
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	/**
	 * A new client for each request, with the share requests' timeouts.
	 */
	public static HttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		return new DefaultHttpClient(params);
	}

	/**
	 * Posts the parameters as a UTF-8 form.
	 */
	public static HttpResponse doPost(Context context, String url, List<NameValuePair> params)
			throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return getHttpClient(context).execute(post);
	}
}
