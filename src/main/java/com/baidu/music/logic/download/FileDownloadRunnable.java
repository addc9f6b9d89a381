/*
 * Downloads one URL into a local file, resuming from the byte count already written, and reports
 * progress to a DownloadListener. run() builds a GET request with a Range header taken from
 * mDownloadSize and executes it with the supplied HttpClient, or one it creates lazily. It then
 * streams the body into a RandomAccessFile at that offset and reports progress after each chunk.
 * Cancellation is a volatile flag checked before the request and between reads, so cancel() from
 * another thread stops the loop after the current read. resume() clears the flag, and a later
 * run() continues from the saved mDownloadSize.
 */
package com.baidu.music.logic.download;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.MusicUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 支持断点续传的文件下载
 * ERROR_INSUFFICIENT_SPACE表示没有存储空间
 */
public class FileDownloadRunnable implements Runnable {
    private static final String TAG_RANGE = "RANGE";
    public static final int ERROR_INSUFFICIENT_SPACE = -10; // 需要外界判断
    /**
     * Sent to the listener when the server answers 403; every other status except 200 and 206 is
     * reported as ERROR_HTTP_DATA.
     */
    public static final int ERROR_HTTP_FORBID = -11; // 需要外界判断,网络禁止
    public static final int ERROR_HTTP_DATA = -12;
    // 每下载10K，判断是否中断掉。
    private static final int BUFFER_SIZE = 10*1024;
    private static final int KB = 1024;
    /**
     * Read chunk size, which also sets how often cancellation is checked and progress is reported;
     * the buffer is allocated at the start of run(), so set it before then.
     */
    private int mBufferSize = BUFFER_SIZE;

    private String mUrl;
    private String mPath;

    /**
     * Expected full file size: the bytes already held plus the response's content length, or -1
     * when the server gives no length. For example, 4096 bytes held and a 206 response with length
     * 6000 give 10096.
     */
    private long mTotalSize;
    /**
     * Bytes written so far; it survives between run() calls, feeds both the Range header and the
     * seek offset, and is reset to 0 on a 200 or a 416 response.
     */
    private long mDownloadSize;
    private volatile boolean mIsCanceled;
    private DownloadListener mListener;
    /**
     * Created on the first run() if none was set, then kept for later runs.
     */
    private HttpClient mHttpClient = null;
    private boolean mIsNeedSetFileLength = false;

    public FileDownloadRunnable() {

    }

    public FileDownloadRunnable(String url, String path, DownloadListener listener) {
        mUrl = url;
        mListener = listener;
        mPath = path;
    }

    public void setDownloadUrl(String url) {
        mUrl = url;
    }

    public void setFilePath(String path) {
        mPath = path;
    }

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    private void notifyError(int error_code) {
        if (mListener != null) {
            mListener.onError(error_code);
        }
    }

    private void notifyProgress(long downloadSize, long totalSize) {
        if (mListener != null) {
            mListener.onProgressUpdate(downloadSize, totalSize);
        }
    }

    private void notifyCompleted() {
        if (mListener != null) {
            mListener.onCompleted();
        }
    }

    public void cancel() {
        mIsCanceled = true;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    public void setBufferSize(int bufferSize) {
        mBufferSize = bufferSize;
    }

    public void setHttpClient(HttpClient hc) {
        mHttpClient = hc;
    }
    
    /**
     * 是否需要设置文件长度
     * 
     * @param need
     */
    public void setNeedSetFileLength(boolean need) {
        mIsNeedSetFileLength = need;
    }

    /**
     * Only clears the cancel flag; the caller must run() again, which continues from
     * mDownloadSize.
     */
    public void resume() {
        mIsCanceled = false;
    }

    @Override
    public void run() {
        if (isCanceled()) {
            return;
        }
        if (mListener != null) {
            mListener.preDownload();
        }
        // Checked again so that a cancel issued during preDownload() stops the download before any
        // request is sent.
        if (isCanceled()) {
            return;
        }
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            HttpGet get = getRequest(mUrl);
            if (mHttpClient == null) {
                mHttpClient = HttpHelper.createHttpClientSimple();
            }
            HttpResponse response = mHttpClient.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                HttpEntity resEntity = response.getEntity();
                long len = resEntity.getContentLength();
                // A 200 carries the whole file, so writing restarts at offset 0; a 206 continues
                // after the bytes already held.
                if (statusCode == HttpStatus.SC_OK) {
                    mDownloadSize = 0;
                }
                mTotalSize = len < 0 ? -1 : mDownloadSize+len;
                is = resEntity.getContent();
                raf = new RandomAccessFile(mPath, "rw");
                
                // Sizes the file to the full expected length before writing, when it is known.
                if (mIsNeedSetFileLength && mTotalSize >= 0) {
                    raf.setLength(mTotalSize);
                }
                raf.seek(mDownloadSize);
                notifyProgress(mDownloadSize, mTotalSize);
                int cnt = 0;
                byte[] buffer = new byte[mBufferSize];
                // A cancel ends the loop without any callback, leaving the partial file and
                // mDownloadSize in place for a later resume.
                while (!isCanceled() ) {
                    cnt = is.read(buffer);
                    if (cnt >= 0) {
                        raf.write(buffer, 0, cnt);
                        mDownloadSize += cnt;
                        notifyProgress(mDownloadSize, mTotalSize);
                    } else {
                        // Both streams are closed before the listener is told, so it sees a
                        // finished file; setting them to null keeps the finally block from closing
                        // them again.
                        is.close();
                        is = null;
                        raf.close();
                        raf = null;
                        // Completion is reported only when the written byte count equals the
                        // expected total, or when the server gave no length.
                        if (mTotalSize < 0 || mDownloadSize == mTotalSize) {
                            notifyCompleted();
                        } else {
                            //数据错误
                            notifyError(ERROR_HTTP_DATA);
                        }
                        break;
                    }
                }
            } else {
                handleHttpError(statusCode);
                // A 416 means the saved offset lies beyond the resource, so the partial file is
                // deleted and the next run starts from scratch; the listener has already received
                // ERROR_HTTP_DATA.
                if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {// 请求范围无效，删除文件
                    File file = new File(mPath);
                    file.delete();
                    mDownloadSize = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions reach the listener as -1 when space is short or the SD card is absent,
            // and as a data error otherwise, e.g. when the connection fails or times out.
            if (!MusicUtils.isAvaiableSpace()) {
                notifyError(-1);
            } else if (!EnvironmentUtilities.isSdcardExist()) {
                //无SDKCARD
                notifyError(-1);
            } else {
                notifyError(ERROR_HTTP_DATA);
            }
        } finally {
            // Closes whatever is still open after an error, a non-success status or a cancel.
            try {
                if (raf != null) {
                    raf.close();
                    raf = null;
                }
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A malformed URL throws URISyntaxException, which run() catches and reports like other
     * exceptions. The Range header is added only when bytes are already held; for example, 4096
     * gives "bytes=4096-".
     */
    private HttpGet getRequest(String url) throws URISyntaxException {
        URI uri = new URI(url);

        HttpGet get = new HttpGet(uri);
        long startPos = getRangeHead();
        if (startPos != 0) {
            String head = "bytes=" + startPos + "-";
            get.setHeader(TAG_RANGE, head);
        }
        return get;
    }
    
    private long getRangeHead() {
        return mDownloadSize;
    }
    
    private void handleHttpError(int statusCode) {
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            notifyError(ERROR_HTTP_FORBID);
        } else {
            notifyError(ERROR_HTTP_DATA);
        }
    }
    
    /**
     * All callbacks run on the thread executing run(), not necessarily the UI thread.
     */
    public interface DownloadListener {
        public void onError(int error_code);

        public void onProgressUpdate(long downloadedSize, long totalSize);

        public void preDownload();

        public void onCompleted();
    }
}
