/*
 * Mirrors the download controller's events in the status bar. One ongoing notification, under
 * mDownloadNotifyid, shows the current song, a percent bar and the number of queued songs, while
 * short one-off notices report each add, finish, failure, pause or cancel. The four listener
 * objects are registered on DownloadController2 when the single instance is built. Each event
 * rereads the controller's download list to count STATUS_PENDING entries, then either redraws the
 * progress view through refreshProgressNotification or swaps to the finished layout when nothing
 * waits. The listeners share mCurDownloadInfo, mCurRate, mWaitingDownloadNum and the notification
 * object, which refreshProgressNotification rebuilds through initDownloadNotification before
 * filling it.
 */
package com.baidu.music.logic.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 下载后台管理器
 */
public class DownloadNotificationManager {

    private static final String TAG = "DownloadNotificationManager";

    /**
     * Extra key under which the content intent built in initDownloadNotification carries
     * mDownloadNotifyid.
     */
    public final static String DOWNLOAD_NOTIFICATION_ID = "com.baidu.ting.mp3.download.notification.id";
    /**
     * Extra key of the boolean true put into that same content intent.
     */
    public final static String DOWNLOAD_NOTIFICATION_INTENT = "com.baidu.ting.mp3.download.notification";
    /**
     * Broadcast action sent through notifyChange after one or more songs are added to the queue.
     */
    public final static String NEW_DOWNLOAD_ADDED_REFRESH = "com.baidu.ting.mp3.download.new.add.refresh";

    /**
     * Single instance made by getInstance; it keeps the Context of the first call.
     */
    private static DownloadNotificationManager instance = null;
    private Context mContext;
    DownloadController2 mDownloadController;
    NotificationManager nNotificationManager;
    private Notification mDownloadNotification;
    List<DownloadInfo> mDownloadInfos;
    /**
     * Download entry last matched to a song id. refreshProgressNotification reuses it while the
     * same song keeps reporting and searches the list again when the id changes.
     */
    DownloadInfo mCurDownloadInfo;
    /**
     * Count of STATUS_PENDING entries from the latest scan, shown in the second text line when
     * above zero.
     */
    int mWaitingDownloadNum = 0;
    long mDownloadingId = 0;
    // 当前完成的百分比
    int mCurRate = 0;
    boolean mNotificationShowOnce = false;
    // notify_id
    public static int mDownloadNotifyid = 1782;
    /**
     * Request code for the content PendingIntent. It grows by one each time
     * initDownloadNotification runs, so successive builds use different codes.
     */
    int NOTIFY_ID1 = 1572;

    /**
     * The listener fields are initialised before this body runs, so they are non-null when
     * startDownloadNotification registers them.
     */
    DownloadNotificationManager(Context context) {
        mContext = context;
        startDownloadNotification();
        initDownloadNotification();
    }

    /**
     * Lazy singleton: the first call builds the object and registers everything; later calls
     * return that instance and ignore their context argument.
     */
    public static DownloadNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotificationManager(context);
        }
        return instance;
    }

    /**
     * Registers the four listeners on the controller instance, so every download event reaches
     * this class until stopDownloadNotification removes them.
     */
    public void startDownloadNotification() {
        mDownloadController = DownloadController2.getInstance(mContext);
        mDownloadController.addStatusListener(mNotificationStatusListener);
        mDownloadController.addProgressListener(mNotificationProgressListener);
        mDownloadController.addErrorListener(mNotificationErrorListener);
        mDownloadController.addUserStatusListener(mUserStatusListener);

    }

    /**
     * Removes the same four listeners and cancels the ongoing notification, fetching the
     * NotificationManager if initDownloadNotification has not set it. The static instance is kept,
     * so getInstance afterwards returns this object without registering again;
     * startDownloadNotification must be called to resume.
     */
    public void stopDownloadNotification() {
        if (mDownloadController != null) {
            mDownloadController
                    .removeStatusListener(mNotificationStatusListener);
            mDownloadController
                    .removeProgressListener(mNotificationProgressListener);
            mDownloadController
                    .removeErrorListener(mNotificationErrorListener);
            mDownloadController
                    .removeUserStatusListener(mUserStatusListener);

        }
        if (nNotificationManager != null) {
            nNotificationManager.cancel(mDownloadNotifyid);
        } else {
            nNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nNotificationManager.cancel(mDownloadNotifyid);
        }
    }

    /**
     * Builds a fresh ongoing notification on the two-part layout, with running and finished views,
     * and replaces mDownloadNotification. Any view changes made on the previous object are
     * dropped, so callers set texts and visibility after this runs. A tap opens the main screen
     * action with NEW_TASK and CLEAR_TOP and carries the two extras.
     */
    private void initDownloadNotification() {
        mNotificationShowOnce = false;
        nNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews rm_view = new RemoteViews(mContext.getPackageName(),
                R.layout.status_bar_download_both);
        mDownloadNotification = new Notification();
        // Auto-cancel removes the notification once the user taps it.
        mDownloadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // 给Notification设置contentView
        mDownloadNotification.contentView = rm_view;
        // API level 11 and above get the smaller status icon; older releases get the large one.
        if (Build.VERSION.SDK_INT > 10) {
            mDownloadNotification.icon = R.drawable.information_icon_4;
        } else {
            mDownloadNotification.icon = R.drawable.large_information_icon;
        }
        // 设置通知消息将要启动的程序组件的PendingIntent对象
        Intent intent = new Intent("com.ixderex.mp3.oemc.android.VIEW_UIMAIN")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle mExtraBundle = new Bundle();
        mExtraBundle.putBoolean(DOWNLOAD_NOTIFICATION_INTENT, true);
        mExtraBundle.putInt(DOWNLOAD_NOTIFICATION_ID, mDownloadNotifyid);
        intent.putExtras(mExtraBundle);
        mDownloadNotification.contentIntent = PendingIntent.getActivity(mContext,
                NOTIFY_ID1++, intent, 0);

    }

    /**
     * 下载通知，把状态变化传出去调用这个
     */
    private void informOnceOnly(String text) {

        // A time-based id keeps each notice apart from the fixed id of the ongoing notification,
        // so it does not replace it.
        int notification_id = (int) System.currentTimeMillis();

        RemoteViews rm_view = new RemoteViews(mContext.getPackageName(),
                R.layout.statusbar_downloadlisten);
        rm_view.setImageViewResource(R.id.nc_notify_icon, R.drawable.large_information_icon);
        rm_view.setTextViewText(R.id.nc_notyify_text, text);

        int icon;
        if (Build.VERSION.SDK_INT > 10) {
            icon = R.drawable.information_icon_4;
        } else {
            icon = R.drawable.large_information_icon;
        }
        Intent intent = new Intent("com.ixderex.mp3.oemc.android.VIEW_UIMAIN")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The text is also the ticker text given to the constructor.
        Notification notification = new Notification(icon, text, System.currentTimeMillis());
        notification.contentView = rm_view;
        // Request code 0 and flags 0 make every notice ask for the same PendingIntent for this
        // action.
        notification.contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        // The flag is assigned rather than ORed in, so only FLAG_ONLY_ALERT_ONCE is set.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
        // 显示后立即取消，只用于弹出一次提示
        nNotificationManager.notify(notification_id, notification);
        nNotificationManager.cancel(notification_id);

    }

    /**
     * Call counter for the throttle in refreshProgressNotification; nothing resets it.
     */
    long count = 0;

    /**
     * Redraws the ongoing notification for songid. Only calls that find count even do any work:
     * with count at 0, 1 and 2, the first and third run and the second is dropped, whether it came
     * from a progress, status or user event. A run rebuilds the notification, rereads the list,
     * counts waiting entries and resolves title and artist. It then writes the texts, the percent
     * and the bar and posts under mDownloadNotifyid. status is appended to the first line, and
     * rate (0 to 100) fills the bar.
     */
    private void refreshProgressNotification(long songid, String status, int rate) {

        // 每两次调用只刷新一次
        if (count++ % 2 == 0) {

            initDownloadNotification();
            mWaitingDownloadNum = 0;

            mDownloadInfos = null;
            mDownloadInfos = mDownloadController.getDownloadList();

            String songName = "未知歌曲";
            String artistName = "-未知歌手";

            // When the cached entry already belongs to songid, the list is only scanned for
            // waiting songs. Otherwise the cache is cleared, and the same scan also looks for the
            // entry, keeping the last match.
            if (mCurDownloadInfo != null && mCurDownloadInfo.mSongId == songid) {
                if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                    for (DownloadInfo downinfo : mDownloadInfos) {
                        // STATUS_PENDING entries are the ones counted as waiting.
                        if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                            mWaitingDownloadNum++;
                        }
                    }
                }
            } else {
                mCurDownloadInfo = null;
                if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                    for (DownloadInfo downinfo : mDownloadInfos) {
                        if (downinfo.mSongId == songid) {
                            mCurDownloadInfo = downinfo;
                        }
                        if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                            mWaitingDownloadNum++;
                        }
                    }
                }
            }
            // A missing or empty title or artist keeps its default; for example, title "A" with no
            // artist gives "A-未知歌手".
            if (mCurDownloadInfo != null) {
                String title = mCurDownloadInfo.mTrackTitle;
                if (!StringUtils.isEmpty(title)) {
                    songName = title;
                }
                String artist = mCurDownloadInfo.mArtist;
                if (!StringUtils.isEmpty(artist)) {
                    artistName = "-" + artist;
                }

            }
            // With status "下载完成" the first line reads "A-B下载完成"; progress calls pass an empty
            // status.
            String message1 = songName + artistName
                    + status;
            String message2 = "下载中,点击查看";
            // For example, 3 waiting songs give "3首等待下载，点击查看".
            if (mWaitingDownloadNum > 0) {
                message2 = mWaitingDownloadNum
                        + "首等待下载，点击查看";
            }

            mDownloadNotification.contentView.setTextViewText(
                    R.id.status_bar_download_progress_show, rate + "%");
            mDownloadNotification.contentView.setProgressBar(
                    R.id.status_bar_download_progress, 100, rate, false);
            mDownloadNotification.contentView.setTextViewText(
                    R.id.status_bar_download_text2, message2);

            mDownloadNotification.contentView.setTextViewText(
                    R.id.status_bar_download_text1, message1);
            // Shows the running layout on every redraw, whatever the caller set before.
            mDownloadNotification.contentView.setViewVisibility(R.id.status_bar_download_finished_layout, View.GONE);
            mDownloadNotification.contentView.setViewVisibility(R.id.status_bar_download_running_layout, View.VISIBLE);
            nNotificationManager.notify(mDownloadNotifyid, mDownloadNotification);

        }

    }

    // 状态变化
    private DownloadTask.DownloadStatusListener mNotificationStatusListener = new DownloadTask.DownloadStatusListener() {

        // Reacts to each download's state change. Running starts a redraw at 0%. Success or any of
        // the four error codes posts a one-off notice with the track name and outcome, then shows
        // the finished layout when no entry waits, or otherwise redraws with the status text.
        // Pending, reading and unknown codes are only logged.
        @Override
        public void onStatusUpdate(BaiduMp3MusicFile info, int newstatus) {

            String songname = "";
            switch (newstatus) {
                case TingMp3DB.DownloadItemColumns.STATUS_PENDING:
                    LogUtil.v("DownaloadStatus STATUS_PENDING");
                    break;
                case TingMp3DB.DownloadItemColumns.STATUS_RUNNING:

                    LogUtil.v("DownaloadStatus STATUS_RUNNING");

                    // These changes go to the current object. The refresh call below rebuilds it
                    // and sets the running layout itself; if the throttle skips that call, they
                    // wait for the next post.
                    mDownloadNotification.contentView.setViewVisibility(R.id.status_bar_download_finished_layout,
                            View.GONE);
                    mDownloadNotification.contentView.setViewVisibility(R.id.status_bar_download_running_layout,
                            View.VISIBLE);
                    refreshProgressNotification(info.mId_1, "", 0);

                    break;
                case TingMp3DB.DownloadItemColumns.STATUS_SUCCESS:
                case TingMp3DB.DownloadItemColumns.STATUS_ERROR:
                case TingMp3DB.DownloadItemColumns.STATUS_BAD_REQUEST:
                case TingMp3DB.DownloadItemColumns.STATUS_UNKNOWN_ERROR:
                case TingMp3DB.DownloadItemColumns.STATUS_URL_NOT_FOUND:
                    // STATUS_SUCCESS reports completion. The four error codes are all reported as
                    // failures.
                    if (newstatus == TingMp3DB.DownloadItemColumns.STATUS_SUCCESS) {
                        LogUtil.v("DownaloadStatus STATUS_SUCCESS");
                        songname = "下载完成";
                    } else if (newstatus == TingMp3DB.DownloadItemColumns.STATUS_ERROR) {
                        LogUtil.v("DownaloadStatus STATUS_ERROR");
                        songname = "下载失败";
                    } else {
                        songname = "下载失败";
                    }
                    // For example, a track "A" that succeeded gives the notice "A下载完成".
                    informOnceOnly(info.mTrackName + songname);

                    // Stored in the shared field, replacing the list the last redraw read.
                    mDownloadInfos = mDownloadController.getDownloadList();

                    boolean hasPending = false;

                    // The scan stops at the first waiting entry, since one is enough to keep the
                    // progress view.
                    if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                        for (DownloadInfo downinfo : mDownloadInfos) {
                            if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                                hasPending = true;
                                break;
                            }
                        }
                    }

                    // With nothing left in STATUS_PENDING, the finished layout replaces the running
                    // one. Otherwise the progress view is redrawn.
                    if (!hasPending) {
                        mDownloadNotification
                                .contentView
                                .setViewVisibility(
                                        R.id.status_bar_download_finished_layout,
                                        View.VISIBLE);
                        mDownloadNotification
                                .contentView
                                .setViewVisibility(
                                        R.id.status_bar_download_running_layout,
                                        View.GONE);
                        // Posts under the same fixed id, so the finished layout replaces the
                        // progress view in place.
                        nNotificationManager.notify(mDownloadNotifyid,
                                mDownloadNotification);
                    } else {
                        // On success the bar is drawn full; after a failure it keeps the last
                        // percent from onProgressUpdate.
                        if (newstatus == TingMp3DB.DownloadItemColumns.STATUS_SUCCESS) {
                            mCurRate = 100;
                            // 再次刷新状态栏
                        }
                        refreshProgressNotification(info.mId_1, songname,
                                mCurRate);
                    }

                    break;
                case TingMp3DB.DownloadItemColumns.STATUS_READING:
                    LogUtil.v("DownaloadStatus STATUS_READING");
                    break;
                default:
                    LogUtil.v("DownaloadStatus What si this " + newstatus);
                    break;
            }

        }

        @Override
        public void onStatusBatchUpdate(int newstatus) {
        }

    };

    // 进度变化
    private DownloadTask.DownloadProgressListener mNotificationProgressListener = new DownloadTask.DownloadProgressListener() {

        // Called as bytes arrive for songid. It stores the percent in mCurRate, which later status
        // and error redraws reuse, writes it into the current view and asks for a throttled
        // redraw.
        @Override
        public void onProgressUpdate(long songid, long download_size, long total_size) {

            Long downloadSize = new Long(download_size);
            Long totalSize = new Long(total_size);
            // These int copies feed only the log line below.
            int download_total = downloadSize.intValue();
            int download = totalSize.intValue();
            // rate is a whole percentage of the bytes done over the total, rounded down, and 0
            // while the total is unknown. For example, 512000 of 2048000 gives 51200000 / 2048000
            // = 25.
            int rate = total_size > 0 ? (int) (download_size * 100 / total_size) : 0;

            mCurRate = rate;

            LogUtil.v("DownaloadStatus onProgressUpdate");
            LogUtil.v("DOWNLOAD", "DOWNLOAD download_size " + download_total
                    + "  total_size:" + download + "  " + rate);
            // If the throttle skips the redraw below, these values stay on the notification object
            // until the next post.
            mDownloadNotification.contentView.setTextViewText(
                    R.id.status_bar_download_progress_show, rate + "%");
            mDownloadNotification.contentView.setProgressBar(
                    R.id.status_bar_download_progress, 100, rate, false);

            refreshProgressNotification(songid, "", rate);
        }
    };

    // 错误出现
    private DownloadTask.DownloadErrorListener mNotificationErrorListener = new DownloadTask.DownloadErrorListener() {

        // Handles a failed download. A single pass without an early break finds the song's entry
        // and checks for waiting ones. It then posts a notice naming the entry and either shows
        // the finished layout or redraws with "下载出错" at the last percent.
        @Override
        public void onError(long songid, int errorcode, int reason) {
            LogUtil.v("DownaloadStatus mNotificationErrorListener");
            String errorMessage = "下载出错";

            // Local list; unlike the other listeners, this one leaves the shared mDownloadInfos
            // field unchanged.
            List<DownloadInfo> mDownloadInfos = mDownloadController.getDownloadList();
            boolean hasPending = false;
            Log.w("hugo_download", ">>" + songid + ">>" + errorcode);

            // 查找出错歌曲，并判断是否还有等待下载的歌曲
            if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                for (DownloadInfo downinfo : mDownloadInfos) {
                    if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                        hasPending = true;
                    }
                    if (downinfo.mSongId == songid) {
                        mCurDownloadInfo = downinfo;
                    }
                }

            }

            // When no entry matches songid, the previously held mCurDownloadInfo is the one named
            // in the notice.
            if (mCurDownloadInfo != null) {
                informOnceOnly(mCurDownloadInfo.mTrackTitle + errorMessage);
            }

            // errorcode and reason reach only the log; the outcome depends only on whether any
            // entry still waits.
            if (!hasPending) {
                mDownloadNotification
                        .contentView
                        .setViewVisibility(
                                R.id.status_bar_download_finished_layout,
                                View.VISIBLE);
                mDownloadNotification
                        .contentView
                        .setViewVisibility(
                                R.id.status_bar_download_running_layout,
                                View.GONE);
                nNotificationManager.notify(mDownloadNotifyid,
                        mDownloadNotification);
            } else {
                refreshProgressNotification(songid, errorMessage,
                        mCurRate);
            }
        }
    };

    /**
     * 监听用户操作，比如下载暂停，取消下载，批量加入下载，
     *
     */
    private DownloadTask.DownloadUserStatusListener mUserStatusListener = new DownloadTask.DownloadUserStatusListener() {

        /**
         * 处理上面说的用户操作
         *
         */
        @Override
        public void onStatusUpdate(BaiduMp3MusicFile info, int newstatus) {

            // Each user action starts from a fresh read of the list; with a missing or empty list
            // nothing is shown or posted.
            mDownloadInfos = mDownloadController.getDownloadList();

            if (mDownloadInfos == null || mDownloadInfos.size() == 0) {
                LogUtil.e(TAG,
                        "mDownloadInfos is null -->stopDownloadNotification");
                return;
            }
            String message = "";
            boolean hasPending = false;
            switch (newstatus) {
                // 新增下载
                case DownloadController2.STATUS_ADD_TO_DOWNLOAD:
                    // Adding one song posts a notice, switches to the running layout, counts
                    // waiting songs, redraws at 0% for that song and sends the
                    // NEW_DOWNLOAD_ADDED_REFRESH broadcast.
                    message = "加入到下载队列";
                    LogUtil.v("DownaloadStatus STATUS_ADD_TO_DOWNLOAD");
                    informOnceOnly("《" + info.mTrackName + "》" + message);
                    mDownloadNotification.contentView
                            .setViewVisibility(
                                    R.id.status_bar_download_finished_layout,
                                    View.GONE);
                    mDownloadNotification.contentView
                            .setViewVisibility(
                                    R.id.status_bar_download_running_layout,
                                    View.VISIBLE);

                    mDownloadInfos = mDownloadController.getDownloadList();
                    // Counted here as well, though a redraw that runs recounts from the list it
                    // reads itself.
                    mWaitingDownloadNum = 0;
                    if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                        for (DownloadInfo downinfo : mDownloadInfos) {
                            if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                                mWaitingDownloadNum++;
                            }
                        }
                    }

                    refreshProgressNotification(info.mId_1, "", 0);
                    notifyChange(NEW_DOWNLOAD_ADDED_REFRESH);
                    break;
                // 重新下载
                case DownloadController2.STATUS_RESUME_TO_DOWNLOAD:
                    // Resuming follows the add path but sends no broadcast.
                    message = "重新加入到下载队列";
                    LogUtil.v("DownaloadStatus STATUS_ADD_TO_DOWNLOAD");
                    informOnceOnly("《" + info.mTrackName + "》" + message);
                    mDownloadNotification.contentView
                            .setViewVisibility(
                                    R.id.status_bar_download_finished_layout,
                                    View.GONE);
                    mDownloadNotification.contentView
                            .setViewVisibility(
                                    R.id.status_bar_download_running_layout,
                                    View.VISIBLE);

                    mDownloadInfos = mDownloadController.getDownloadList();
                    mWaitingDownloadNum = 0;
                    if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                        for (DownloadInfo downinfo : mDownloadInfos) {
                            if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                                mWaitingDownloadNum++;
                            }
                        }
                    }

                    refreshProgressNotification(info.mId_1, "", 0);
                    break;
                case DownloadController2.STATUS_PAUSE_DOWNLOAD:
                case DownloadController2.STATUS_DELETE_ONE_DOWNLOAD:
                    // For a cancel the notice reads like "A下载取消", and for a pause "A下载暂停".
                    if (newstatus == DownloadController2.STATUS_DELETE_ONE_DOWNLOAD) {
                        message = "下载取消";
                    } else if (newstatus == DownloadController2.STATUS_PAUSE_DOWNLOAD) {
                        message = "下载暂停";
                    }
                    informOnceOnly(info.mTrackName + message);
                    // The list is read again after the check at the top, so it can be empty here
                    // and the branch below can still return.
                    mDownloadInfos = mDownloadController.getDownloadList();
                    // Starts true and turns false at the first waiting entry, so it stays true
                    // only when nothing is in STATUS_PENDING.
                    hasPending = true;// 表示是否应该显示下载完成状态
                    // 判断所有歌曲是否下载完成
                    if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                        for (DownloadInfo downinfo : mDownloadInfos) {
                            if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                                hasPending = false;
                                break;
                            }
                        }
                    } else {
                        LogUtil.e(TAG,
                                "mDownloadInfos is null 2-->stopDownloadNotification");
                        return;
                    }

                    // hasPending being true here means nothing waits, so the finished layout is
                    // shown.
                    if (hasPending) {
                        mDownloadNotification
                                .contentView
                                .setViewVisibility(
                                        R.id.status_bar_download_finished_layout,
                                        View.VISIBLE);
                        mDownloadNotification
                                .contentView
                                .setViewVisibility(
                                        R.id.status_bar_download_running_layout,
                                        View.GONE);
                        nNotificationManager.notify(mDownloadNotifyid,
                                mDownloadNotification);
                    } else {
                        // Otherwise the progress view is redrawn with the pause or cancel word at
                        // the last percent.
                        refreshProgressNotification(info.mId_1, message,
                                mCurRate);
                    }

                    break;
                // Other codes are logged and fall out of the switch.
                default:
                    LogUtil.v("DownaloadStatus What si this " + newstatus);

            }

        }

        /**
         * 批量加入下载
         *
         */
        @Override
        public void onStatusBatchUpdate(int newstatus) {
            // Here newstatus is the number of songs added; for example, 5 gives "有5首歌加入到下载队列".
            String message = "有" + newstatus + "首歌加入到下载队列";
            informOnceOnly(message);
            mDownloadNotification.contentView.setViewVisibility(
                    R.id.status_bar_download_finished_layout, View.GONE);
            mDownloadNotification.contentView.setViewVisibility(
                    R.id.status_bar_download_running_layout, View.VISIBLE);

            // The ongoing notification is not reposted here, so the screen changes only at the
            // next redraw, which recounts, or at the next finished post.
            mDownloadInfos = mDownloadController.getDownloadList();
            mWaitingDownloadNum = 0;
            if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                for (DownloadInfo downinfo : mDownloadInfos) {
                    if (downinfo.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                        mWaitingDownloadNum++;
                    }
                }
            }
            notifyChange(NEW_DOWNLOAD_ADDED_REFRESH);
        }
    };



    /**
     * Sends a bare broadcast with the given action and no extras through the stored context.
     */
    public void notifyChange(String what) {
        Intent intent = new Intent(what);
        mContext.sendBroadcast(intent);
    }
}
