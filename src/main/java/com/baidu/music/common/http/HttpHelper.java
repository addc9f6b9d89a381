/*
 * Wraps Apache HttpClient for the app's network calls: it builds clients with fixed timeouts,
 * buffer size, user agent and proxy settings, then runs GET or form POST requests with optional
 * preemptive authorization. Requests from createHttpGet flow through execute, which adds gzip
 * acceptance, creates a client, fills the proxy from the caller's context, and aborts the request
 * on IOException before rethrowing. Helpers also URL-encode values, remap server error codes on a
 * BaseObject, AES-encrypt text with a fixed key, and download a URL to a file with its own
 * 30-second client that is shut down afterwards.
 */
package com.baidu.music.common.http;

import android.content.Context;

import com.baidu.algorithm.aes.AES;
import com.baidu.music.common.config.Config;
import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkUtil;
import com.baidu.music.logic.model.BaseObject;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpHelper {

    private static final String TAG = "HttpHelper";
    /**
     * Connection and socket timeout in seconds for the clients from createHttpClient and
     * createHttpClientSimple; createHttpParams multiplies it by 1000, giving 60000 ms.
     */
    private static final int TIMEOUT = 60;
    /**
     * Shorter timeout in seconds, used only by createHttpClientSimple2 and so by storeFile
     * downloads.
     */
    private static final int TIMEOUT_2 = 30;
    private static final String CLIENT_VERSION_HEADER = "User-Agent";
    /**
     * Sent both as the client's default user agent in createHttpParams and as an explicit
     * User-Agent header on each HttpGet from createHttpGet.
     */
    private static final String DEFAULT_CLIENT_VERSION = "android_4.3.0";

    /**
     * Saves the server's code as the native error code before overwriting it, so the original
     * stays readable after remapping; a null base is ignored.
     */
    public static void parseSeverError(BaseObject base) {
        if (base != null) {
            base.setNativeErrorCode(base.getErrorCode());
            // Grouped codes collapse onto one local code, e.g. any of 22900 to 22904 becomes -903;
            // 22331, 22463, 22465, 22466 and 22452 keep their value, and every unlisted code
            // becomes -908.
            switch (base.getErrorCode()) {
                case 22000:
                case 22322:
                case -800:
                    base.setErrorCode(50000);
                    break;
                case 22331:
                    break;
                case 22901:
                case 22902:
                case 22903:
                case 22904:
                case 22900:
                    base.setErrorCode(-903);
                    break;
                case 22905:
                    base.setErrorCode(-906);
                    break;
                case 22005:
                    base.setErrorCode(-904);
                    break;
                case 22452:
                    base.setErrorCode(22452);
                    break;
                case 22466:
                    break;
                case 22465:
                    break;
                case 22463:
                    break;
                default:
                    base.setErrorCode(-908);
                    break;
            }
        }
    }

    /**
     * 进行字符串编码
     *
     * @param input 原字符串
     * @return 编码后的字符串
     */
    public static String encodeURL(String input) {
        // If the encoding is unsupported, the exception is printed and the unencoded input is
        // returned.
        try {
            input = URLEncoder.encode(input, Config.ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Delegates to SSLHttpClient.getInstance with 60-second params, whereas createHttpClientSimple
     * always constructs a new SSLHttpClient.
     */
    public static final DefaultHttpClient createHttpClient() {
        HttpParams params = createHttpParams(TIMEOUT);
        return SSLHttpClient.getInstance(params);
    }

    /**
     * 使用新的httpclient
     */
    public static final DefaultHttpClient createHttpClientSimple() {
        HttpParams params = createHttpParams(TIMEOUT);
        return new SSLHttpClient(params);
    }

    public static HttpResponse execute(Context context, HttpRequestBase httpRequest,
                                       boolean boolHasUserInfo) throws IOException {
        try {
            LogUtil.d(TAG, "request : " + httpRequest.getURI().toString());
            // Added here rather than in createHttpGet, so requests passed in directly also
            // advertise gzip.
            httpRequest.addHeader("Accept-Encoding", "gzip");
            DefaultHttpClient httpClient = createHttpClient();
            if (boolHasUserInfo) {
                // Index 0 puts the preemptive authorizer ahead of any interceptors the client
                // already has.
                httpClient.addRequestInterceptor(new PreemptiveAuthorizer(), 0);
            }
            // The proxy is filled again from the caller's context, after createHttpParams already
            // filled it from the application context.
            NetworkUtil.fillProxy(context, httpClient.getParams());
            return httpClient.execute(httpRequest);
        } catch (IOException e) {
            LogUtil.e(TAG, "execute IOException : " + e.getMessage());
            // Aborting releases the request's connection before the exception is rethrown to the
            // caller.
            httpRequest.abort();
            throw e;
        }
    }

    public static HttpResponse post(Context context, String urlPrefix,
                                    ArrayList<BasicNameValuePair> params, boolean boolHasUserInfo)
            throws IOException {
        HttpPost httpPost = new HttpPost(urlPrefix);
        try {
            LogUtil.d(TAG, "request : " + httpPost.getURI().toString());
            httpPost.addHeader("Accept-Encoding", "gzip");
            // The form body is encoded with Config.ENCODING, while GET queries in createHttpGet
            // always use UTF-8.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Config.ENCODING);
            LogUtil.d(TAG, "request : " + params.toString());
            httpPost.setEntity(entity);
            DefaultHttpClient httpClient = createHttpClient();
            if (boolHasUserInfo) {
                httpClient.addRequestInterceptor(new PreemptiveAuthorizer(), 0);
            }
            NetworkUtil.fillProxy(context, httpClient.getParams());
            return httpClient.execute(httpPost);
        } catch (IOException e) {
            LogUtil.e(TAG, "execute IOException : " + e.getMessage());
            httpPost.abort();
            throw e;
        }
    }

    public static HttpResponse execute(Context context, String url, boolean boolHasUserInfo)
            throws IOException {
        return execute(context, createHttpGet(url), boolHasUserInfo);
    }

    /**
     * Shortcut that never adds the authorizer interceptor.
     */
    public static HttpResponse execute(Context context, HttpRequestBase hbases) throws IOException {
        return execute(context, hbases, false);
    }

    public static final DefaultHttpClient createHttpClientSimple2() {
        HttpParams params = createHttpParams(TIMEOUT_2);
        return new SSLHttpClient(params);
    }

    public static HttpGet createHttpGet(String url, NameValuePair... nameValuePairs) {
        url = url.replace(" ", "");
        HttpGet httpget = null;

        if (nameValuePairs != null && nameValuePairs.length > 0) {
            // Pairs with null values are dropped first; with pairs (q, "x y") and (z, null) the
            // URL becomes url + "?q=x+y". If every value is null, the URL still ends with a bare
            // "?".
            String query = URLEncodedUtils.format(stripNulls(nameValuePairs), "UTF-8");
            httpget = new HttpGet(url + "?" + query);
        } else {
            httpget = new HttpGet(url);
        }
        httpget.addHeader(CLIENT_VERSION_HEADER, DEFAULT_CLIENT_VERSION);
        return httpget;
    }

    /**
     * Keeps the input order and logs each pair it keeps.
     */
    private static List<NameValuePair> stripNulls(NameValuePair... nvps) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < nvps.length; i++) {
            NameValuePair param = nvps[i];
            if (param.getValue() != null) {
                LogUtil.d(TAG, "Param: " + param);
                params.add(param);
            }
        }

        return params;
    }

    private static final HttpParams createHttpParams(int timeOut) {
        BasicHttpParams params = new BasicHttpParams();
        // Skips the stale-connection check before each request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Both timeouts take milliseconds, hence the multiplication by 1000.
        HttpConnectionParams.setConnectionTimeout(params, timeOut * 1000);
        HttpConnectionParams.setSoTimeout(params, timeOut * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setUserAgent(params, DEFAULT_CLIENT_VERSION);
        NetworkUtil.fillProxy(TingApplication.getAppContext(), params);
        return params;
    }

    public static String buildParamsString(HashMap<String, String> paramMap) {
        // Keys are appended as given while values are URL-encoded, with null values sent as empty
        // strings; e.g. {a: "1 2", b: null} gives "a=1+2&b=" in HashMap iteration order.
        if (!CollectionUtil.isEmpty(paramMap)) {
            StringBuilder sb = new StringBuilder();
            for (String key : paramMap.keySet()) {
                String value = paramMap.get(key);
                if (value == null) {
                    value = "";
                }

                try {
                    value = URLEncoder.encode(value, Config.ENCODING);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("&").append(key).append("=").append(value);
            }
            // Every pair is prefixed with "&", so dropping the first character removes the leading
            // one.
            return sb.substring(1);
        }
        // Returned when CollectionUtil.isEmpty reports the map as empty.
        return "";
    }

    /**
     * Encrypts with AES.encrypt using the fixed key below; any exception is printed and an empty
     * string is returned instead.
     */
    public static String encrypt(String plainText) {
        String key = "AES_KEY_16_CHARS";
        String result = "";
        try {
            result = AES.encrypt(key, plainText);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        return result;
    }


    /**
     * Downloads url into fileName and returns true only after a 200 response is fully written; any
     * other status returns false before the file is created, and a failure after creation deletes
     * the file. The finally block closes both streams and shuts down the client's connection
     * manager on every path, including the early return.
     */
    public static boolean storeFile(String url, String fileName) {

        HttpClient httpclient = createHttpClientSimple2();

        InputStream inputStream = null;
        BufferedOutputStream bos = null;
        File file = null;

        try {

            URI uri = new URI(url);

            HttpGet httpget = new HttpGet(uri);

            HttpResponse response = httpclient.execute(httpget);

            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode != 200) {
                return false;
            }

            inputStream = response.getEntity().getContent();

            // 长度未知时使用默认缓冲区大小
            int bufferSize = 8192;
            long totalSize = response.getEntity().getContentLength();

            // The buffer shrinks to the content length when smaller, e.g. 3000 bytes gives a
            // 3000-byte buffer; an unknown (negative) length or one of 8192 or more keeps 8192.
            if (totalSize > 0 && totalSize < bufferSize) {
                bufferSize = new Long(totalSize).intValue();
            }

            byte[] buffer = new byte[bufferSize];

            file = new File(fileName);

            // Creates missing parent directories so the FileOutputStream can open the file.
            file.getParentFile().mkdirs();

            bos = new BufferedOutputStream(new FileOutputStream(file));

            while (true) {
                // Reads until end of stream (-1); a read may fill less than the buffer, so only n
                // bytes are written.
                int n = inputStream.read(buffer);
                if (n == -1) {
                    break;
                }

                bos.flush();
                bos.write(buffer, 0, n);
            }

            bos.flush();
            // Closed here so the data is complete before returning true; the finally block closes
            // the streams again.
            bos.close();
            inputStream.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partially written file so a failed download leaves no truncated file
            // behind.
            if (file != null && file.exists()) {
                LogUtil.d(TAG, "exception occur, delete file=" + file.getName());
                file.delete();
            }
            LogUtil.e(TAG, "storeFile, e=" + e);
            return false;
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                LogUtil.e(TAG, "storeFile, e=" + e2);
            }
            // Each call creates its own client, so its connection manager is shut down here.
            httpclient.getConnectionManager().shutdown();
        }

    }
}
