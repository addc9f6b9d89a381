/*
 * Starts a resumable download for a recommended item, keyed by title and version, and routes its
 * progress to a notification listener. doDownload first rejects a task the listener already
 * reports as running. It then reports STATUS_COMPLETED_BEFORE if the finished file exists, and
 * otherwise resumes into the temp file from its current length on a new thread.
 */
package com.baidu.music.ui.setting.recommend;

import android.content.Context;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.ui.setting.recommend.vo.DownloadFileItem;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;

public final class MusicDownloadController {
    
    private static final String TAG = MusicDownloadController.class.getSimpleName();
    
    private Context mContext;
    
    /**
     * Item of the most recent doDownload call; each call replaces it.
     */
    private DownloadFileItem fileItem;

    private int status;

    public MusicDownloadController(Context context) {
        super();
        mContext = context;
    }

    public void doDownload(String apkUrl, String title, String version) {
        LogUtil.d(TAG, "doDownload, apkUrl=" + apkUrl + ", title=" + title + ", version=" + version);
        fileItem = new DownloadFileItem(title, version);
        LogUtil.d(TAG, "doDownload: " + fileItem);
        NotificationDownloadListener listener = new NotificationDownloadListener(mContext, fileItem);
        // Duplicate request: only a toast is shown, with the title formatted into the message.
        if (listener.isTaskIn(fileItem.appKey)) {
            String msg = mContext.getString(R.string.software_recommend_download_doing_repeat);
            msg = String.format(msg, title);
            ToastUtils.showShortToast(mContext, msg);
        } else {
            status = -1;
            File file = new File(fileItem.filePathName);
            long startPos = 0;
            // Already downloaded: the listener is told directly and no thread is started.
            if (file.exists()) {
                status = MusicDownloadContinuousRunnable.STATUS_COMPLETED_BEFORE;
                listener.notifyStatus(status);
            } else {
                File tempFile = new File(fileItem.tempPathName);
                if (tempFile.exists()) {
                    LogUtil.d(TAG, "doDownload, fileCurrPos=" + startPos);
                    // The temp file's length is the resume offset; for example, 3000 bytes present
                    // makes the request ask for bytes=3000-.
                    startPos = tempFile.length();
                }
                MusicDownloadContinuousRunnable runnable = new MusicDownloadContinuousRunnable(mContext, apkUrl, fileItem.tempPathName, startPos);
                if (status >= 0) {
                    runnable.setStatus(status);
                }
                runnable.addListener(listener);
                // Listener callbacks therefore run on this new thread, not on the caller's.
                new Thread(runnable).start();
            }
        }
    }
}
