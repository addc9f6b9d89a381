/*
 * Downloads a URL in one pass with Apache HttpClient, overwriting the target file from the start,
 * with no resume support. run checks the status code and free space, then streams the body to disk
 * in 40 KB reads while reporting progress to one listener. It ends with a single COMPLETED, ERROR
 * or SD-full status. The listener must be non-null, since it is called without a check, and
 * callbacks run on whatever thread executes run.
 */
package com.baidu.music.ui.setting.recommend;

import android.content.Context;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MusicDownloadRunnable implements Runnable {

    /**
     * Same numeric values as the matching codes in MusicDownloadContinuousRunnable.
     */
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_ERROR_SD_FULL = 3;

    private static final String TAG = MusicDownloadRunnable.class.getSimpleName();

    private static final int BUFFER_SIZE = 1024 * 40; 

    private String mUrl = ""; 
    /**
     * Replaced by the constructor argument.
     */
    private String mFileName = "Baidu_Music.apk";
    // filePathName，包含全路径和文件名
    private String mFullName = "";
    /**
     * Counts bytes written from 0, since nothing is resumed.
     */
    private long mDownloadSize = 0;
    private long mTotalSize = 0;
    private MusicDownloadListener listener;

    public MusicDownloadRunnable(Context cxt, String apkUrl, String fileName, String filePathName, MusicDownloadListener listener) {
        this.listener = listener;
        this.mUrl = apkUrl;
        this.mFileName = fileName;
        this.mFullName = filePathName;
    }

    @Override
    public void run() {
        DefaultHttpClient httpClient = null;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            // construct URL
            URI url = new URI(mUrl); 
            HttpGet req = new HttpGet(url);

            // Link server, download file
            httpClient = HttpHelper.createHttpClientSimple();
            HttpResponse resp = httpClient.execute(req);
            int statusCode = resp.getStatusLine().getStatusCode();
            // A 206 is accepted as well, but no range is requested, so the body is written from
            // offset 0 either way.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT ) {
                // 取出文件的流
                HttpEntity resEntity = resp.getEntity();
                // Negative when the server sends no length; the free-space check then passes, and
                // the final check treats the download as a success.
                mTotalSize = resEntity.getContentLength();
                // 如果检测到SD卡里面空间不够用，通知用户
                long sdFreeSize = EnvironmentUtilities.freeSpace();
                LogUtil.d(TAG, "run, sdFreeSize=" + sdFreeSize);
                if (sdFreeSize < mTotalSize) {
                    listener.notifyStatus(STATUS_ERROR_SD_FULL);
                    return;
                }
                listener.notifyProgress(mDownloadSize, mTotalSize);

                File file = new File(mFullName);
                File mDirectory = file.getParentFile();
                mDirectory.mkdirs();
               
                in = resEntity.getContent();
                // Passing false truncates any existing file, so an earlier partial download is
                // discarded.
                out = new FileOutputStream(mFullName, false); 
                byte[] buf = new byte[BUFFER_SIZE];
                int size = 0;
                while ((size = in.read(buf)) >= 0) {
                    LogUtil.d(TAG, "run, size=" + size + ", mDownloadSize=" + mDownloadSize);
                    // Stops with an error if the file disappears mid-download.
                    if (file.exists()) {
                        out.write(buf, 0, size);
                        out.flush();
                        mDownloadSize += size;
                        listener.notifyProgress(mDownloadSize, mTotalSize);
                    } else {
                        listener.notifyStatus(STATUS_ERROR);
                        return;
                    }
                }
                in.close();
                out.close();
                // Example: an expected 5000 bytes with 4800 received reports ERROR; an unknown
                // length reports COMPLETED whatever arrived.
                if (mTotalSize < 0 || mDownloadSize == mTotalSize) {
                    listener.notifyStatus(STATUS_COMPLETED);
                } else {
                    listener.notifyStatus(STATUS_ERROR);
                }
            } else {
                listener.notifyStatus(STATUS_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "catch Exception, e=" + e);
            listener.notifyStatus(STATUS_ERROR);
        } finally {
            // Runs on every exit, including the early returns, so the streams are closed even on
            // errors.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "finally, e=" + e);    
            }
            if (httpClient != null) {
                // Shuts down the connection manager to release the connections of this client,
                // which is created anew for each run.
                httpClient.getConnectionManager().shutdown();
            }
        }   
    }

}
