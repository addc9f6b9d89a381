/*
 * Downloads a URL into a file, resuming from a given byte offset by sending a Range request and
 * writing through a RandomAccessFile positioned at that offset. A caller builds it with the start
 * offset, may preset a status and registers listeners, then runs it, usually on its own thread.
 * run reports START, then progress as bytes arrive, and finally COMPLETED, ERROR or SD-full to
 * every registered listener; run reads the status field but never updates it.
 */
package com.baidu.music.ui.setting.recommend;

import android.content.Context;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

// 支持断点续传
public class MusicDownloadContinuousRunnable implements Runnable {
    public static final int STATUS_START = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_ERROR_SD_FULL = 3;
    public static final int STATUS_COMPLETED_BEFORE = 4;

    private static final String TAG = MusicDownloadContinuousRunnable.class.getSimpleName();

    private static final int TIME_OUT = 10000; 
    /**
     * 40 KB read buffer; progress is reported once per read, so at most every 40960 bytes.
     */
    private static final int BUFFER_SIZE = 1024 * 40; 

    private String mUrl = ""; 
    // filePathName，包含全路径和文件名
    private String mFullName = "";
    /**
     * Byte offset to resume from; reset to 0 when the server answers 200 instead of 206.
     */
    private long mStartPos = 0;
    /**
     * mDownloadSize starts at mStartPos, and mTotalSize becomes content length plus mStartPos, so
     * both are absolute positions in the file.
     */
    private long mDownloadSize = 0;
    private long mTotalSize = 0;
    private List<MusicDownloadListener> listenerList = new ArrayList<MusicDownloadListener>();
    private int status = 0;

    public MusicDownloadContinuousRunnable(Context cxt, String apkUrl, String filePathName, long startPos) {
        this.mUrl = apkUrl;
        this.mFullName = filePathName;
        this.mStartPos = startPos;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Takes effect only if called before run, since only preExecute reads the status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void addListener(MusicDownloadListener listener) {
        this.listenerList.add(listener);
    }

    /**
     * Callbacks run on whichever thread calls this, which during run is the download thread.
     */
    public void notifyProgress(long curProgress, long maxProgress) {
        if (listenerList != null) {
            for (MusicDownloadListener listener : listenerList) {
                listener.notifyProgress(curProgress, maxProgress);
            }
        }
    }

    public void notifyStatus(int status) {
        if (listenerList != null) {
            for (MusicDownloadListener listener : listenerList) {
                listener.notifyStatus(status);
            }
        }
    }
    
    /**
     * Returns false, after notifying, only when the preset status is STATUS_COMPLETED_BEFORE; any
     * other status lets the download go ahead.
     */
    private boolean preExecute() {
        boolean result = true;
        if (status == STATUS_COMPLETED_BEFORE) {
            notifyStatus(STATUS_COMPLETED_BEFORE);
            result = false;
        }
        return result;
    }

    @Override
    public void run() {
        if (!preExecute()) {
            return;
        }
        notifyStatus(STATUS_START);
        boolean isOK = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile target = null;
        try {
            URL url = new URL(mUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setRequestProperty("User-Agent", "NetFox");
            // Asks for everything from mStartPos on; a server that honours it answers 206 with
            // only the remaining bytes.
            conn.setRequestProperty("RANGE", "bytes=" + mStartPos + "-"); // 设置下载的位置
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                isOK = true;
            } else {
                notifyStatus(STATUS_ERROR);
            }
            if (isOK) {
                // A 200 reply means the range was ignored and the whole file is coming, so writing
                // restarts at offset 0.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    mStartPos = 0;
                }
                mTotalSize = conn.getContentLength(); 
                LogUtil.e(TAG, "run, mStartPos=" + mStartPos + ", mTotalSize=" + mTotalSize
                                + ", statusCode=" + statusCode);
                // An empty body counts as finished, and the file is never opened.
                if (mTotalSize == 0) {
                    notifyStatus(STATUS_COMPLETED);
                    return;
                }
                // 如果检测到SD卡里面空间不够用，通知用户
                long sdFreeSize = EnvironmentUtilities.freeSpace();
                LogUtil.d(TAG, "run, sdFreeSize=" + sdFreeSize);
                // Compared before mStartPos is added, so only the bytes still to fetch must fit;
                // an unknown length of -1 always passes.
                if (sdFreeSize < mTotalSize) {
                    notifyStatus(STATUS_ERROR_SD_FULL);
                    return;
                }
                mDownloadSize = mStartPos;
                // Example: resuming at 1000 with a 206 of length 4000 gives progress 1000 of 5000.
                mTotalSize += mStartPos;
                notifyProgress(mDownloadSize, mTotalSize);
                // 接着打开下载的文件
                File file = new File(mFullName);
                File mDirectory = file.getParentFile();
                mDirectory.mkdirs();
                // Mode "rwd" writes content synchronously to the device, so the bytes on disk keep
                // pace with the reported progress.
                target = new RandomAccessFile(mFullName, "rwd");
                target.seek(mStartPos);
                is = conn.getInputStream();
                int size = 0;
                byte[] buf = new byte[BUFFER_SIZE];
                while ((size = is.read(buf)) >= 0) {
                    LogUtil.d(TAG, "run, size=" + size + ", mDownloadSize=" + mDownloadSize);
                    // If the file is deleted mid-download, the loop stops with an error instead of
                    // writing further.
                    if (file.exists()) {
                        target.write(buf, 0, size);
                        mDownloadSize += size;
                        notifyProgress(mDownloadSize, mTotalSize);
                    } else {
                        notifyStatus(STATUS_ERROR);
                        return;
                    }
                }
                is.close();
                target.close();
                // An unknown length makes mTotalSize -1 plus mStartPos, which is below mStartPos
                // and counts as success; for example, start 500 gives 499. Otherwise the bytes
                // received must reach the expected total exactly.
                if (mTotalSize < mStartPos || mDownloadSize == mTotalSize) {
                    notifyStatus(STATUS_COMPLETED);
                } else {
                    notifyStatus(STATUS_ERROR);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "catch Exception, e=" + e);
            notifyStatus(STATUS_ERROR);
        } finally {
            // Releases the file and stream on every exit path, including the early returns and
            // exceptions.
            try {
                if (target != null) {
                    target.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "finally, e=" + e);    
            }
        }   
    }

}
