/*
 * Plays one song at a time through the inherited mAudioPlayer. setDataSource picks the source: if
 * mSong.path is non-empty and the song has a name, the file at that path plays directly; otherwise
 * start() looks up a URL and a FileDownloadRunnable writes the song to a buffer file under
 * CACHE_PATH on its own thread. Download callbacks in mCallback start playback once a first block
 * has arrived and, after a premature end of decoding, re-open the growing buffer file. The
 * completion, seek, error and info listeners feed the same status and position fields, and a
 * connectivity receiver cancels or restarts the download. Calls are expected in the order
 * setDataSource, start, then reset or release; every stage is also reported to a LogController.
 */
package com.baidu.music.common.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import com.baidu.music.common.audio.AudioQuality;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.download.FileDownloadRunnable;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicFile;
import com.baidu.music.logic.online.MusicController;
import com.baidu.util.audiocore.AudioPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class OnlinePlayer extends BaseMusicPlayer {
    private static final String TAG = "OnlinePlayer";
    
    /**
     * mErrorCode holds one of these or any code passed to the download listener's onError, and
     * notifyError forwards it to the base class unchanged.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_NO_SPACE = -1;
    public static final int ERROR_BAD_REQUEST = -2;
    public static final int ERROR_HTTP_DATA_ERROR = -3;
    public static final int ERROR_INTERNAL = -4;
    public static final int ERROR_UNAVAILABLE = -5;
    public static final int ERROR_FORBIDDEN = -6;
    public static final int ERROR_PARTIAL = -7;
    public static final int ERROR_OVER_FLOWRATE = -8; // 超流量

    // 本地库引起的错误
    public static final int ERROR_NO_URL = -100;
    public static final int ERROR_DOWNLOAD = -102;
    public static final int ERROR_PLAYER_INTERNAL = -103;
    public static final int ERROR_ILLEGAL_STATUS = -104;

    // 在线播放器的状态
    public static final int STATUS_UNINITED = 0;
    /**
     * mStatus starts at STATUS_UNINITED; reset sets INITED, startDownloadRunnable sets BUFFING,
     * initPlayer returns it to INITED, startPlay sets PLAYING, pause and stop set PAUSE,
     * onCompletion sets COMPLETED or WAITING, notifyError sets ERROR and release sets RELEASE.
     */
    public static final int STATUS_BUFFING = 1;
    public static final int STATUS_INITED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_RELEASE = 5;
    public static final int STATUS_ERROR = 6;
    public static final int STATUS_COMPLETED = 7;
    public static final int STATUS_WAITING = 8;

    // 缓存目录
    public static final String CACHE_PATH = EnvironmentUtilities
            .getTingMusicCachePath() + "2" + EnvironmentUtilities.SYSTEM_SEPARATOR;

    // 最大缓存空间
    private static final long MAX_CACHE_SIZE = 30 * 1024 * 1024;

    /**
     * Block thresholds below are byte counts, so 120 * KB is 122,880 bytes.
     */
    private static final int KB = 1024;
    private boolean mIsBuffering = false;
    private boolean mIsResumePlaying = false;
    private boolean mIsSeeking = false;
    private boolean mIsNotifiedStart = false;
    private boolean mIsRecordedConnectedTime = false;

    private Context mContext;
    private FileDownloadRunnable mDownloadRunnable; // 后台下载线程
    private String mBufferFileName; // 当前播放的缓存文件名
    private int mStatus = STATUS_UNINITED;
    private int mErrorCode; // 当前状态正在使用组件的错误码
    private int mSeekPosition; // 新seek到的点
    private int mCurrentPosition; // 播放结束或等待缓冲时记录的位置
    /**
     * Derived in initPlayer as total content bytes over duration in ms, e.g. 4,800,000 bytes over
     * 240,000 ms gives 20; it stays 0 until then, and seekTo and onCompletion treat 0 as an
     * internal error.
     */
    private double mBitRate; // 每毫秒的字节数
    private boolean isPlayingOnline = false;
    /**
     * Both sizes stay -1 until the first progress callback, and reset puts them back to -1.
     */
    private long mTotalContentSize = -1;
    private long mDownloadSize = -1;
    private long mSongDuration = 0; // 毫秒为单位
    /**
     * Download size recorded when playback stalled; buffering ends only after more than
     * mBufferBlockSize bytes arrive beyond it.
     */
    private long mPreviousDownloadSize = -1; // 记录前一次下载的大小
    private AudioQuality mAudioQuality = AudioQuality.MEDIUM;
    /**
     * fillSongFileInfo replaces this with the server's preload value in KB when it is zero or
     * more.
     */
    private int mFirstBlockSize = 120 * KB; // 第一次播放时设为120kb
    private int mBufferBlockSize = 40 * KB; // 后续缓冲时设为40kb
    private String mCacheFileName;
    private LogController mLogController;
    
    /**
     * The receiver is registered here and unregistered only in release, so each instance must be
     * released exactly once.
     */
    public OnlinePlayer(Context context) {
        mContext = context;
        mLogController = LogController.createInstance();
        registerNetworkListener();
    }

    // 监听网络连接状态
    private void registerNetworkListener() {
        IntentFilter f = new IntentFilter();
        f.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mContext.registerReceiver(mNetworkListener, new IntentFilter(f));
    }

    /**
     * 网络状态广播接收器，当网络断掉时，停止后台下载。 网络状态恢复时，恢复后台下载。
     */
    private BroadcastReceiver mNetworkListener = new BroadcastReceiver() {
        // Runs on each connectivity broadcast; with no network the current download is cancelled,
        // and once a network returns the same runnable is restarted if it was cancelled before
        // finishing.
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mNetworkListener onReceive: " + intent.getAction());
            final String action = intent.getAction();

            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                    cancelDownload();
                } else {
                    // 网络ok，恢复下载
                    resumeDownload();
                }
            }
        }
    };

    private void cancelDownload() {
        if (null != mDownloadRunnable) {
            mDownloadRunnable.cancel();
        }
    }

    /**
     * The check on sizes avoids restarting a download that had already fetched all content; the
     * existing runnable object is run again on a new thread rather than replaced.
     */
    private void resumeDownload() {
        // 如果后台下载停止，则重新开启下载
        if (null != mDownloadRunnable && mDownloadRunnable.isCanceled()
                && mDownloadSize != mTotalContentSize) {
            mDownloadRunnable.resume();
            new Thread(mDownloadRunnable).start();
        }
    }

    @Override
    public int getCurrentPosition() {
        int positon = 0;
        if (mIsSeeking) {
            positon = mSeekPosition;
        } else {
            switch (mStatus) {
                case STATUS_PLAYING:
                case STATUS_PAUSE:
                    positon = super.getCurrentPosition(); // 播放器自己的
                    break;
                case STATUS_COMPLETED:
                case STATUS_WAITING:
                    positon = mCurrentPosition;
                default:
                    break;
            }
        }
        return positon;
    }

    @Override
    public int getDuration() {
        int ret = 0;

        if (isPlayingOnline && mSongDuration >= 0) {
            ret = (int) mSongDuration;
        } else if (mStatus == STATUS_PAUSE || mStatus == STATUS_PLAYING) {
            ret = super.getDuration();
        }

        return ret;
    }

    @Override
    public int getLoadingProgress() {
        int ret = 0;
        if (isPlayingOnline) {
            if (mDownloadSize > 0 && mTotalContentSize > 0) {
                ret = (int) (mDownloadSize * 100 / mTotalContentSize);
            }
        } else {
            ret = 100;
        }
        return ret;
    }

    /**
     * Buffering counts as playing so callers keep a playing state while the first block downloads.
     */
    public boolean isPlaying() {
        return (mStatus == STATUS_PLAYING || mStatus == STATUS_BUFFING);
    }

    public void pause() {
        LogUtil.d(TAG, "pause(), status: " + mStatus);
        super.pause();
        mStatus = STATUS_PAUSE;
        if (null != mSong) {
            mLogController.pausePlay(mSongId);
        }
    }

    /**
     * reset(0) runs first so the play log is sent and the download stops before the base player is
     * released.
     */
    public void release() {
        LogUtil.d(TAG, "release(), status: " + mStatus);
        reset(0);
        super.release();
        mStatus = STATUS_RELEASE;
        mContext.unregisterReceiver(mNetworkListener);
    }

    /**
     * The action value is passed to the play log and to the base reset; afterwards every per-song
     * field is back at its start value, status is INITED, and the buffer file is deleted, while
     * any .cache copy is kept.
     */
    public void reset(int action) {
        LogUtil.d(TAG, "reset(), status: " + mStatus);
        if (null != mSong) {
            mLogController.endPlay(mSongId);
            mLogController.endPlayAction(mSongId, action, 1);
            mLogController.sendPlayLog(mSongId);
        }
        super.reset(action);
        if (null != mDownloadRunnable) {
            mDownloadRunnable.cancel();
            mDownloadRunnable = null;
        }
        mDownloadSize = -1;
        mTotalContentSize = -1;
        mBitRate = 0;
        mSongDuration = 0;
        mPreviousDownloadSize = -1;
        mCurrentPosition = 0;
        mStatus = STATUS_INITED;
        mIsNotifiedStart = false;
        mErrorCode = NO_ERROR;
        mSeekPosition = 0; // 新seek到的点
        mIsSeeking = false;
        mIsBuffering = false;
        mIsPrepared = false;
        cleanTempFile();
    }

    /**
     * 清空缓存到本地的临时文件
     */
    private void cleanTempFile() {
        // 解绑之前清空曾经播放的歌曲缓存文件
        if (!StringUtils.isEmpty(mBufferFileName)) {
            // Only the temporary buffer file is deleted; a failed delete is ignored.
            File file = new File(mBufferFileName);
            file.delete();
        }
        mBufferFileName = null;
        mCacheFileName = null;
    }

    /**
     * Online seeks past the downloaded part are silently dropped: with 20 bytes per ms and
     * 1,200,000 bytes downloaded, 60,000 ms is reachable, so a seek to 90,000 returns without
     * effect.
     */
    public void seekTo(int msec) {
        if (isPlayingOnline) {
            if (mBitRate > 0) {
                double downloadTime = mDownloadSize / mBitRate;
                LogUtil.d(
                        "seekTo, msec=" + msec + ", downloadTime="
                                + downloadTime);
                if (msec > downloadTime) {
                    return;
                }
            } else {
                mErrorCode = ERROR_INTERNAL;
                notifyError();
                return;
            }
        }

        // mIsSeeking makes getCurrentPosition report msec until onSeekComplete clears it.
        mIsSeeking = true;
        mSeekPosition = msec;
        mAudioPlayer.seekTo(msec);
    }

    /**
     * A song with a local path but no name is still streamed online, since isLegalSong fails.
     */
    public void setDataSource(Song song) {
        super.setDataSource(song);
        LogUtil.d(TAG, "setDataSource(), status: " + mStatus);

        // 检查缓存是否存在, 存在则进行缓存播放, 否则使用在线播放
        String path = checkCacheFile();
        if (StringUtils.isEmpty(path) || !isLegalSong()) {
            // 在线数据源
            isPlayingOnline = true;
            setOnlineDataSource();
        } else {
            isPlayingOnline = false;
            setLocalDataSource(path);
        }
    }

    /**
     * Only resets duration and opens the play log; the actual connection is made later by start
     * while status is INITED.
     */
    private void setOnlineDataSource() {
        mSongDuration = 0;
        if (null != mSong) {
            mLogController.createPlayAction(mSongId);
        }
    }

    /**
     * Local files are prepared synchronously here, so playback can start at once; any exception
     * reports ERROR_PLAYER_INTERNAL and leaves status ERROR.
     */
    private void setLocalDataSource(String path) {
        try {
            mAudioPlayer.setDataSource(path);
            mAudioPlayer.setOnCompletionListener(mMediaOnCompletionListener);
            mAudioPlayer
                    .setOnSeekCompleteListener(mMediaOnSeekCompleteListener);
            mAudioPlayer.setOnErrorListener(mMediaOnErrorListener);
            mAudioPlayer.prepare();
            setEqualizerEffect();
            
            mSongDuration = mAudioPlayer.getDuration();
            mIsPrepared = true;
            
            // 告知外部播放完成度，使得ui与实际显示同步
            notifyBufferingUpdate(100);
            if (null != mSong) {
                // 本地播放开始
                mLogController.createPlayAction(mSongId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = ERROR_PLAYER_INTERNAL;
            notifyError();
        }
    }

    private String checkCacheFile() {
        return (!StringUtils.isEmpty(mSong.path)) ? mSong.path : null;
    }

    /**
     * An error state blocks start until reset; online, INITED starts the download while PAUSE or
     * PLAYING just resumes the decoder, and BUFFING does nothing because mCallback will start
     * playback itself.
     */
    public void start() {
        LogUtil.d(TAG, "start(), status: " + mStatus);
        if (STATUS_ERROR == mStatus) {
            return;
        }
        if (isPlayingOnline) {
            // 下载开始与播放开始
            if (mStatus == STATUS_INITED) {
                startOnlinePlay();
            } else if (mStatus == STATUS_PAUSE || mStatus == STATUS_PLAYING) {
                startPlay();
            }
        } else {
            mLogController.recordFirstBufferFullTime(mSongId);
            startPlay();
            setCachePlayLog(); 
        }
    }

    /**
     * 为本地缓存播放设置参数
     */
    private void setCachePlayLog() {
        // Replays the log steps of an online play in one go so local cache playback produces a
        // complete log; the duration is converted from ms to seconds.
        mLogController.beginLoad(mSongId);
        mLogController.endLoad(mSongId, true);
        mSong.duration = getDuration() / 1000;
        mLogController.beginPlayAction(mSong);
        mLogController.beginPlayConnect(mSongId);
        mLogController.endPlayConnect(mSongId, true);
        mLogController.beginPlay(mSongId);
        mLogController.recordDecodeTime(mSongId);
        mLogController.setCacheParameter(mSongId);
    }

    /**
     * 判断是否传入的歌曲歌名是否合法
     */
    boolean isLegalSong() {
        return ( null != mSong && !StringUtils.isEmpty(mSong.songName));
    }

    /**
     * The start notification goes out once per song because mIsNotifiedStart is cleared only by
     * reset.
     */
    private void startPlay() {
        LogUtil.d(TAG, "startPlay(), status: " + mStatus);
        super.start();
        mStatus = STATUS_PLAYING;
        if (!mIsNotifiedStart) {
            notifyStartPlay();
            mIsNotifiedStart = true;
        }
        if (null != mSong) {
            mLogController.resumePlay(mSongId);
        }
    }

    /**
     * 停止播放，状态置为暂停
     */
    public void stop() {
        LogUtil.d(TAG, "stop(), status: " + mStatus);
        super.stop();
        mStatus = STATUS_PAUSE;
    }

    /**
     * 初始化播放器，设置解码器接受数据
     */
    private void initAndPlay() {
        // Called from download callbacks; the BUFFING check means only the first of the block-full
        // and download-complete events starts playback, and playback starts only if initPlayer did
        // not fail.
        LogUtil.d(TAG, "initAndPlay(), status: " + mStatus);
        if (mStatus == STATUS_BUFFING) {
            initPlayer();
            if (mStatus == STATUS_INITED) {
                if (null != mSong) {
                    mLogController.beginPlay(mSongId);
                }
                startPlay();
            }
        }
    }

    /**
     * 初始化播放器，设置解码器数据源
     */
    private void initPlayer() {
        // Reopens the buffer file from the start each time, so the decoder sees all bytes written
        // so far; this is how resumePlaying and the waiting path pick up newly downloaded data.
        LogUtil.d(TAG, "initPlayer(), status: " + mStatus);
        try {
            mAudioPlayer.reset();
            File file = new File(mBufferFileName);
            FileInputStream fis = new FileInputStream(file);
            try {
                mAudioPlayer.setDataSource(fis.getFD());
            } catch (Exception e) {
                e.printStackTrace();
                mErrorCode = ERROR_PLAYER_INTERNAL;
                notifyError();
                return;
            } finally {
                // The descriptor is closed once it is handed to the decoder; if setDataSource
                // fails the method returns with status ERROR.
                fis.close();
            }

            // 设置准备完成监听
            mAudioPlayer.setOnCompletionListener(mMediaOnCompletionListener);
            mAudioPlayer
                    .setOnSeekCompleteListener(mMediaOnSeekCompleteListener);
            mAudioPlayer.setOnErrorListener(mMediaOnErrorListener);
            mAudioPlayer.setOnInfoListener(mMediaOnInfoListener);
            // 缓冲开始
            mAudioPlayer.prepare();
            setEqualizerEffect();
            mStatus = STATUS_INITED;

            // 获取歌曲时长。如果解码库返回的时长不足在线返回的1/2，则使用在线返回的时长
            long durationFromPlayer = mAudioPlayer.getDuration() + 1000;
            long durationOnLine = mSong.duration * 1000;
            LogUtil.d(TAG, "durationFromPlayer: "+durationFromPlayer+", durationOnLine: "+durationOnLine);           
            mSongDuration = (2*durationFromPlayer >= durationOnLine) ? durationFromPlayer
                    : durationOnLine;
            if (0 != mSongDuration) {
                // mTotalContentSize must already be known here, which holds because initPlayer
                // first runs from a progress or completion callback.
                mBitRate = (double) mTotalContentSize / (double) mSongDuration;
                mLogController.setTotalTime(mSongId, mSongDuration);
            }
            mIsPrepared = true;
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = ERROR_INTERNAL;
            notifyError();
        }
    }

    /**
     * A null URL, from an unknown or unavailable song or one without files, ends in
     * ERROR_UNAVAILABLE without any download.
     */
    private void startOnlinePlay() {
        mLogController.beginLoad(mSongId);
        String url = getUrl(mSongId);
        mLogController.endLoad(mSongId, (null != url) ? true : false);
        mLogController.beginPlayAction(mSong);
        if (null == url) {
            mErrorCode = ERROR_UNAVAILABLE;
            notifyError();
        } else {
            // 播放连接开始
            mIsRecordedConnectedTime = false;
            mLogController.beginPlayConnect(mSongId);
            startDownloadRunnable(url, mSongId);
        }
    }

    /**
     * 重新初始化播放器，并跳转到之前的播放位置继续播放。
     */
    private void resumePlaying() {
        // Runs on a separate thread; mIsResumePlaying makes onSeekComplete call startPlay instead
        // of notifying a user seek.
        new Thread(new Runnable() {
            public void run() {
                mIsResumePlaying = true;
                initPlayer();
                if (mStatus == OnlinePlayer.STATUS_INITED) {
                    mAudioPlayer.seekTo(mCurrentPosition);
                }
            }
        }).start();
    }

    /**
     * Keeps a finished download as a .cache copy next to the buffer file; an existing copy is
     * never overwritten, and a failure to create the file is only printed before the copy is still
     * attempted.
     */
    private void copyTempFileToCache() {
        File tempFile = new File(mBufferFileName);
        File cacheFile = new File(mCacheFileName);

        if (tempFile.exists() && !cacheFile.exists()) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtil.d("OnlinePlayer",
                    "copyTempFileToCache() mBufferFileName=" + mBufferFileName);
            FileUtils.copyfile(tempFile, cacheFile);
        }
    }

    /**
     * Any earlier runnable is stopped first so two downloads never write for this player at once.
     */
    private void startDownloadRunnable(String url, long id) {

        stopDownloadRunnable();

        // 检查缓存空间，超出最大空间时删除旧文件
        if (!checkCacheSpace()) {
            mErrorCode = ERROR_NO_SPACE;
            notifyError();
            return;
        }
        String name = String.valueOf(id);
        String path = CACHE_PATH;
        File dir = new File(path);
        // A plain file at the cache path would block mkdirs, so it is removed first.
        if (dir.isFile()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The buffer file is named by song id alone, so a later play of the same id reuses and
        // overwrites that path.
        mBufferFileName = path + name;
        mCacheFileName = mBufferFileName + ".cache";
        mDownloadRunnable = new FileDownloadRunnable(url, mBufferFileName,
                mCallback);
        mDownloadRunnable.setNeedSetFileLength(true);
        mStatus = STATUS_BUFFING;
        new Thread(mDownloadRunnable).start();
    }

    private FileDownloadRunnable.DownloadListener mCallback = new FileDownloadRunnable.DownloadListener() {

        public void preDownload() {
        }

        // 接受每次获得的已下载随记的通知
        public void onProgressUpdate(long totalSize, long blockSize) {
            // The second argument is stored as the total size and the first as the downloaded
            // size; a negative second argument leaves both unchanged.
            if (blockSize >= 0) {
                mTotalContentSize = blockSize;
                mDownloadSize = totalSize;
            }
            // 第一次收到下载数据时，停止连接计时
            if (!mIsRecordedConnectedTime) {
                if (null != mSong) {
                    mLogController.endPlayConnect(mSongId, true);
                }
                mIsRecordedConnectedTime = true;
            }
            notifyBufferingUpdate(); // 通知缓冲进度
            // 判断是否第一次缓冲完毕
            if (mDownloadSize - mFirstBlockSize >= 0
                    && mDownloadSize - mFirstBlockSize < mBufferBlockSize
                    && mStatus == STATUS_BUFFING) {
                if (null != mSong) {
                    mLogController.recordFirstBufferFullTime(mSongId);
                }
                initAndPlay();
            }
            // 缓冲结束，恢复 只在播放中出现缓冲的情形
            if (mIsBuffering
                    && (mDownloadSize - mPreviousDownloadSize) > mBufferBlockSize) {
                LogUtil.d("OnlinePlayer",
                        "onDownloadProgress call resumePlaying() mCurrentPosion="
                                + mCurrentPosition);
                resumePlaying();
                mIsBuffering = false;
            }
        }

        // 接受下载失败的通知
        public void onError(int errorCode) {
            // The code is only stored, not reported; onCompletion checks it later to tell a dead
            // download from a slow one.
            LogUtil.d(TAG, "onDownloadFailed() errorCode=" + errorCode);
            mErrorCode = errorCode;
            if (!mIsRecordedConnectedTime && null != mSong) {
                // 如果下载还没开始有数据返回，下载连接阶段就失败了。
                // 如果已经开始下载有数据返回，则下载连接阶段是正常的。
                mLogController.endPlayConnect(mSongId, false);
            }
        }

        // 接受下载成功结束的通知
        public void onCompleted() {
            LogUtil.d(TAG, "onCompleted");
            // Forces progress to 100 percent, and playback starts here if the whole song arrived
            // before the first block window was hit.
            mDownloadSize = mTotalContentSize;
            notifyBufferingUpdate();
            copyTempFileToCache();
            // 刚被下载完
            if (mStatus == STATUS_BUFFING) {
                if (null != mSong) {
                    mLogController.recordFirstBufferFullTime(mSongId);
                }
                initAndPlay();
            }
        }
    };

    /**
     * The listener is cleared as well as cancelled, so the old runnable is not left pointing at
     * mCallback.
     */
    private void stopDownloadRunnable() {
        // 停止重复开线程
        if (null != mDownloadRunnable) {
            mDownloadRunnable.cancel();
            mDownloadRunnable.setDownloadListener(null);
        }
    }

    /**
     * 为新歌曲处理缓冲区大小。
     */
    private boolean checkCacheSpace() {

        // Fast path: under 20 MB already cached leaves room for a new 10 MB song within the 30 MB
        // limit.
        long cache_size = getTotalCacheSize();

        // 判断设置的最大缓冲空间，MAX_CACHE-SIZE切勿大于SD卡大小
        if ((cache_size + 10 * 1024 * 1024) < MAX_CACHE_SIZE) {
            return true;
        }

        // 按修改时间从早到晚删除文件
        TreeMap<Long, File> tm = new TreeMap<Long, File>();
        File file = new File(CACHE_PATH);
        File subFile[] = file.listFiles();

        if (subFile != null) {
            int fileCount = subFile.length;
            for (int i = 0; i < fileCount; i++) {
                tm.put(subFile[i].lastModified(), subFile[i]);
            }

            Set<Long> set = tm.keySet();
            Iterator<Long> it = set.iterator();
            // Deletes oldest files until cache plus 10 MB fits the limit; the buffer file of the
            // current song was stopped beforehand, and a failed delete adds its size back.
            while (it.hasNext() && ((cache_size + 10 * 1024 * 1024) > MAX_CACHE_SIZE)) {
                Long key = it.next();
                File oldestFile = tm.get(key);
                cache_size -= oldestFile.length();
                boolean result = oldestFile.delete();
                if (!result) {
                    cache_size += oldestFile.length();
                }
            }

            // 删除文件后，SD卡剩余空间不足10M则认为容量不足
            long needSpace = 10 * 1024 * 1024;
            long freeSpace = getFreeSpace();
            if (needSpace <= freeSpace) {
                return true;
            } else {
                return false;
            }
        }
        // A missing or unreadable directory lists as null and counts as enough space.
        return true;
    }

    private static long getTotalCacheSize() {
        long totalSize = 0;

        try {
            File tempDir = new File(CACHE_PATH);
            // Any exception, such as a missing directory, yields 0, which then passes the fast
            // path in checkCacheSpace.
            totalSize = org.apache.commons.io.FileUtils
                    .sizeOfDirectory(tempDir);
        } catch (Exception e) {
        }

        return totalSize;
    }

    private static long getFreeSpace() {
        // 取得剩余的空间
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());

        // Free bytes are available blocks times block size of the external storage root.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
    }

    /**
     * @param songId 歌曲的唯一标识符
     * @return 歌曲的url地址
     */
    private String getUrl(long songId) {
        // Returns null unless the song info exists, is available and has a chosen file; on success
        // mSong is filled with metadata and file details as a side effect.
        String url = null;
        Music sd = MusicController.getMusicInfo(songId);

        if (sd != null && sd.isAvailable()) {
            fillSongInfo(sd);
            MusicFile mf = selectUrlDetailByAudioQualityStrategy(sd);
            if (null != mf) {
                fillSongFileInfo(mf);
                url = mf.mFileLink;
            }
        }
        return url;
    }

    /**
     * An existing song name is kept; album, artist, resource type and lyric link are always
     * overwritten from the server data.
     */
    private void fillSongInfo(Music sd) {
        if (null == sd || null == mSong) {
            return;
        }
        if (StringUtils.isEmpty(mSong.songName)) {
            mSong.songName = sd.mTitle;
        }
        mSong.albumName = sd.mAlbumTitle;
        mSong.artistName = sd.mArtist;
        mSong.resourceType = sd.mResourceType;
        mSong.lyricLink = sd.mLrcLink;
    }

    private void fillSongFileInfo(MusicFile mf) {
        if (null == mf) {
            return;
        }
        // A parse failure stops the remaining assignments, so bitrate or duration may be set while
        // link and preload keep old values.
        try {
            mSong.bitrate = Integer.parseInt(mf.mFileBitrate);
            mSong.duration = Long.parseLong(mf.mFileDuration);
            mSong.fileLink = mf.mFileLink;
            mSong.showUrl = mf.mShowLink;
            if (mf.preload >= 0) {
                mFirstBlockSize = mf.preload * 1024;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据音质选择策略选择Url
     */
    private MusicFile selectUrlDetailByAudioQualityStrategy(
            Music songDetail) {
        MusicFile songUrlDetail = null;
        if (null == songDetail) {
            return songUrlDetail;
        }

        List<MusicFile> urls = songDetail.getItems();
        if (null == urls || urls.size() == 0) {
            return null;
        }

        Iterator<MusicFile> iterator = urls.iterator();
        MusicFile sud;

        // The first entry is the default; the first entry whose mIsUditionUrl is "1" overrides it
        // and ends the search.
        while (iterator.hasNext()) {
            sud = iterator.next();
            if (songUrlDetail == null) {
                songUrlDetail = sud;
            }

            if ("1".equals(sud.mIsUditionUrl)) {
                // 默认播放试听歌曲。
                songUrlDetail = sud;
                break;
            }
        }

        return songUrlDetail;
    }

    private AudioPlayer.OnCompletionListener mMediaOnCompletionListener = new AudioPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(AudioPlayer mp) {
            // The saved position is what getCurrentPosition reports once status is COMPLETED or
            // WAITING.
            if (mp == null) {
                return;
            }
            try {
                mCurrentPosition = mp.getCurrentPosition();
                LogUtil.d(TAG, "onCompletion() mCurrentPosion= "
                        + mCurrentPosition + ", mSongDuration="
                        + mSongDuration);

                // With 240,000 ms duration, stopping at 236,000 counts as finished; stopping at
                // 231,000 counts only if every byte is downloaded, since the gap is under 10,000
                // ms.
                if (Math.abs(mCurrentPosition - mSongDuration) < 5000
                        || (Math.abs(mCurrentPosition - mSongDuration) < 10000
                                && mDownloadSize == mTotalContentSize)) {
                    LogUtil.d(TAG, "onCompletion() real play complete");
                    mStatus = STATUS_COMPLETED;
                    mAudioPlayer.pause();
                    notifyPlayCompleted();
                    if (null != mSong && null != mLogController) {
                        mLogController.endPlay(mSongId);
                        mLogController.endPlayAction(mSongId, 1, 1);
                        mLogController.sendPlayLog(mSongId);
                    }
                } else {
                    if (mBitRate > 0) {
                        // Playable time downloaded so far; e.g. 3,000,000 bytes at 20 bytes per ms
                        // is 150,000 ms.
                        double totalTime = mDownloadSize / mBitRate;
                        LogUtil.d(TAG, "onCompletion,the totalTime= "
                                + totalTime);
                        // 已下载时长与当前位置相差超过4s，则恢复播放
                        if (Math.abs((totalTime - mCurrentPosition)) / 1000f > 4f) {
                            LogUtil.d(TAG, "resume playing");
                            resumePlaying();
                        } else {
                            LogUtil.d(
                                    TAG,
                                    "onCompletion, but not complete, buffering... mDownloadSize="
                                            + mDownloadSize
                                            + " mTotalContentSize="
                                            + mTotalContentSize);
                            // 进入缓冲状态，等待更多数据
                            mIsBuffering = true;
                            mPreviousDownloadSize = mDownloadSize;
                            // The decoder is re-opened now so the progress callback only needs to
                            // seek once enough data has come in.
                            initPlayer();
                            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                                notifyError();
                                return;
                            }
                            // Any code stored here, including one from the download listener's
                            // onError, means no more data will arrive.
                            if (NO_ERROR != mErrorCode) {
                                notifyError();
                            } else {
                                mStatus = STATUS_WAITING;
                                if (null != mSong && null != mLogController) {
                                    mLogController.increaseLoadingTime(mSongId);
                                }
                            }
                        }
                    } else {
                        // 播放错误
                        mErrorCode = ERROR_INTERNAL;
                        notifyError();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    private AudioPlayer.OnSeekCompleteListener mMediaOnSeekCompleteListener = new AudioPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(AudioPlayer ap) {
            // Clearing the seek target returns getCurrentPosition to the decoder's value.
            mIsSeeking = false;
            mSeekPosition = 0;
            if (mIsResumePlaying) {
                startPlay();
                mIsResumePlaying = false;
            } else {
                notifySeekCompleted();
            }
        }
    };

    private AudioPlayer.OnErrorListener mMediaOnErrorListener = new AudioPlayer.OnErrorListener() {
        @Override
        public boolean onError(AudioPlayer ap, int what, int extra) {
            // Every decoder error is reported as ERROR_PLAYER_INTERNAL, and returning true marks
            // it as handled.
            mErrorCode = ERROR_PLAYER_INTERNAL;
            notifyError();
            return true;
        }

    };

    private AudioPlayer.OnInfoListener mMediaOnInfoListener = new AudioPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(AudioPlayer ap, int what, int extra) {
            // Render start marks the end of decoding the first segment for the log; returning
            // false leaves the event unhandled.
            if (what == AudioPlayer.MEDIA_INFO_RENDER_START) {
                // 预览段解码结束
                if (null != mSong && null != mLogController) {
                    mLogController.recordDecodeTime(mSongId);
                }
            }
            return false;
        }

    };

    private void notifyBufferingUpdate() {
        // A zero total would divide by zero; a total still at -1 gives a negative percent.
        if (mTotalContentSize == 0) { // 去除错误情况
            return;
        }
        int percent = (int) (mDownloadSize * 100 / mTotalContentSize);
        notifyBufferingUpdate(percent);
    }

    private void notifyError() {
        // STATUS_ERROR blocks later start calls until reset; the log closes with action 2 and the
        // stored code is passed to listeners.
        mStatus = STATUS_ERROR;
        if (null != mSong) {
            mLogController.endPlay(mSongId);
            mLogController.endPlayAction(mSongId, 2,
                    0);
            mLogController.sendPlayLog(mSongId);
        }
        super.notifyError(mErrorCode);
    }
}
