/*
 * Callback for download progress in bytes and for the status codes defined by the download
 * runnables.
 */
package com.baidu.music.ui.setting.recommend;

public interface MusicDownloadListener {

    public void notifyProgress(long curProgress, long maxProgress);

    public void notifyStatus(int status);

}
