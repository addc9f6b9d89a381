/*
 * Listener for one download's lifecycle: start (cache hit or not), byte progress, completion,
 * failure with an error code, and cancellation.
 */
package com.baidu.music.common.audio.download;

public interface AudioDownloadCallback {
    public void onDownloadStart(boolean isUseCache);

    public void onDownloadProgress(long downloadSize, long totalSize);

    public void onDownloadComplete(long totalSize);

    public void onDownloadFailed(long downloadSize, long totalSize, int errorCode);

    public void onDownloadCancelled(long downloadSize, long totalSize);
}
