/*
 * Collects key/value usage statistics per day in a local file and uploads them as a compressed
 * multipart POST. addUserStastistic merges each entry into a JSON document kept in a write file.
 * checkShouldUpload moves that file to a separate post file once it grows past 4096 bytes, or once
 * its collection period reaches 24 hours, and then starts a background upload. The upload thread
 * compresses and Base64-encodes the post file and sends it with device and product identifiers. It
 * deletes the file only on HTTP 200, so a failed upload is retried by a later checkShouldUpload;
 * uploads are serialised on the class monitor.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.net.ConnectManager;
import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.android.common.security.Base64;
import com.baidu.android.common.util.DeviceId;
import com.baidu.android.common.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class StatisticProcessor {
    /**
     * Written over the first two bytes of the compressed payload before it is encoded.
     */
    private static final byte GZIP_HEAD_1 = (byte) 0x85;
    private static final byte GZIP_HEAD_2 = (byte) 0x8b;
    private static final int PROTOCOL = 200;
    private static final int MAX_FILE_SIZE = 4096;
    private static final int UPLOAD_TIME_OUT_IN_MILLI_SEC = 86400000;

    private static final String REQUEST_KEY_IDENTITY = "identity";
    private static final String REQUEST_KEY_PRODUCT = "product";
    private static final String REQUEST_KEY_PROTOCOL = "protocol";
    private static final String BOUNDARY = "--BD**VR++LIB";
    private static final String BOUNDARY_LINE = "\r\n--" + BOUNDARY + "\r\n" +
            "Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s";

    private static final boolean DEBUG = false;
    private static final String TAG = "StatisticProcessor";

    private static final String FILE_FOR_POST = "fileForPost";
    /**
     * File names are hashes of these labels. The write file gathers entries, while the post file
     * holds the batch being uploaded.
     */
    private static final String FILE_NAME_FOR_POST_MD5 = Util.toMd5(FILE_FOR_POST.getBytes(), false);
    private static final String FILE_FOR_WRITE = "fileForWrite";
    private static final String FILE_NAME_FOR_WRITE_MD5 = Util.toMd5(FILE_FOR_WRITE.getBytes(), false);

    private static final String DAYS = "days";

    /**
     * Sent as the product form field; it stays 1 until setProductID is called.
     */
    private int mProductID = 1;
    private String mServerUrl = Constants.sUserDataServerUrl;

    public void setProductID(int id) {
        mProductID = id;
    }

    public void setServerUrl(String url) {
        mServerUrl = url;
    }

    private StatisticProcessor() {
    }

    private static StatisticProcessor sInstance;

    /**
     * Creates the single instance on first use; release drops it, so the next call builds a fresh
     * one with the default product and URL.
     */
    public static StatisticProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new StatisticProcessor();
        }
        return sInstance;
    }

    public static void release() {
        sInstance = null;
    }

    public void addUserStastistic(Context context, String key, String value) {
        // An empty key or an empty value is ignored.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            Object obj = Base64FileOperator
                    .decodeFromFile(context, FILE_NAME_FOR_WRITE_MD5);
            // Entries are grouped by calendar day in GMT+8, keyed with month and day not
            // zero-padded.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d");//设置日期格式
            df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date curDate = new Date();
            String timeStampString = df.format(curDate);

            String fileToWrite = (String) obj;
            // With no stored document yet, starts an empty {"days":{}} and saves the current time
            // in ms as the start of the collection period that checkShouldUpload measures.
            if (TextUtils.isEmpty((String) obj)) {
                try {
                    JSONObject days = new JSONObject();
                    fileToWrite = (new JSONObject()).put(DAYS, days).toString();
                } catch (JSONException e) {
                }
                PreferenceSetting.setString(context, Constants.TIME_STAME_MD5,
                        new StringBuilder().append(curDate.getTime()).toString());
            }

            try {
                JSONObject root = new JSONObject(fileToWrite);
                if (root.has(DAYS)) {
                    JSONObject days = root.getJSONObject(DAYS);
                    // The document has the shape {"days":{"<day>":{"<key>":"<value>"}}}; a key
                    // repeated on the same day overwrites its earlier value.
                    if (days.has(timeStampString)) {
                        JSONObject currentTimeStamp = days.getJSONObject(timeStampString);
                        currentTimeStamp.put(key, value);
                    } else {
                        JSONObject currentTimeStamp = new JSONObject();
                        currentTimeStamp.put(key, value);
                        days.put(timeStampString, currentTimeStamp);
                    }
                } else {
                    JSONObject currentTimeStamp = new JSONObject();
                    currentTimeStamp.put(key, value);
                    JSONObject days = new JSONObject();
                    days.put(timeStampString, currentTimeStamp);
                    root.put(DAYS, days);
                }

                // The whole document is rewritten after each entry; on a JSON error nothing is
                // written and the entry is lost.
                Base64FileOperator.encodeToFile(context, FILE_NAME_FOR_WRITE_MD5, root.toString());
            } catch (JSONException e) {
            }
        }
    }

    public void checkShouldUpload(Context context) {
        long nowLong = System.currentTimeMillis();
        // A missing timestamp defaults to now, which gives an age of 0, so only the size test can
        // trigger an upload.
        String dateSavedString = PreferenceSetting.getString(context, Constants.TIME_STAME_MD5, new StringBuilder().append(nowLong).toString());
        long savedLong = Long.parseLong(dateSavedString);
        long writeFileSize = Base64FileOperator.getFileSize(context, FILE_NAME_FOR_WRITE_MD5);
        // Uploads when the file is over 4096 bytes, or when the period has lasted at least
        // 86,400,000 ms (24 h) and the file is not empty.
        if (writeFileSize > getMaxFileSize() || ((nowLong - savedLong) >= getTimeOutInMs() && writeFileSize > 0)) {
            // rename
            Base64FileOperator.deleteFile(context, FILE_NAME_FOR_POST_MD5);
            Base64FileOperator.renameFile(context, FILE_NAME_FOR_WRITE_MD5, FILE_NAME_FOR_POST_MD5);
            asyncUploadUserDate(context);
        } else if (Base64FileOperator.existFile(context, FILE_NAME_FOR_POST_MD5)) {
            asyncUploadUserDate(context);
        }

    }

    private void asyncUploadUserDate(final Context context) {

        Runnable r;

        r = new Runnable() {
            @Override
            public void run() {
                // The class-level lock stops two upload threads from reading, sending and deleting
                // the post file at the same time.
                synchronized (StatisticProcessor.class) {
                    try {
                        String fileString = Base64FileOperator.decodeFromFile(context, FILE_NAME_FOR_POST_MD5);
                        if (!TextUtils.isEmpty(fileString)) {
                            byte[] bufferGziped = GZIP.gZip(fileString.getBytes("utf-8"));

                            // 更改gzip头
                            bufferGziped[0] = GZIP_HEAD_1;
                            bufferGziped[1] = GZIP_HEAD_2;

                            String afterBase = Base64.encode(bufferGziped, "utf-8");

                            // The pattern matches any run of whitespace, so the Base64 text is
                            // sent as one unbroken line.
                            Pattern p = Pattern.compile("\\s*|\t|\r|\n");//去除掉回车换行符号
                            Matcher m = p.matcher(afterBase);
                            afterBase = m.replaceAll("");

                            boolean sucess = postData(afterBase.getBytes("utf-8"), context);
                            // On any failure the post file is kept, and the retry branch in
                            // checkShouldUpload picks it up.
                            if (sucess) {
                                Base64FileOperator.deleteFile(context, FILE_NAME_FOR_POST_MD5);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                    }

                }
            }
        };

        Thread t = new Thread(r);
        t.setName("PostStatisticThread");
        t.start();
    }

    // multipart 请求体：identity + product + protocol + content + 结尾标志
    private boolean postData(byte[] webBuffer, Context context) {

        String url = getServerUrl();
        String uId = DeviceId.getDeviceID(context);
        ByteArrayBuffer bab1 = new ByteArrayBuffer(8 * 1024);
        bab1.clear();
        StringBuilder pre = new StringBuilder();
        Formatter f = new Formatter(pre, Locale.US);
        // Each BOUNDARY_LINE expands to CRLF, "--" and the boundary, CRLF, a Content-Disposition
        // header naming the field, a blank line, then the value; for example, the protocol field
        // carries 200.
        f.format(BOUNDARY_LINE, REQUEST_KEY_IDENTITY, uId);
        f.format(BOUNDARY_LINE, REQUEST_KEY_PRODUCT, mProductID);
        f.format(BOUNDARY_LINE, REQUEST_KEY_PROTOCOL, PROTOCOL);
        String key = "content";
        // The content part's header is built by hand. The raw Base64 payload follows it, then the
        // closing boundary with a trailing "--".
        pre.append("\r\n--" + BOUNDARY + "\r\n");
        pre.append("Content-Disposition: form-data; name=\"" + key + "\"; ");
        pre.append("Content-Type: " + "audio/x-wav" + "\r\n\r\n");

        byte[] startpart = pre.toString().getBytes();
        bab1.append(startpart, 0, startpart.length);
        if (webBuffer != null) {
            bab1.append(webBuffer, 0, webBuffer.length);
        }

        String end = "\r\n--" + BOUNDARY + "--" + "\r\n";
        byte[] endpart = end.getBytes();
        bab1.append(endpart, 0, endpart.length);

        ByteArrayEntity bae = new ByteArrayEntity(bab1.toByteArray());
        bae.setContentType("multipart/form-data; boundary=" + BOUNDARY);

        ProxyHttpClient httpclient = createHttpClient(webBuffer, (int) (bae.getContentLength()), context);

        HttpPost httppost = new HttpPost(url);
        httppost.setEntity(bae);
        try {
            HttpResponse response = httpclient.execute(httppost);
            int status = response.getStatusLine().getStatusCode();

            // Only status 200 counts as delivered; the response body is read but never checked.
            if (status == HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                String body = EntityUtils.toString(resEntity, "utf-8"); //返回为字符串，不用字符串转为json的方式读取
                return true;
            } else {
                return false;
            }

        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {

            // 当httpclient不再使用时，调用close接口释放连接
            httpclient.close();
        }
    }

    private ProxyHttpClient createHttpClient(byte[] filecontent, int totalDataLength, Context mContext) {
        ConnectManager mConnectManager = new ConnectManager(mContext);
        ProxyHttpClient httpclient = new ProxyHttpClient(mContext, mConnectManager);

        // Allows 30 s to connect and 60 s of waiting for data.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(httpclient.getParams(), 60000);  // 60 sec.

        return httpclient;
    }

    /**
     * Removes both the pending batch and the batch still being collected.
     */
    public void deletaeAllFile(Context context) {
        Base64FileOperator.deleteFile(context, FILE_NAME_FOR_POST_MD5);
        Base64FileOperator.deleteFile(context, FILE_NAME_FOR_WRITE_MD5);
    }

    private int getMaxFileSize() {
        // Size limit in bytes used by checkShouldUpload.
        return 4 * 1024;
    }

    private String getServerUrl() {
        return mServerUrl;
    }

    private int getTimeOutInMs() {
        // 24 h in ms: 24 * 60 * 60 * 1000 = 86,400,000.
        return 24 * 60 * 60 * 1000;
    }
}
