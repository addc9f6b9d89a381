/*
 * Downloads one URL over HTTP into a temp file, writing bytes at their offset so that a later
 * request with a Range header continues where writing stopped. run admits only one pass at a time
 * per object. doInBackground short-circuits on an existing ".cache" copy, makes room on storage
 * and in the cache directory on a first run, then loops request attempts and reports through
 * AudioDownloadCallback. mDownloadSize and mTotalSize persist between passes, so calling resume()
 * and then run() again continues a failed download.
 */
package com.baidu.music.common.audio.download;

import android.os.Environment;
import android.os.StatFs;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.player.OnlinePlayer;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AudioDownloadRunnable implements Runnable {
    private static final String TAG = AudioDownloadRunnable.class.getSimpleName();
    private static final boolean DEBUG = true;
    public static final String RANGE = "Range";
    public static final String CACHE_POSTFIX = ".cache";
    public static final long MAX_CACHE_SIZE = 30 * 1024 * 1024;// 30M
    /**
     * Caps attempts per pass, but every error path sets mCancelled, so a further attempt happens
     * only when a stream ends early with no error.
     */
    private static final int MAX_RETRY_COUNT = 3;
    public static final int BUFFER_SIZE = 10 * 1024;
    /**
     * Only checked for existence: a non-empty file at this path counts as a complete download,
     * while the bytes themselves go to mTempFileName.
     */
    private String mCacheFileName;
    private AudioDownloadCallback mCallback;
    private String mDownloadUrl;
    private String mTempFileName;
    /**
     * Written from other threads through cancel() and resume(). The read loop checks mCancelled
     * before each buffer, so a cancellation takes effect within one read.
     */
    private volatile boolean mCancelled = false;
    private volatile boolean mResume = false;
    /**
     * Size of the cache directory, measured before each attempt and reduced by the bytes
     * checkCacheSpace evicts.
     */
    private long mCacheSize;
    /**
     * Bytes written so far. This value is also the Range offset and the file seek position, and it
     * survives resume() so the next pass continues from it.
     */
    private long mDownloadSize;
    /**
     * Expected full length: the reply's content length plus the offset it started from. A cache
     * hit sets it to the cache file length.
     */
    private long mTotalSize;
    /**
     * 0 means no error. Otherwise -1 means no storage space, -2 IllegalArgumentException, -3
     * IOException, -4 any other exception, -5 an unexpected status, -6 status 403, and -8 the
     * flow-rate limit was hit.
     */
    private int mErrorCode = 0;
    /**
     * Guard flags read in run: mIsFinished is set only after a complete download, so a finished
     * object never downloads again.
     */
    protected boolean mIsRunning;
    protected boolean mIsFinished;

    private void debug(String msg) {
        LogUtil.d(TAG, msg);
    }

    public AudioDownloadRunnable(String urlstr, String filename, AudioDownloadCallback callback) {
        mCallback = callback;
        mDownloadUrl = urlstr;
        mTempFileName = filename;
        mCacheFileName = mTempFileName + CACHE_POSTFIX;
        debug("AudioDownloadRunnable() filename=" + filename);
    }

    public void setCallback(AudioDownloadCallback callback) {
        mCallback = callback;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void run() {
        synchronized (AudioDownloadRunnable.class) {
            if (mIsRunning || mIsFinished) {
                return;
            }
            mIsRunning = true;
        }
        mIsFinished = false;
        doInBackground();
        // Cleared after every pass, including failed ones, so the same object can run again after
        // resume().
        mIsRunning = false;
    }

    /**
     * Runs one download pass on the calling thread. At the end it reports completion, or cancelled
     * followed by failed when mCancelled is set, or failed alone when the attempt cap was reached
     * without cancellation. The empty-URL and cache-hit paths return before any request.
     */
    public void doInBackground() {
        if (errorDownloadUrl()) {
            debug("doInBackground() empty url, return ");
            return;
        }

        // A cache hit reports start, full progress and completion using the file length for both
        // sizes. It then sets mCancelled rather than mIsFinished.
        if (hasCacheFile()) {
            debug("doInBackground() has cache file");
            onDownloadStart(true);
            onDownloadProgress(mDownloadSize, mTotalSize);
            onDownloadComplete(mDownloadSize);
            mCancelled = true;
            return;
        }

        // The start callback fires only on a first pass; a pass after resume() goes straight to
        // requesting.
        if (!mResume) {
            debug("doInBackground() not resume, first start.");
            onDownloadStart(false);
        } else {
            debug("doInBackground() resume from failed.");
        }

        HttpClient client = HttpHelper.createHttpClientSimple2();
        int retryCount = 0;
        while (true) {
            // An error sets mCancelled, so it ends the loop here before the next attempt.
            if (mCancelled || retryCount >= MAX_RETRY_COUNT) {
                break;
            }

            // Checked before each request, so a resumed pass whose bytes are all written sends
            // nothing.
            if (isDownloadComplete()) {
                break;
            }

            debug("doInBackground enter while loop,  isRetry=" + (retryCount > 0) + " retryCount="
                    + retryCount);
            InputStream is = null;
            RandomAccessFile output = null;
            try {

                // 统计当前缓存目录大小
                checkCacheSize();

                // Built fresh each attempt, so the Range always asks for bytes from the current
                // mDownloadSize on. A URL that is not a valid URI throws URISyntaxException, which
                // lands in the generic catch with code -4.
                HttpGet request = createRequest(mDownloadUrl);
                HttpResponse response = client.execute(request);
                int statucCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // A 200 reply carries the whole body, so writing starts again from byte 0.
                if (statucCode == 200) {
                    mDownloadSize = 0;
                }
                // getContentLength gives -1 when unknown. For example, resuming at 300000 with a
                // 206 body of 700000 gives a total of 1000000, while an unknown length on a 200
                // reply gives -1 until the stream ends.
                long length = entity.getContentLength();
                mTotalSize = length + mDownloadSize;

                // This runs before the status is checked and only on a first pass. It asks
                // checkCacheSpace to evict up to twice the total; for example, a 4 MB song allows
                // up to 8 MB of old cache files to go.
                if (!mResume) {
                    long needSize = mTotalSize * 2;
                    debug("first start, check cache size");
                    if (!checkCacheSpace(needSize)) {
                        mCancelled = true;
                        debug("doInBackground first start, check cache size, no free space ,download failed.");
                        onDownloadFailed(mDownloadSize, mTotalSize, mErrorCode);
                        // Returns without reaching the final report, so only onDownloadFailed
                        // (code -1) fires on this path.
                        client.getConnectionManager().shutdown();
                        return;
                    }
                }

                if (statucCode == 200 || statucCode == 206) {
                    debug("doInBackground statusCode is " + statucCode
                            + " length=" + length
                            + " mDownloadSize=" + mDownloadSize
                            + " mTotalSize=" + mTotalSize);
                    // When the length is known the file is sized to the full total. It is written
                    // from mDownloadSize, so bytes from an earlier attempt stay in place.
                    output = new RandomAccessFile(mTempFileName, "rw");
                    if (length >= 0) {
                        output.setLength(mTotalSize);
                    }
                    output.seek(mDownloadSize);

                    is = response.getEntity().getContent();
                    // 读取缓冲区
                    byte buffer[] = new byte[BUFFER_SIZE];
                    int readOnceSize;

                    debug("doInBackground enter inner read data while loop");
                    debug("doInBackground start reading data from inputstream...");
                    // Reading stops at end of stream, on a non-positive read, or once mCancelled
                    // is set. Each read fills at most BUFFER_SIZE (10 KB) bytes.
                    while (!mCancelled && (readOnceSize = is.read(buffer)) > 0) {
                        output.write(buffer, 0, readOnceSize);
                        mDownloadSize += readOnceSize;
                        // Progress fires once per buffer, so a 1 MB body produces at least about
                        // 100 calls.
                        onDownloadProgress(mDownloadSize, mTotalSize);

                        // When addFlowRate returns true, the download stops with code -8. The
                        // buffer just read is already written and counted.
                        if (FlowRateManagement.addFlowRate(readOnceSize)) {
                            mErrorCode = -8;
                            mCancelled = true;
                            debug("doInBackground data is over flowrate, cancel it, break.");
                            break;
                        }

                    }

                    // Without a content length, the end of the stream gives the total.
                    if (length < 0 && !mCancelled) {
                        mTotalSize = mDownloadSize;
                    }
                    debug("doInBackground end reading data.");
                    debug("doInBackground exit inner read data while loop");
                } else if (statucCode == 403) {
                    mErrorCode = -6;
                    mCancelled = true;
                    debug("doInBackground statucCode is " + statucCode
                            + " , cancel request, break.");
                } else {
                    mErrorCode = -5;
                    mCancelled = true;
                    debug("doInBackground statucCode is " + statucCode
                            + " , cancel request, break.");
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                debug("IllegalArgumentException " + e.toString());
                mErrorCode = -2;
                mCancelled = true;
            } catch (IOException e) {
                e.printStackTrace();
                debug("IOException " + e.toString());
                mErrorCode = -3;
                mCancelled = true;
            } catch (Exception e) {
                e.printStackTrace();
                debug("Exception " + e.toString());
                mErrorCode = -4;
                mCancelled = true;
            } finally {
                // The file closes before the stream even when an exception was thrown; forceClose
                // skips null and swallows close errors.
                forceClose(output);
                forceClose(is);
            }

            // Counts every attempt, including ones that read data without error, toward
            // MAX_RETRY_COUNT.
            retryCount++;
            debug("doInBackground exit while loop");
        }
        client.getConnectionManager().shutdown();

        debug("doInBackground download is finish ,notify result");
        // Only a complete download sets mIsFinished, which makes later run() calls return at once.
        if (isDownloadComplete()) {
            mIsFinished = true;
            onDownloadComplete(mDownloadSize);
        } else {
            // A cancelled, incomplete download reports cancelled and then failed with the current
            // mErrorCode. That code is 0 when the cancellation came from cancel().
            if (mCancelled) {
                onDownloadCancelled(mDownloadSize, mTotalSize);
            }
            onDownloadFailed(mDownloadSize, mTotalSize, mErrorCode);
        }
    }

    private void checkCacheSize() {
        debug("checkCacheSize() ");
        mCacheSize = getTotalCacheSize();
    }

    /**
     * A non-empty .cache file sets both sizes to its length; an empty or absent file means
     * downloading from the network.
     */
    private boolean hasCacheFile() {
        boolean ret;
        File cacheFile = new File(mCacheFileName);

        if (cacheFile.exists() && cacheFile.length() > 0) {
            mTotalSize = cacheFile.length();
            mDownloadSize = cacheFile.length();
            ret = true;
            debug("hasCacheFile() true ");
        } else {
            ret = false;
            debug("hasCacheFile() false ");
        }
        return ret;
    }

    /**
     * Adds "&lid=" and a new random value on each call. Because it appends "&" directly, the URL
     * must already carry a query string for this to form a parameter.
     */
    private HttpGet createRequest(String url) throws URISyntaxException {
        String requesturl = url + "&lid=" + getTimeStamp();
        LogUtil.d(TAG, "url: " + requesturl);

        URI uri = new URI(requesturl);
        HttpGet request = new HttpGet(uri);
        long range = getRange();
        // An offset of 0 sends no Range header; doInBackground treats a 200 reply as a full body
        // and restarts writing from byte 0.
        if (range > 0) {
            request.setHeader(RANGE, "bytes=" + range + "-");
        }
        return request;
    }

    private long getRange() {
        return mDownloadSize;
    }

    /**
     * Multiplies the current time in milliseconds by a random fraction in [0, 1) and formats it
     * with four decimals; for example, 1000 ms and 0.5 give "16_500.0000".
     */
    private String getTimeStamp() {
        double ran = Math.random();
        double timestamp = System.currentTimeMillis() * ran;
        return "16_" + String.format("%.4f", timestamp);
    }

    /**
     * Both sizes must be positive; for example, 1000000 of 1000000 counts as complete, while 0 of
     * 0 does not.
     */
    private boolean isDownloadComplete() {
        return mDownloadSize > 0 && mTotalSize > 0 && mDownloadSize >= mTotalSize;
    }

    /**
     * An empty URL reports failure with code 0 unless already cancelled; either way doInBackground
     * stops before any request.
     */
    private boolean errorDownloadUrl() {
        if (StringUtils.isEmpty(mDownloadUrl)) {
            if (!mCancelled) {
                onDownloadFailed(mDownloadSize, mTotalSize, 0);
            }
            return true;
        }
        return false;
    }

    private void forceClose(Closeable out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the cancel flag and error code but keeps both sizes, so the next request's Range
     * continues from mDownloadSize. run() must be called again for anything to happen.
     */
    public void resume() {
        mResume = true;
        mCancelled = false;
        mErrorCode = 0;
        debug("resume mDownloadSize=" + mDownloadSize);
    }

    /**
     * Makes two separate checks. First, if free storage is below the total, it evicts up to
     * needSize and fails with -1 if space is still short. Second, if cached bytes plus the total
     * exceed MAX_CACHE_SIZE, it evicts again. For example, 28 MB cached plus a 4 MB song exceeds
     * the cap, so up to 8 MB of the oldest files go.
     */
    private boolean checkCacheSpace(long needSize) {
        long k;
        k = getFreeSpace();
        if (k < mTotalSize) {
            long deleteSize = deleteCacheFiles(needSize);
            // The cache size is adjusted by the bytes freed rather than measured again.
            mCacheSize = mCacheSize - deleteSize;
            k = getFreeSpace();

            if (k < mTotalSize) {
                mErrorCode = -1;
                mCancelled = true;
                return false;
            }
        }

        if (mCacheSize + mTotalSize > MAX_CACHE_SIZE) {
            long deleteSize = deleteCacheFiles(needSize);
            mCacheSize = mCacheSize - deleteSize;
        }
        return true;
    }

    /**
     * Deletes files from OnlinePlayer.CACHE_PATH, oldest modification time first, until at least
     * length bytes are freed or no files remain, and returns the bytes freed. Files sharing a
     * lastModified value share one TreeMap key, so only the last one put is a candidate.
     */
    public long deleteCacheFiles(long length) {
        long deleteSize = 0;
        // 使用TreeMap按修改时间排序
        TreeMap<Long, File> tm = new TreeMap<Long, File>();
        File file = new File(OnlinePlayer.CACHE_PATH);

        File[] subFile = file.listFiles();
        for (int size = subFile.length, i = 0; i < size; i++) {
            File cachedFile = subFile[i];
            tm.put(cachedFile.lastModified(), cachedFile);
        }

        Set<Long> set = tm.keySet();
        Iterator<Long> it = set.iterator();

        while (it.hasNext() && deleteSize < length) {
            Long key = it.next();
            File tempFile = tm.get(key);
            // The length is read before the delete; if the delete fails the file still exists, so
            // the same length is subtracted back.
            deleteSize += tempFile.length();
            if (!tempFile.delete()) {
                deleteSize -= tempFile.length();
            }
        }
        return deleteSize;
    }

    /**
     * Returns the total size of the cache directory tree; any exception yields 0.
     */
    private static long getTotalCacheSize() {
        long totalSize = 0;
        try {
            File tempDir = new File(OnlinePlayer.CACHE_PATH);
            totalSize = FileUtils.sizeOfDirectory(tempDir);
        } catch (Exception e) {
            // 获取失败时按0处理
        }
        return totalSize;
    }

    /**
     * Block size and available block count are widened to long before multiplying, so large
     * volumes cannot overflow int.
     */
    private static long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Each on* forwarder does nothing while no callback is set, and setCallback can swap the
     * target between events.
     */
    public void onDownloadStart(boolean useCache) {
        if (mCallback != null) {
            debug("onDownloadStart useCache=" + useCache);
            mCallback.onDownloadStart(useCache);
        }
    }

    public void onDownloadProgress(long downloadSize, long totalSize) {
        if (mCallback != null) {
            mCallback.onDownloadProgress(downloadSize, totalSize);
        }
    }

    public void onDownloadComplete(long downloadSize) {
        if (mCallback != null) {
            debug("onDownloadComplete downloadSize=" + downloadSize);
            mCallback.onDownloadComplete(downloadSize);
        }
    }

    public void onDownloadFailed(long downloadSize, long totalSize,
            int errorCode) {
        if (mCallback != null) {
            debug("onDownloadFailed downloadSize=" + downloadSize
                    + " errorCode=" + errorCode);
            mCallback.onDownloadFailed(downloadSize, totalSize, errorCode);
        }
    }

    public void onDownloadCancelled(long downloadSize, long totalSize) {
        if (mCallback != null) {
            mCallback.onDownloadCancelled(downloadSize, totalSize);
        }
    }
}
