// Stand-in for the Sina Weibo Android SDK (com.weibo.sdk.android.api), which can't be had. No
// network: a status is checked as the service checks it (a usable token, a text of at most 140
// characters, no repeat of the last status of the same token) and put on a timeline kept in this
// process. Answers on the main thread.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusesAPI {
    private static final int MAX_LENGTH = 140;
    /** Token to the last status it posted. */
    private static final Map<String, String> sLastStatus = new HashMap<String, String>();
    private static long sNextId = 1;

    private final Oauth2AccessToken mToken;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public StatusesAPI(Oauth2AccessToken token) {
        mToken = token;
    }

    /** Posts a text status. */
    public void update(String content, String lat, String lon, RequestListener listener) {
        post("/2/statuses/update.json", content, null, null, listener);
    }

    /** Posts a status with the picture of a local file. */
    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        post("/2/statuses/upload.json", content, file, null, listener);
    }

    /** Posts a status with the picture at a URL. */
    public void uploadUrlText(String content, String url, String lat, String lon, RequestListener listener) {
        post("/2/statuses/upload_url_text.json", content, null, url, listener);
    }

    private void post(final String request, final String content, final String file, final String url,
            final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object answer;
                try {
                    answer = handle(request, content, file, url);
                } catch (IOException e) {
                    answer = e;
                } catch (JSONException e) {
                    answer = new IOException(e);
                }
                final Object result = answer;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result instanceof IOException) {
                            listener.onIOException((IOException) result);
                        } else if (result instanceof WeiboException) {
                            listener.onError((WeiboException) result);
                        } else {
                            listener.onComplete((String) result);
                        }
                    }
                });
            }
        }).start();
    }

    /** The JSON body of the answer, or the WeiboException of an error answer. */
    private Object handle(String request, String content, String file, String url)
            throws IOException, JSONException {
        if (mToken == null || !mToken.isSessionValid()) {
            return error(request, 21327, "expired_token", 401);
        }
        if (content == null || content.trim().length() == 0) {
            return error(request, 10016, "miss required parameter (status)", 400);
        }
        if (weightedLength(content) > MAX_LENGTH) {
            return error(request, 20012, "Text too long, please input text less than 140 characters!", 400);
        }
        if (file != null && !new File(file).isFile()) {
            throw new FileNotFoundException(file);
        }
        JSONObject status = new JSONObject();
        synchronized (sLastStatus) {
            if (content.equals(sLastStatus.get(mToken.getToken()))) {
                return error(request, 20019, "repeat content!", 400);
            }
            sLastStatus.put(mToken.getToken(), content);
            status.put("id", sNextId++);
        }
        status.put("created_at", System.currentTimeMillis());
        status.put("text", content);
        if (file != null) {
            status.put("original_pic", new File(file).getName());
        } else if (url != null) {
            status.put("original_pic", url);
        }
        return status.toString();
    }

    private static WeiboException error(String request, int code, String message, int httpStatus)
            throws JSONException {
        JSONObject body = new JSONObject();
        body.put("error", message);
        body.put("error_code", code);
        body.put("request", request);
        return new WeiboException(body.toString(), httpStatus);
    }

    /** Weibo's count: a character outside ASCII counts one, two ASCII characters count one. */
    private static int weightedLength(String text) {
        int half = 0;
        for (int i = 0; i < text.length(); i++) {
            half += text.charAt(i) < 128 ? 1 : 2;
        }
        return (half + 1) / 2;
    }
}
