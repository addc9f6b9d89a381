/*
 * Shows the progress and result of one app download in a single status-bar notification, and
 * tracks which downloads are running. The download side calls notifyProgress again and again, and
 * calls notifyStatus when the state changes; both build the notification on first use. Running app
 * keys and each key's notification id live in static collections guarded by the class lock, so
 * every listener for the same app key posts to and cancels the same notification entry. On
 * completion the temp file is renamed to its final path, and the notification is given an intent
 * that opens that file as an installable package.
 */
package com.baidu.music.ui.setting.recommend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.update.UpdateHelper;
import com.baidu.music.ui.setting.recommend.vo.DownloadFileItem;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 使用Notification显示下载状态的类
 *
 */
public class NotificationDownloadListener implements MusicDownloadListener {
    private static final String TAG = NotificationDownloadListener.class.getSimpleName();

    private Context mContext;

    /**
     * Supplies appKey (the key for tasks and notification ids), appName, fileName and the temp and
     * final paths. The no-argument constructor leaves this field and mContext unset, so only the
     * two-argument constructor prepares an instance for the notify calls.
     */
    private DownloadFileItem fileItem;

    private NotificationManager mNotificationManager;
    
    /**
     * Zero means no id has been assigned yet. setNotifyId fills it once from the shared map, and
     * the instance keeps it from then on.
     */
    private int mNotificationId = 0;

    /**
     * Built on first use by initNotification. Its RemoteViews is changed in place on every later
     * update and then reposted.
     */
    private Notification mNotification = null;

    /**
     * App keys of downloads that have been started and not yet ended, shared by all instances. It
     * is read and changed only while holding the class lock.
     */
    private static List<String> taskList = new ArrayList<String>();

    /**
     * Maps an app key to its notification id, so separate listener instances for the same app
     * address one notification.
     */
    private static Map<String, Integer> notifyIdMap = new HashMap<String, Integer>();

    /**
     * Wall-clock time of the last progress redraw. Zero makes the first progress call always draw.
     */
    private long mLastShowNotificationTime = 0;

    public NotificationDownloadListener() {

    }
    public NotificationDownloadListener(Context context, DownloadFileItem fileItem) {
        mContext = context;
        this.fileItem = fileItem;
    }

    public boolean isTaskIn(String appName) {
        synchronized (NotificationDownloadListener.class) {
            LogUtil.d(TAG, "isTaskIn, appName=" + appName + ", taskList=" + taskList);
            return taskList.contains(appName);
        }
    }

    /**
     * Appends the key without checking for an existing entry, and returns true in every case.
     */
    public boolean startTask(String appName) {
        synchronized (NotificationDownloadListener.class) {
            LogUtil.d(TAG, "isTaskIn, appName=" + appName + ", taskList=" + taskList);
            taskList.add(appName);
            return true;
        }
    }

    public boolean endTask(String appName) {
        synchronized (NotificationDownloadListener.class) {
            LogUtil.d(TAG, "isTaskIn, appName=" + appName + ", taskList=" + taskList);
            taskList.remove(appName);
            return true;
        }
    }

    /**
     * 发送一个通知
     */
    private void updateNotification() {
        // The id is resolved first, so this post replaces any earlier notification for the same
        // app instead of adding a second one.
        setNotifyId();
        LogUtil.d(TAG, "updateNotification, NOTIFICATION_ID=" + mNotificationId);
        mNotificationManager.notify(mNotificationId, mNotification);
    }

    private void cancelNotification() {
        setNotifyId();
        LogUtil.d(TAG, "cancelNotification, NOTIFICATION_ID=" + mNotificationId);
        mNotificationManager.cancel(mNotificationId);
    }

    /**
     * Only the first call on an instance consults the shared map, under the class lock. A key not
     * yet in the map gets a fresh id, which is stored so that later instances for the same key
     * reuse it.
     */
    private void setNotifyId() {
        if (mNotificationId == 0) {
            synchronized (NotificationDownloadListener.class) {
                Integer notifyId = notifyIdMap.get(fileItem.appKey);
                if (notifyId == null) {
                    mNotificationId = genNewNotifyId();
                    notifyIdMap.put(fileItem.appKey, mNotificationId);
                } else {
                    mNotificationId = notifyId.intValue();
                }
            }
        }
        LogUtil.d(TAG, "setNotifyId, NOTIFICATION_ID=" + mNotificationId);
    }

    private Integer genNewNotifyId() {
        // The cast keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        Integer id = (int) System.currentTimeMillis();
        LogUtil.d(TAG, "genNewNotifyId, id=" + id);
        return id;
    }

    @Override
    public void notifyStatus(int status) {
        LogUtil.d(TAG, "notifyStatus, status=" + status + ", mNotification=" + mNotification);
        if (mNotification == null) {
            initNotification();
        }
        // The current entry is removed before the result view is prepared. For STATUS_START
        // nothing is reposted afterwards, so the progress notification stays removed.
        cancelNotification();
        // Result notifications are dismissed when tapped, while progress updates switch the flag
        // to FLAG_INSISTENT.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotification.contentView.setViewVisibility(R.id.progress_layout,
            View.GONE);
        mNotification.contentView.setViewVisibility(R.id.text_layout, View.VISIBLE);
        if (status == MusicDownloadContinuousRunnable.STATUS_COMPLETED) {
            endTask(fileItem.appKey);
            File tempFile = new File(fileItem.tempPathName);
            File file = new File(fileItem.filePathName);
            // The temp file is renamed only when no final file exists yet. If one is already
            // there, the temp file is left in place.
            if (!file.exists()) {
                tempFile.renameTo(file);
            }
            notifyUiSuccess();
            updateNotification();
        } else if (status == MusicDownloadContinuousRunnable.STATUS_ERROR) {
            endTask(fileItem.appKey);
            // Replaces the tap action with an empty intent, so tapping a failure notice does not
            // open the installer.
            setNullIntent();
            mNotification.contentView.setTextViewText(R.id.status_1, "下载失败");
            updateNotification();
        } else if (status == MusicDownloadContinuousRunnable.STATUS_ERROR_SD_FULL) {
            endTask(fileItem.appKey);
            setNullIntent();
            mNotification.contentView.setTextViewText(R.id.status_1, "存储空间不足, 请重新开始下载");
            updateNotification();
        } else if (status == MusicDownloadContinuousRunnable.STATUS_START) {
            // Registers the running task and shows a one-time message with the app name; no
            // notification is posted on start.
            startTask(fileItem.appKey);
            String tip = mContext.getString(R.string.software_recommend_download_doing);
            UpdateHelper.informOnceOnly(String.format(tip, fileItem.appName));
        }  else if (status == MusicDownloadContinuousRunnable.STATUS_COMPLETED_BEFORE) {
            // A file downloaded earlier is treated like a fresh completion: the task is ended and
            // the install notification is shown.
            endTask(fileItem.appKey);
            String tip = mContext.getString(R.string.software_recommend_download_done_before);
            UpdateHelper.informOnceOnly(String.format(tip, fileItem.appName));
            notifyUiSuccess();
            updateNotification();
        }
        // Both completion statuses are reported as success and both error statuses as failure;
        // STATUS_START reports nothing.
        if (status == MusicDownloadContinuousRunnable.STATUS_COMPLETED
                || status == MusicDownloadContinuousRunnable.STATUS_COMPLETED_BEFORE) {
            //下载成功
            LogController.createInstance(mContext).sendRecommendedLog(fileItem.appName, true);
        } else if (status == MusicDownloadContinuousRunnable.STATUS_ERROR
                || status == MusicDownloadContinuousRunnable.STATUS_ERROR_SD_FULL) {
            //下载失败
            LogController.createInstance(mContext).sendRecommendedLog(fileItem.appName, false);
        }
    }

    @Override
    public void notifyProgress(long downloadSize, long totalSize) {
        LogUtil.d(TAG, "notifyProgress, downloadSize=" + downloadSize + ", totalSize=" + totalSize + ", mNotification=" + mNotification);
        if (mNotification == null) {
            initNotification();
        }

        // 通知栏更新频率，1.5s最多更新一次
        if (mLastShowNotificationTime == 0
                || (System.currentTimeMillis() - mLastShowNotificationTime) > 1500) {
            // At most one redraw per 1.5 s. With the last draw at time t, a call at t+800 ms is
            // skipped and a call at t+1600 ms redraws.
            mLastShowNotificationTime = System.currentTimeMillis();
            LogUtil.d(TAG, "download progress: " + (totalSize > 0 ? downloadSize * 100L / totalSize : 0));
            setNullIntent();
            mNotification.flags = Notification.FLAG_INSISTENT;
            mNotification.contentView.setViewVisibility(R.id.progress_layout, View.VISIBLE);
            mNotification.contentView.setViewVisibility(R.id.text_layout, View.GONE);
            // Long arithmetic avoids overflow before the division. For example, 3,500,000 of
            // 7,000,000 bytes gives 50, and an unknown or zero total shows 0.
            int percent = totalSize > 0 ? (int) (downloadSize * 100L / totalSize) : 0;
            mNotification.contentView.setProgressBar(R.id.download_progress, 100, percent, false);
            mNotification.contentView.setTextViewText(R.id.percent, percent + "%");
            updateNotification();
        }
    }

    private void initNotification() {
        // Uses the custom layout; the file name is set only here and stays for every later update.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification = new Notification();
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_update);
        mNotification.contentView = views;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotification.icon = R.drawable.information_icon;
        mNotification.contentView.setTextViewText(R.id.file_name, fileItem.fileName);
        LogUtil.d(TAG, "initNotification, mNotification=" + mNotification);
    }

    private void setNullIntent() {
        Intent i = new Intent();
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, i, 0);
        mNotification.contentIntent = pi;
    }

    private void notifyUiSuccess() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW on the final path, with the Android package archive MIME type, so tapping
        // hands the downloaded file to the installer.
        Uri url = Uri.fromFile(new File(fileItem.filePathName));
        intent.setDataAndType(url, "application/vnd.android.package-archive");
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
        mNotification.contentIntent = pi;
        mNotification.contentView.setTextViewText(R.id.status_1, "下载完成");
    }
}
