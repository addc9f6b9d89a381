/*
 * Turns user actions, playback, download, lyric, favorite and timing events into log action
 * objects and sends each one as an HTTP GET from a single background thread. Callers reach one
 * shared instance through createInstance, which starts the sender thread when it first builds the
 * instance. Play, download, lyric and favorite events are tracked in per-item action objects,
 * matched by id, until an end or send call queues them. Counters and timings collect in one
 * StartAction and one PerformanceAction until endStartActionSync queues both. A send that fails,
 * or that is tried while offline, is stored as a row in the log data table with a fail marker, and
 * sendDbLog re-queues the stored rows later.
 */
package com.baidu.music.logic.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.logic.loader.lyric.LyricGetRequest;
import com.baidu.music.logic.log.Action.AccountAction;
import com.baidu.music.logic.log.Action.CdnTestAction;
import com.baidu.music.logic.log.Action.DbAction;
import com.baidu.music.logic.log.Action.DownloadAction;
import com.baidu.music.logic.log.Action.FavAction;
import com.baidu.music.logic.log.Action.ILogAction;
import com.baidu.music.logic.log.Action.InstallAction;
import com.baidu.music.logic.log.Action.LyricAction;
import com.baidu.music.logic.log.Action.OnlinePlayAction;
import com.baidu.music.logic.log.Action.PerformanceAction;
import com.baidu.music.logic.log.Action.RecommendAction;
import com.baidu.music.logic.log.Action.SearchAction;
import com.baidu.music.logic.log.Action.SettingAction;
import com.baidu.music.logic.log.Action.ShareAction;
import com.baidu.music.logic.log.Action.SongRecognitionAction;
import com.baidu.music.logic.log.Action.StartAction;
import com.baidu.music.logic.log.Action.TingAgeAction;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 点击日志发送控制类
 * 
 */
public class LogController {

    private static final String TAG = "LogController";
    private static final boolean DEBUG = Config.DEBUG_MODE;
    /**
     * writeUrltoDb stops inserting once mPendingSize reaches this value; mPendingSize starts at -1
     * and only grows on successful inserts, so the check counts inserts made by this instance, not
     * rows currently in the table.
     */
    private static final int MAX_CACHE_COUNT = 200; // 数据库缓存的最多条数
    private static final String LOG_FILE_START = "log_start.txt"; // 日志开始前写入的文件
    private static final String LOG_FILE_END = "log_end.txt"; // 日志发送结束更新写入的文件
    /**
     * Appended to any URL that is stored for a later resend; the endsWith check in writeUrltoDb
     * keeps a row that fails again from getting the marker twice.
     */
    private static final String TAG_FAIL = "&fail=1";
    /**
     * Counter key under which pauseLocalPlay adds the played seconds to the start action.
     */
    private static final String TAG_LOCAL_PLAY_TIME = "lpt";
    /**
     * Share type codes; pvShareClick appends one to a platform prefix to form a counter key, e.g.
     * "sina" plus "4" gives "sina4".
     */
    public static final String TAG_SHARE_TYPE_TOPIC = "4";
    public static final String TAG_SHARE_TYPE_SONGLIST = "5";
    public static final String TAG_SHARE_TYPE_ARTIST = "6";
    public static final String TAG_SHARE_TYPE_ALBUM = "7";
    public static final String TAG_SHARE_TYPE_PLAYVIEW = "1";
    public static final String TAG_SHARE_SINA_PERFIX = "sina";
    public static final String TAG_SHARE_WXPYQ_PERFIX = "wxpyq";
    public static final String TAG_SHARE_WXHY_PERFIX = "wxhy";
    public static final String TAG_SHARE_RENREN_PERFIX = "renren";
    public static final String PV_QUITDIALOG_CONFIRM = "flowtip";

    /**
     * Set only inside the synchronized createInstance methods, so concurrent first calls still
     * build exactly one instance and one sender thread.
     */
    private static LogController mLogController;
    public static final long NULL_LOG_TIME = -1000;
    public static final String NULL_LOG_TIME_STRING = "null";

    /**
     * Static fields, so the local play timing is shared by every caller regardless of which
     * instance is used.
     */
    private static long mLocalPlayDuration = 0; // 本地播放时长（秒）
    /**
     * A positive value means timing is running; pauseLocalPlay sets it to 0 after adding the
     * elapsed time, and that stops a second pause from counting the same interval.
     */
    private static long mLocalPlayResumeTime = -1; // 本地播放恢复计时的时间戳
    /**
     * Holds -1 while no play view is being timed; endPlayView checks this before choosing a
     * counter.
     */
    private static long mPlayViewStartTime = -1;
    /**
     * Threshold in milliseconds that endPlayView uses to split long views from short ones.
     */
    public static final int PV_PLAYING_VIEW_TIME = 3000;

    private Context mContext;
    private PreferencesController mPreferencesController;

    // 日志发送队列
    private LinkedBlockingQueue<ILogAction> mActionQueue = new LinkedBlockingQueue<ILogAction>();

    /**
     * Single consumer of mActionQueue, so queued actions are sent one at a time in FIFO order.
     */
    private SendLogThread mSendLogThread;
    /**
     * Collects launch time and counters; sendStartLog queues it and then swaps in a new instance,
     * so later counts go to a fresh object while the queued one waits to be sent.
     */
    private StartAction mStartAction = new StartAction();
    /**
     * Unlike mStartAction, this object is never replaced, so each call to sendPerformanceLog
     * queues the same instance with all timings recorded so far.
     */
    private PerformanceAction mPerformAction = new PerformanceAction();
    private int mPendingSize = -1;

    // Play
    public OnlinePlayAction mCurPlayAction = null; // 当前播放

    // Download
    private HashMap<Long, DownloadAction> mCurrentDlActions = new HashMap<Long, DownloadAction>();

    // Lyric
    private LyricAction mCurLyricAction = null; // 当前Lyric

    // Favorite
    private FavAction mCurFavAction = null; // 当前Favorite
    /**
     * Maps a favorite's song uid to the fav id handed out by beginFavAction; endFavAction checks
     * this map before it queues anything.
     */
    private HashMap<Long, Long> mFavIDs = new HashMap<Long, Long>();

    /**
     * Blocks on the queue and sends each action in turn; release stops it through the cancel flag
     * plus an interrupt.
     */
    class SendLogThread extends Thread {
        private boolean mIsCanceled = false;

        public void cancel() {
            mIsCanceled = true;
        }

        /**
         * When take is interrupted, action stays null, nothing is sent, and the loop re-checks
         * mIsCanceled. Network I/O in sendLogSync therefore runs only on this thread, not on the
         * callers that queue logs.
         */
        public void run() {
            while (!mIsCanceled) {
                ILogAction action = null;
                try {
                    action = mActionQueue.take();
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "SendLogThread interrupted", e);
                }
                if (action != null) {
                    sendLogSync(action.getActionCode(), action.getUrl());
                }
            }

        }
    }

    private LogController() {
        // Uses the application context, so the instance does not hold onto a caller's short-lived
        // context.
        this(TingApplication.getAppContext());
    }

    private LogController(Context context) {
        mContext = context;
        mPreferencesController = PreferencesController.getPreferences(context);
        mSendLogThread = new SendLogThread();
        // Starting the thread here means the first createInstance call also starts sending, and
        // actions queued from then on are picked up at once.
        mSendLogThread.start();
    }

    /**
     * Only the first call uses its context; later calls return the existing instance and ignore
     * the argument.
     */
    public static synchronized LogController createInstance(Context context) {
        if (mLogController == null) {
            mLogController = new LogController(context);
        }
        return mLogController;
    }

    public static synchronized LogController createInstance() {
        if (mLogController == null) {
            mLogController = new LogController();
        }
        return mLogController;
    }

    /**
     * 放入发送日志的队列，将会被SendLogThread线程处理
     * 
     * @param action
     */
    private void putIntoSendLogQueue(ILogAction action) {
        // A null action, such as a missing lyric action or a null TingAgeAction, is silently
        // dropped.
        if (action != null) {
            try {
                // The queue is unbounded, so put does not wait for space; if it throws anyway, the
                // action goes to the database and is resent by a later sendDbLog.
                mActionQueue.put(action);
            } catch (Exception e) {
                LogUtil.e(TAG, "putIntoSendLogQueue error", e);
                // 队列出错，直接写数据库
                saveActionIntoDb(action);
            }
        }
    }

    /**
     * 将未发送的日志写入数据库，等下次程序启动时重新发送
     * 
     * @param action
     */
    private void saveActionIntoDb(ILogAction action) {
        if (action != null) {
            // The stored row gets the fail marker added by writeUrltoDb.
            writeUrltoDb(action.getActionCode(), action.getUrl());
        }
    }

    public void beginStartAction() {
        // Throws away any counters gathered so far and starts a fresh StartAction stamped with the
        // launch time.
        resetStartAction();
        mStartAction.setLaunchTime(System.currentTimeMillis());
    }

    /**
     * 释放记点类资源
     */
    public void release() {
        // 线程结束
        mSendLogThread.cancel();
        // cancel must come before interrupt: the interrupted take returns with a null action, the
        // loop sees the flag and exits. sendRemainLog then drains what is left on the calling
        // thread.
        mSendLogThread.interrupt(); // 为了防止处于wait()方法中的线程无法跳出
        // 在程序关闭之前，发送完队列中所有的log
        sendRemainLog();
    }

    /**
     * 发送剩下的所有log
     */
    public void sendRemainLog() {
        // poll does not block and returns null once the queue is empty, which ends the loop; each
        // action is removed once, so an action taken by the sender thread is not sent again here.
        if (!mActionQueue.isEmpty()) {
            while (true) {
                ILogAction action = mActionQueue.poll();
                if (action == null) {
                    return;
                }
                sendLogSync(action.getActionCode(), action.getUrl());
            }
        }
    }

    /**
     * 退出启动时候的埋点相关信息
     */
    public void endStartActionSync() {
        LogUtil.d(TAG, "+++endStartAction");
        // Despite the name, these calls only queue the three logs, in the order start,
        // performance, settings; the sender thread does the actual sending.
        sendStartLog();
        sendPerformanceLog();
        sendSettingLog(); // 每一次启动都会更新设置的日志
    }

    public void sendDbLog() {
        // While offline, stored rows stay in the table untouched until a later call finds the
        // network available.
        if (NetworkHelpers.isNetworkAvailable(mContext)) {
            // 读取数据库中缓存的log并发送
            String columns[] = new String[] {
                    "action",
                    "log_data",
                    "_id",
            };
            // Tracks the highest _id read, e.g. rows 3, 4 and 7 give 7, and the delete below then
            // removes rows with ids from 1 to 7.
            long maxId = 0;
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(
                        TingMp3DB.LogDataColumns.getLogDataUri(),
                        columns, null, null, null);
                // With no cursor, nothing is queued and nothing is deleted.
                if (cursor == null) {
                    return;
                }
                LogUtil.d(TAG, "+++send stored log , count is >>>" + cursor.getCount());
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection above: 0 is action, 1 is log_data, 2 is
                    // _id.
                    String url = cursor.getString(1);
                    String actioncode = cursor.getString(0);
                    maxId = Math.max(maxId, cursor.getLong(2));
                    // Wraps the stored code and URL so they take the same queue and send path as a
                    // new action.
                    DbAction action = new DbAction(actioncode, url);
                    putIntoSendLogQueue(action);
                }
                // Only the rows that were read are deleted, after every row has been queued. A row
                // that fails again is re-inserted by writeUrltoDb through the sender thread, with
                // the fail marker already present.
                mContext.getContentResolver().delete(
                        TingMp3DB.LogDataColumns.getLogDataUri(),
                        "_id > 0 AND _id <= ?",
                        new String[] { String.valueOf(maxId) });
            } catch (Exception e) {
                // Any failure, in the query or the delete, is only printed; rows that were not
                // deleted stay and are read again by the next call.
                e.printStackTrace();
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendStartLog() {
        // init takes the context before the exit time is stamped; the action is then queued and
        // replaced at once, so no further counts land in the queued object.
        mStartAction.init(mContext);
        mStartAction.setExitTime(System.currentTimeMillis());
        putIntoSendLogQueue(mStartAction);
        resetStartAction();
    }

    private void sendPerformanceLog() {
        putIntoSendLogQueue(mPerformAction);
    }

    private void sendSettingLog() {
        // A new SettingAction each time, so every startup sends the current settings.
        SettingAction action = new SettingAction();
        putIntoSendLogQueue(action);
    }

    public void sendShareLog(boolean isWeblink, int shareType) {
        ShareAction action = new ShareAction(isWeblink, shareType);
        putIntoSendLogQueue(action);
    }

    public void sendSearchLog(String type, boolean is_succ, boolean is_api, boolean is_sug) {
        SearchAction action = new SearchAction(type, is_succ, is_api, is_sug);
        putIntoSendLogQueue(action);
        // Starts that came from a push also bump the "push_s" counter when a search is logged.
        if (TingApplication.isFromPush) {
            pvListClicked("push_s");
        }
    }
    
    public void sendSongRecognitionLog(boolean isSuccess, long duartion) {
    	SongRecognitionAction songRecognition = new SongRecognitionAction(isSuccess, duartion);
    	putIntoSendLogQueue(songRecognition);
    }

    public void incLocalPlayedNum(String tag) {
        // Counts the play in the start action, adds "eqsl" when the equalizer is on, and adds the
        // caller's tag when it is not empty.
        mStartAction.incLocalPlayedNum();
        if (mPreferencesController.isEqualizerEnabled()) {
            pvListClicked("eqsl");
        }
        if (!StringUtils.isEmpty(tag)) {
            pvListClicked(tag);
        }
    }

    private void resetStartAction() {
        mStartAction = new StartAction();
    }

    public void pvListClicked(String location) {
        // Shorthand that adds 1 to the counter at the given location.
        pvListClicked(location, 1);
    }

    public void pvListClicked(String location, int add_cnt) {
        // Counts stay inside the current StartAction until sendStartLog queues it.
        mStartAction.pvListClicked(location, add_cnt);
    }

    ///////////////////////////////////////////////////////////////////////////
    /*------------------------- OnlinePlayAction相关函数-------------------------*/
    ///////////////////////////////////////////////////////////////////////////

    public long createPlayAction(long songId) {
        // Replaces any current play action without queuing it, so an earlier action that never
        // reached endPlayAction is not sent. The song id is returned as the token for later calls.
        OnlinePlayAction pa = new OnlinePlayAction();
        pa.mPlaySongUid = songId;
        mCurPlayAction = pa;
        return pa.mPlaySongUid;
    }

    public long beginPlayAction(Song song) {
        long result = -1;
        // Metadata is filled only when the song matches the action made by createPlayAction;
        // otherwise -1 is returned and nothing changes.
        if (song != null
                && mCurPlayAction!=null
                && song.songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.mPlaySongVersion = song.songVersion; // 歌曲版本
            mCurPlayAction.mPlaySinger = song.artistName; // 歌手名
            mCurPlayAction.mPlayAlbum = song.albumName; // 专辑名
            mCurPlayAction.mPlayTrackTitle = song.songName; // 歌曲名
            mCurPlayAction.mTotalTime = song.duration; // 总时间
            mCurPlayAction.mPlayFrom = song.from; // 播放来源
            // The second source field is derived from song.from, and the file id is taken from the
            // file link.
            mCurPlayAction.mPlayFrom2 = LogConstant.getMelodyFrom2(song.from);
            mCurPlayAction.mFileId = OnlinePlayAction.getFileIdFromUrl(song.fileLink);
            result = mCurPlayAction.mPlaySongUid;
        }
        return result;
    }

    /**
     * Synchronized, and it clears mCurPlayAction, so a repeated call with the same id finds no
     * match and queues nothing more.
     */
    public synchronized void endPlayAction(long songId, int reason, int status) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.mReason = reason; // 播放停止原因
            mCurPlayAction.mStatus = status; // 播放状态
            mCurPlayAction.mEndPlayTime = System.currentTimeMillis(); // 播放结束时间戳
            // Reads the equalizer state at the moment playback ends, not when it began.
            mCurPlayAction.mIsEqualizerEnabled = PreferencesController.getPreferences(mContext)
                    .isEqualizerEnabled(); // 是否打开均衡器
            putIntoSendLogQueue(mCurPlayAction);
            // A second log built from the same play action's song uid and play duration; it is
            // queued right after the play log.
            TingAgeAction action = getTingAgeAction(mCurPlayAction);
            putIntoSendLogQueue(action);
            
            mCurPlayAction = null;
            // Adds "eqson" to the start counters for each finished play while the equalizer is on.
            if (mPreferencesController.isEqualizerEnabled()) {
                pvListClicked("eqson");
            }
        }
    }

    public void beginPlayConnect(long songId) {
        // Like the other per-song calls, this one acts only when the id matches the current play
        // action, so late callbacks for an earlier song are ignored.
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.beginConnect();
        }
    }

    public void endPlayConnect(long songId, boolean isSuccess) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.endConnect(isSuccess);
            // 记录请求成功和失败的百分比
            if (isSuccess) {
                // "ps" and "pf" count connect successes and failures, so their ratio gives the
                // success rate.
                pvListClicked("ps");
            } else {
                pvListClicked("pf");
            }

            long time = mCurPlayAction.mPlayConnectDuration;
        }
    }

    public void beginLoad(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.beginLoad();
        }
    }

    public void increaseLoadingTime(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.increaseLoadingTime();
        }
    }

    /**
     * 播放器缓冲结束时调用
     * 
     * @param songId
     * @param isSuccess
     */
    public void endLoad(long songId, boolean isSuccess) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.endLoad(isSuccess);
        }
    }

    /**
     * 播放器开始播放时调用，即播放声音
     * 
     * @param songId
     */
    public void beginPlay(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.beginPlay();
        }
    }

    /**
     * 记录缓存播放的参数
     * 
     * @param songId
     */
    public void setCacheParameter(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.setCachePlayParameter();
        }
    }

    /**
     * 暂停本地播放
     */
    public void pauseLocalPlay() {
        // Time is rounded to the nearest second: 2600 ms elapsed gives 3100 and then 3 seconds;
        // 2400 ms gives 2900 and then 2 seconds.
        if (mLocalPlayResumeTime > 0) {
            long time = System.currentTimeMillis();
            long inter = time - mLocalPlayResumeTime + 500;
            if (inter > 0) {
                mLocalPlayDuration += (inter / 1000);
                // The same whole seconds go into the "lpt" counter of the current start action and
                // into the running static total.
                pvListClicked(TAG_LOCAL_PLAY_TIME, (int) (inter / 1000));
                LogUtil.v(TAG, "js,您播放了：" + mLocalPlayDuration + "秒了");
            }
            mLocalPlayResumeTime = 0;
        }
    }

    /**
     * 恢复计算本地播放时常
     */
    public void resumeLocalPlay() {
        // Overwrites any running start time, so calling resume twice without a pause drops the
        // first interval.
        mLocalPlayResumeTime = System.currentTimeMillis();
    }

    /**
     * 结束本地播放
     */
    public void endlocalPlay() {
        // Ending local play is the same as pausing it: the elapsed time is added and the timer
        // stops.
        pauseLocalPlay();
    }

    public void pausePlay(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.pausePlay();
        }
    }

    public void resumePlay(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.resumePlay();
        }
    }

    public void setStopReason(int reason) {
        // Unlike the per-song calls, there is no song id check; the reason goes to whichever play
        // action is current.
        if (mCurPlayAction != null) {
            mCurPlayAction.mReason = reason;
        }
    }

    public void endPlay(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.endPlay();
        }
    }

    /**
     * 记录首次缓冲结束的时间
     * 
     * @param songId
     */
    public void recordFirstBufferFullTime(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.recordFirstBufferFullTime();
        }
    }

    public void recordDecodeTime(long songId) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            mCurPlayAction.recordDecodeTime();
        }
    }

    public void setTotalTime(long songId, long milliSeconds) {
        if (mCurPlayAction != null && songId == mCurPlayAction.mPlaySongUid) {
            // Integer division to seconds, e.g. 215999 ms gives 215.
            mCurPlayAction.mTotalTime = (milliSeconds / 1000);
        }
    }

    public synchronized void sendPlayLog(long songId) {
    }

    ///////////////////////////////////////////////////////////////////////////
    /*------------------------- DownloadAction相关函数 -------------------------*/
    ///////////////////////////////////////////////////////////////////////////
    public long beginDlAction(DownloadInfo dlInfo) {
        // Actions are keyed by song id, so a second download of the same song replaces the first
        // one's action in the map.
        long result = -1;
        if (dlInfo != null) {
            DownloadAction action = new DownloadAction();
            action.mDlSongUid = dlInfo.mSongId;
            action.mDlSongVersion = dlInfo.mSongVersion;
            action.mDlSinger = dlInfo.mArtist;
            action.mDlAlbum = dlInfo.mAlbum;
            action.mDlTrackTitle = dlInfo.mTrackTitle;
            action.mDlFrom = dlInfo.mFrom;
            action.mDlFrom2 = LogConstant.getMelodyFrom2(dlInfo.mFrom);
            action.mBeginDlTime = System.currentTimeMillis();
            mCurrentDlActions.put(action.mDlSongUid, action);
            result = action.mDlSongUid;
        }
        return result;
    }

    public void pauseDlAction(long songId) {
        DownloadAction action = mCurrentDlActions.get(songId);
        if (action != null) {
            action.pauseDownload();
        }
    }

    public void setDlErrorReason(long songId, int reason) {
        DownloadAction action = mCurrentDlActions.get(songId);
        if (action != null) {
            action.setReason(reason);
        }
    }

    public void resumeDlAction(long songId) {
        DownloadAction action = mCurrentDlActions.get(songId);
        if (action != null) {
            action.resumeDownload();
        }
    }

    public void endDlAction(long songId, boolean isSuccess) {
        DownloadAction action = mCurrentDlActions.get(songId);
        if (action != null) {
            // pauseDownload runs before mDlDuration is read, and only successful downloads feed
            // the performance download time.
            action.pauseDownload();
            if (isSuccess) {
                recordDownloadTime(action.mDlDuration);
            }
            // The action stays in the map until sendDlLog queues and removes it.
            action.endDlAction(isSuccess);
        }
    }

    public void beginDlConnect(long songId) {
        DownloadAction action = mCurrentDlActions.get(songId);
        if (action != null) {
            action.beginConnect();
        }
    }

    public void endDlConnect(long songId, boolean isSuccess) {
        DownloadAction action = mCurrentDlActions.get(songId);
        if (action != null) {
            action.endConnect(isSuccess);
        }
    }

    public void sendDlLog(long songId) {
        LogUtil.d(TAG, "++++sendDlLog, songId;" + songId);
        if (mCurrentDlActions != null) {
            DownloadAction action = mCurrentDlActions.get(songId);
            if (action != null) {
                // Queued first, then removed, so later calls for this song id find nothing and do
                // nothing.
                putIntoSendLogQueue(action);
                mCurrentDlActions.remove(Long.valueOf(songId));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /*------------------------- LyricAction相关函数 -------------------------*/
    ///////////////////////////////////////////////////////////////////////////

    public long beginLyricAction(LyricGetRequest request) {
        long result = -1;
        // Needs a positive song id; the returned token is the action's own mLyricId, not the song
        // id, and later lyric calls must pass that token.
        if (request != null && request.songId > 0) {
            LyricAction action = new LyricAction();
            action.mLyricSongUid = request.songId;
            action.mLyricSinger = request.artistName;
            action.mLyricAlbum = request.albumName;
            action.mLyricTrackTitle = request.songName;
            action.mLyricFrom = request.from;
            action.mLyricFrom2 = LogConstant.getMelodyFrom2(request.from);
            mCurLyricAction = action;
            action.mLyricBeginTime = System.currentTimeMillis();
            // Only one lyric action is current at a time; beginning another replaces it.
            result = action.mLyricId;
        }
        return result;
    }

    public void endLyricAction(long lyricId, boolean isSuccess) {
        if (mCurLyricAction != null && lyricId == mCurLyricAction.mLyricId) {
            mCurLyricAction.endLyricAction(isSuccess);
        }
    }

    public void beginLyricConnect(long lyricId) {
        if (mCurLyricAction != null && lyricId == mCurLyricAction.mLyricId) {
            mCurLyricAction.beginConnect();
        }
    }

    public void endLyricConnect(long lyricId, boolean isSuccess) {
        if (mCurLyricAction != null && lyricId == mCurLyricAction.mLyricId) {
            mCurLyricAction.endConnect(isSuccess);
        }
    }

    public void sendLyricLog(long lyricId) {
        if (DEBUG) {
            LogUtil.d(TAG, "++++sendLyricLog,lyricId;" + lyricId);
        }
        // Queues whatever lyric action is current without comparing lyricId; if none has been
        // begun, the null is dropped by putIntoSendLogQueue.
        putIntoSendLogQueue(mCurLyricAction);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /*------------------------- FavAction相关函数 -------------------------*/
    ///////////////////////////////////////////////////////////////////////////
    
    public long beginFavAction(BaiduMp3MusicFile mp3File) {
        long result = -1;
        // A null file yields -1 and leaves the current favorite action as it was.
        if (mp3File == null) {
            return result;
        }
        FavAction action = new FavAction();
        action.mFavSongUid = mp3File.mId_1;
        action.mFavSongVersion = mp3File.mSongVersion;
        action.mFavSinger = mp3File.mArtistName;
        action.mFavAlbum = mp3File.mAlbumName;
        action.mFavTrackTitle = mp3File.mTrackName;
        action.mFavFrom = mp3File.mFrom;
        action.mFavFrom2 = LogConstant.getMelodyFrom2(mp3File.mFrom);
        mCurFavAction = action;
        // Records the fav id under the song uid so endFavAction can look it up.
        mFavIDs.put(action.mFavSongUid, action.mFavId);
        return action.mFavId;
    }
    
    public void endFavAction(long favId, boolean isSuccess) {
        // The stored Long is unboxed and compared with the current action's fav id; the action is
        // queued only when the lookup finds a value and both ids match.
        Long savedId = mFavIDs.get(favId);
        if (savedId != null && mCurFavAction != null && savedId == mCurFavAction.mFavId) {
            mCurFavAction.endFavAction(isSuccess);
            putIntoSendLogQueue(mCurFavAction);
        }
    }
    
    public void beginFavConnect(long favId) {
        if (mCurFavAction != null && favId == mCurFavAction.mFavId) {
            mCurFavAction.beginConnect();
        }
    }
    
    public void endFavConnect(long favId, boolean isSuccess) {
        if (mCurFavAction != null && favId == mCurFavAction.mFavId) {
            mCurFavAction.endConnect(isSuccess);
        }
    }

    public void sendFavLog(long favId) {
    }

    private boolean writeUrltoDb(String action, String url) {
        boolean result = true;
        // Empty input counts as handled: true is returned and no row is written.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(action)) {
            return result;
        }
        if (!url.endsWith(TAG_FAIL)) {
            url = url + TAG_FAIL;
        }
        LogUtil.d(TAG, "+++writeUrltoDb : action " + action + " url: " + url);
        // Once the cap is reached, the URL is discarded and false is returned.
        if (mPendingSize >= MAX_CACHE_COUNT) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("log_data", url);
        values.put("action", action);
        try {
            // Rows go in through the content resolver; the counter grows only when the insert
            // returns a URI, and an exception is printed and still returns true.
            Uri uri = mContext.getContentResolver().insert(TingMp3DB.LogDataColumns.getLogDataUri(), values);
            if (uri != null) {
                LogUtil.d(TAG, "+++writeUrltoDb,uri:" + uri);
                mPendingSize++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Static, so it can send without an instance. An empty URL counts as success, which means
     * callers store nothing for it.
     */
    public static boolean sendUrl(String url) {
        boolean success = true;
        if (StringUtils.isEmpty(url)) {
            return success;
        }
        DefaultHttpClient httpClient = HttpHelper.createHttpClientSimple();
        // Only spaces are escaped, e.g. "a b" becomes "a%20b".
        HttpGet request = new HttpGet(url.replace(" ", "%20")); // 空格转义
        try {
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            LogUtil.d(TAG, "+++sendUrl,statuscode:" + statusCode + ",url:" + url);
            // Only status 200 is success; any other code, e.g. 204 or 500, makes the caller store
            // the URL for a later resend.
            if (statusCode != 200) {
                success = false;
            }
        } catch (IllegalArgumentException e) {
            LogUtil.d(TAG, "+++Arg exception trying to execute request for  : " + e);
            request.abort();
            success = false;
        } catch (IOException e) {
            LogUtil.d(TAG, "IOException trying to execute request for " + e);
            request.abort();
            success = false;
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception trying to execute request for " + e);
            request.abort();
            success = false;
        }
        // A new client is made per call and its connection manager shut down here, so connections
        // are not reused between sends.
        httpClient.getConnectionManager().shutdown();
        return success;
    }

    /**
     * 发送用户信息
     */
    public void sendUserInfo(int mType) {
        AccountAction action = new AccountAction(mType);
        putIntoSendLogQueue(action);
    }

    /**
     * 上报CDN测试log
     */
    public void sendCdnTest(String carrier) {
        CdnTestAction action = new CdnTestAction(carrier);
        putIntoSendLogQueue(action);
    }

    /**
     * 发送第一次安装的log
     */
    public void sendFirstLaunch() {
        InstallAction action = new InstallAction();
        putIntoSendLogQueue(action);
    }

    private static void writeToSdcard(String fileName, String url, String action) {
        // Writes only in debug mode; each record is appended as the time, two spaces and the
        // action code, then the URL on its own line.
        if (!DEBUG) {
            return;
        }
        File logFile = new File(EnvironmentUtilities.getTingHomePath(), fileName);
        FileOutputStream fout = null;
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            fout = new FileOutputStream(logFile, true);
            long now = System.currentTimeMillis();
            CharSequence csTime = DateFormat.format(
                    "yyyy-MM-dd kk:mm:ss", now);

            String str = csTime.toString();
            String enter = "\n";
            fout.write(str.getBytes());
            str = "  " + action;
            fout.write(str.getBytes());
            fout.write(enter.getBytes());
            fout.write(url.getBytes());
            fout.write(enter.getBytes());
        } catch (IOException e) {
            if (DEBUG) {
                LogUtil.d(TAG, "writeToSdcard,IOException");
            }
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载完成后上报的log
     * 
     * @param time
     */
    public void recordDownloadTime(long time) {
        // Called from endDlAction for successful downloads with that action's duration.
        mPerformAction.recordDownloadTime(time);
    }

    /**
     * 开始记录搜索的页面加载时常
     */
    public void startRecordSearch() {
        // Each start and end pair below delegates to the shared mPerformAction, whose timings are
        // sent when endStartActionSync queues it.
        mPerformAction.startRecordSearch();
    }

    /**
     * 结束记录搜索的页面加载时常
     */
    public void endRecordSearch() {
        mPerformAction.endRecordSearch();
    }

    /**
     * 开始记录启动时长
     */
    public void startRecordLaunch() {
        mPerformAction.startRecordLaunch();
    }

    /**
     * 结束记录启动时长
     */
    public void endRecordLaunch() {
        // The launch timing is kept in the same shared performance action as the page timings.
        mPerformAction.endRecordLaunch();
    }

    /**
     * 开始记录主页加载时长
     */
    public void startRecordHomePageLoad() {
        mPerformAction.startRecordHomePageLoad();
    }

    /**
     * 结束记录主页加载时长
     */
    public void endRecordHomePageLoad() {
        mPerformAction.endRecordHomePageLoad();
    }

    /**
     * 开始记录online页面加载时长
     */
    public void startRecordOnlinePage() {
        mPerformAction.startRecordOnlinePage();
    }

    /**
     * 结束记录online页面加载时长
     */
    public void endRecordOnlinePageLoad() {
        mPerformAction.endRecordOnlinePageLoad();
    }

    /**
     * 开始记录myting页收藏加载时长
     */
    public void startRecordMyTingFav() {
        mPerformAction.startRecordMyTingFav();
    }

    /**
     * 结束记录myting页收藏加载时长
     */
    public void endRecordMyTingFav() {
        mPerformAction.endRecordMyTingFav();
    }

    /**
     * 开始记录myting页歌单加载时长
     */
    public void startRecordMyTingSonglist() {
        mPerformAction.startRecordMyTingSonglist();
    }

    /**
     * 结束记录myting页歌单加载时长
     */
    public void endRecordMyTingSonglist() {
        mPerformAction.endRecordMyTingSonglist();
    }

    /**
     * 开始记录歌词加载时长
     */
    public void startRecordLyricLoad() {
        mPerformAction.startRecordLyricLoad();
    }

    /**
     * 结束记录歌词加载事长
     */
    public void endRecordLyricLoad() {
        mPerformAction.endRecordLyricLoad();
    }

    /**
     * 开始记录专辑图加载时长
     */
    public void startRecordAlbumPicLoad() {
        mPerformAction.startRecordAlbumPicLoad();
    }

    /**
     * 结束记录专辑图加载时长
     */
    public void endRecordAlbumPicLoad() {
        mPerformAction.endRecordAlbumPicLoad();
    }

    /**
     * 同步发送日志URL，发送失败或网络不可用时写入数据库
     * 
     * @param actionCode
     * @param url
     */
    public void sendLogSync(String actionCode, String url) {
        // Runs on the sender thread or inside sendRemainLog. Offline, the URL goes straight to the
        // database; online, an empty URL is skipped and a failed send is stored for sendDbLog to
        // retry.
        LogUtil.d(TAG, "sendLogSync, action code: " + actionCode + ", url: " + url);
        // Checking the network first avoids an HTTP attempt that would surely fail.
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
            // 如果网络不可用，直接写入数据库
            writeUrltoDb(actionCode, url);
        }
        else {
            // 如果网络可用，尝试发送
            if (StringUtils.isEmpty(url)) {
                return;
            }
            try {
                // 开始发送前写入到sd卡
                writeToSdcard(LOG_FILE_START, url, actionCode);
    
                // 请求数据
                if (sendUrl(url)) {
                    // 发送成功之后，写入文件
                    writeToSdcard(LOG_FILE_END, "success: " + url, actionCode);
                } else {
                    // 写入到数据库，下次启动时再发送
                    writeUrltoDb(actionCode, url);
                    // The debug files get a start line before each send and a success or failure
                    // line after it, so in debug builds sends that were started but never finished
                    // can be told apart.
                    writeToSdcard(LOG_FILE_END, "fail: " + url, actionCode);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "sendLogSync error", e);
            }
        }
    }
    
    /**
     * 获取听龄的log
     * @param action
     * @return
     */
    private TingAgeAction getTingAgeAction(OnlinePlayAction action) {
        // A null action gives null, which putIntoSendLogQueue then drops.
        if (action == null) {
            return null;
        }
        LoginHelper loginHelper = LoginHelper.getInstance();
        String bduss = loginHelper.getBduss();
        // Combines the song uid, the play duration and the value from LoginHelper.getBduss() into
        // one log.
        return new TingAgeAction(action.mPlaySongUid, action.mPlayDuration, bduss);
    }
    
    /**
     * 发送推荐应用的log
     * @param appName
     * @param isDown
     */
    public void sendRecommendedLog(String appName, boolean isDown) {
    	LogUtil.d(TAG, "++++sendRecommendedLog, appname;" + appName);
    	RecommendAction recommendAction = new RecommendAction(appName, isDown);
        putIntoSendLogQueue(recommendAction);
	}
    
    /**
     * 记录语音点击事件，区分是否使用wifi
     */
    public void googVoiceToSingClick() {
        // Voice clicks are counted under "wcvg1" on wifi and "wcvg2" otherwise.
        boolean isUsingWifiNet = NetworkHelpers.isUsingWifiNetwork(mContext);
        if (isUsingWifiNet) {
            pvListClicked("wcvg1");
        } else {
            pvListClicked("wcvg2");
        }
    }
    
    public void startPlayView() {
        mPlayViewStartTime = System.currentTimeMillis();
    }
    
    public void endPlayView() {
        long time = System.currentTimeMillis();
        if (mPlayViewStartTime>0) {
            // A view of 4200 ms counts as "pvl"; exactly 3000 ms is not greater than the limit and
            // counts as "pvs".
            if ((time - mPlayViewStartTime) > PV_PLAYING_VIEW_TIME) {
                pvListClicked("pvl");
            } else {
                pvListClicked("pvs");
            }
        }
        // Reset even when no start was recorded, so a second end call without a new start counts
        // nothing.
        mPlayViewStartTime = -1;
    }
    
    public String beginLoadPageAction(String pageName) {
        // Returns whatever value the performance action gives back for the page.
        return mPerformAction.beginLoadPageAction(pageName);
    }
    
    public void finishLoadPageAction(String pageName, boolean success) {
        mPerformAction.finishLoadPageAction(pageName, success);
    }

    public void pvShareClick(String prefix, String type) {
        // The key is the prefix plus the type, e.g. "wxhy" plus "1" gives "wxhy1".
        String location = prefix + type;
        pvListClicked(location);
    }

}
