package com.baidu.kirin.realtime;

import android.content.Context;

import com.baidu.kirin.KirinConfig;
import com.baidu.kirin.collector.KirinCollector;
import com.baidu.kirin.util.KirinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query to the update server: the collected app and device data, plus the values filled in,
 * posted as JSON to KirinConfig.PREURL + the path; the answer is JSON too.
 */
public class UpdateQuery {
    private static final int TIMEOUT = 15000;

    protected final Context mContext;
    private final String mPath;
    private final JSONObject mOtherData = new JSONObject();
    private JSONObject mSendInfo;
    private int mRetCode = -1;

    public UpdateQuery(Context context, String path) {
        mContext = context;
        mPath = path;
    }

    public void fillOtherData(String key, String value) {
        try {
            mOtherData.put(key, value);
        } catch (JSONException e) {
            KirinLog.e("fillOtherData " + key + ": " + e.getMessage());
        }
    }

    /** What was sent last. */
    public JSONObject getSendInfo() {
        return mSendInfo;
    }

    /** 0 when the server answered the last query, else its HTTP status (or -1 with no answer). */
    public int getRetCode() {
        return mRetCode;
    }

    /** Posts the query; null when the server could not be reached or did not answer JSON. */
    public JSONObject sendData() {
        HttpURLConnection conn = null;
        try {
            mSendInfo = new JSONObject();
            mSendInfo.put("header", KirinCollector.getHeader(mContext));
            mSendInfo.put("other", mOtherData);
            conn = (HttpURLConnection) new URL(KirinConfig.PREURL + mPath).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(mSendInfo.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            mRetCode = status == HttpURLConnection.HTTP_OK ? 0 : status;
            if (mRetCode != 0) {
                return new JSONObject();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException e) {
            KirinLog.e("send to " + mPath + " failed: " + e.getMessage());
            mRetCode = -1;
            return null;
        } catch (JSONException e) {
            KirinLog.e("bad answer from " + mPath + ": " + e.getMessage());
            mRetCode = -1;
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
