/*
 * Keeps a single, app-wide queue of song downloads and runs them one at a time. Public request
 * methods post messages to one background HandlerThread, and handleMessage carries out each add,
 * delete, pause, resume or reload on that thread. Each queued song is held twice in memory: a map
 * keyed by song id for lookups and a list in display and start order. A content-provider table
 * mirrors each entry's status. The controller holds at most one current DownloadTask. After a
 * state change, pendingCheck schedules a delayed check that starts the first PENDING entry when
 * nothing is running. Task callbacks update memory and the table, drive LogController timing and
 * notify registered listeners; on success they finalize the file and move its record into the
 * local library.
 */
package com.baidu.music.logic.download;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.music.audiotag.MediaDecoder;
import com.baidu.music.audiotag.MusicFile;
import com.baidu.music.common.config.Config;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadTask.DownloadErrorDeleteListener;
import com.baidu.music.logic.download.DownloadTask.DownloadErrorListener;
import com.baidu.music.logic.download.DownloadTask.DownloadProgressListener;
import com.baidu.music.logic.download.DownloadTask.DownloadRefreshCallback;
import com.baidu.music.logic.download.DownloadTask.DownloadStatusListener;
import com.baidu.music.logic.download.DownloadTask.DownloadUserStatusListener;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.loader.lyric.GetLyricImageTask;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadController2 implements Handler.Callback {

    private static final String TAG = "DownloadController2";

    public static boolean isScaning = false;

    /**
     * Suffix for files still being written; renameFile strips it on success, so "Song.mp3.part"
     * becomes "Song.mp3".
     */
    public static final String EXT_TEMP = ".part";
    private static final String EXT_MP3 = ".mp3";

    /**
     * Context from the first getInstance call, kept for the singleton's lifetime and used for the
     * content resolver, toasts and the connectivity receiver.
     */
    private Context mContext;
    private static DownloadController2 mInstance = null;

    private LogController mLogController;
    private PreferencesController mSp;

    /**
     * Guards reads and compound edits of the two in-memory collections across task callbacks and
     * controller-thread work; some paths lock mDownloadList itself, which is the synchronized
     * map's own monitor and a different object.
     */
    private Object mLocker = new Object();

    /**
     * Background thread and its handler; every message posted by the public request methods is
     * handled there, one at a time and in posting order.
     */
    private ControllerThread mControllerThread;
    private Handler mControllerHandler;
    /**
     * Message.what codes dispatched in handleMessage; in this class MESSAGE_TYPE_CHECK is posted
     * only by pendingCheck.
     */
    private static final int MESSAGE_TYPE_ADD = 0;
    private static final int MESSAGE_TYPE_QUIT = 1;
    private static final int MESSAGE_TYPE_DELETE = 2;
    private static final int MESSAGE_TYPE_PAUSE = 3;
    private static final int MESSAGE_TYPE_PAUSE_ALL = 4;
    private static final int MESSAGE_TYPE_RESUME = 5;
    private static final int MESSAGE_TYPE_CHECK_ALL = 6;

    private static final int MESSAGE_TYPE_CHECK = 7;

    /**
     * Status codes for user actions, passed to the user status listener (and for deletes also to
     * mStatusListener) instead of a TingMp3DB status.
     */
    public static final int STATUS_CANCEL_DOWNLOAD = 94;
    public static final int STATUS_PAUSE_DOWNLOAD = 95;
    public static final int STATUS_DELETE_ALL_DOWNLOAD = 96;
    public static final int STATUS_DELETE_ONE_DOWNLOAD = 97;
    public static final int STATUS_RESUME_TO_DOWNLOAD = 98;
    public static final int STATUS_ADD_TO_DOWNLOAD = 99;

    /**
     * 下载类型：批量 / 单曲
     */
    public static final int DOWNLOAD_BATCH = 1;
    /**
     * Carried in Message.arg2. A single add shows its own toasts, while a batch add stays quiet
     * per item and is reported once by the batch method.
     */
    private static final int DOWNLOAD_SINGLE = 0;

    /**
     * 最大线程数
     */
    public static final int MAX_DOWNLOAD_THREADS = 1;

    /**
     * 保持活动时间
     */
    private static final int KEEP_ALIVE_TIME = 10;

    /**
     * Queued entries by song id, at most one per song; checkItemExist refuses a second add of a
     * song that already has a row.
     */
    private Map<Long, DownloadInfo> mDownloadList = Collections.synchronizedMap(new HashMap<Long, DownloadInfo>());
    /**
     * The same entry objects in display and start order: new adds go to index 0, rows restored
     * from the table are appended newest first, and checkStart starts the first PENDING one.
     */
    private List<DownloadInfo> mList = Collections.synchronizedList(new ArrayList<DownloadInfo>());

    /**
     * Observer lists; adds skip duplicates, and each fan-out iterates while holding the list's own
     * lock, as Collections.synchronizedList requires for iteration.
     */
    private List<DownloadProgressListener> mDownloadProgressListeners = Collections
            .synchronizedList(new ArrayList<DownloadProgressListener>());
    private List<DownloadStatusListener> mDownloadStatusListeners = Collections
            .synchronizedList(new ArrayList<DownloadStatusListener>());
    private List<DownloadErrorListener> mDownloadErrorListeners = Collections
            .synchronizedList(new ArrayList<DownloadErrorListener>());
    private List<DownloadUserStatusListener> mDownloadUserActionListeners = Collections
            .synchronizedList(new ArrayList<DownloadUserStatusListener>());

    /**
     * Progress callback given to every task: records the byte counts on the in-memory entry, then
     * forwards them to observers.
     */
    private DownloadProgressListener mProgressListener = new DownloadProgressListener() {

        @Override
        public void onProgressUpdate(long songid, long download_size, long total_size) {
            synchronized (mLocker) {
                DownloadInfo info = mDownloadList.get(songid);
                if (info != null) {
                    info.mCurrentBytes = download_size;
                    info.mTotalBytes = total_size;
                }
            }
            // Observers are called after mLocker is released, so they do not run while holding the
            // queue lock.
            synchronized (mDownloadProgressListeners) {
                for (DownloadProgressListener listener : mDownloadProgressListeners) {
                    listener.onProgressUpdate(songid, download_size, total_size);
                }
            }
        }
    };

    /**
     * Status callback from tasks. The table row is written first, then the in-memory entry, and
     * then completion or log-timing steps run depending on the status.
     */
    private DownloadStatusListener mStatusListener = new DownloadStatusListener() {

        @Override
        public void onStatusUpdate(BaiduMp3MusicFile bmmf, int status) {
            updateDownloadInfoInDb(bmmf.mId_1, status);
            synchronized (mLocker) {
                DownloadInfo info = mDownloadList.get(bmmf.mId_1);
                if (info != null) {
                    info.mStatus = status;
                }
                // info was fetched before onComplete removes it from the map, so the log calls
                // still have the song id; when the entry was already gone, only the file steps
                // run.
                if (status == TingMp3DB.DownloadItemColumns.STATUS_SUCCESS) {
                    onComplete(bmmf);
                    if (info != null) {
                        mLogController.endDlAction(info.mSongId, true);
                        mLogController.sendDlLog(info.mSongId);
                    }
                }

                // RUNNING opens the action and connect timers; READING closes the connect timer as
                // successful.
                if (status == TingMp3DB.DownloadItemColumns.STATUS_RUNNING && info != null) {
                    mLogController.beginDlAction(info);
                    mLogController.beginDlConnect(info.mSongId);
                }

                if (status == TingMp3DB.DownloadItemColumns.STATUS_READING && info != null) {
                    mLogController.endDlConnect(info.mSongId, true);
                }
            }
            // Observers hear every status, including the delete code that deleteDownloadTask sends
            // through here.
            synchronized (mDownloadStatusListeners) {
                for (DownloadStatusListener listener : mDownloadStatusListeners) {
                    listener.onStatusUpdate(bmmf, status);
                }
            }
        }

		@Override
		public void onStatusBatchUpdate(int count) {
		}

    };

    /**
     * Relays user actions (add, pause, resume, delete, batch add) to DownloadUserStatusListener
     * observers. An exception from one observer is caught, which also skips the observers after it
     * in that round.
     */
    private DownloadStatusListener mUserStatusListener = new DownloadStatusListener() {

        @Override
        public void onStatusUpdate(BaiduMp3MusicFile bmmf, int status) {
            // Events without a file object are dropped.
            if (bmmf != null) {
                synchronized (mDownloadUserActionListeners) {
                    try {
                        for (DownloadUserStatusListener listener : mDownloadUserActionListeners) {
                        	 listener.onStatusUpdate(bmmf, status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

		@Override
		public void onStatusBatchUpdate(int count) {
            synchronized (mDownloadUserActionListeners) {
                try {
                    for (DownloadUserStatusListener listener : mDownloadUserActionListeners) {
                    	 listener.onStatusBatchUpdate(count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			
		}
    };

    /**
     * Used only by writeTrack to write the track number into a finished file.
     */
    MediaDecoder mMediaDecoder = new MediaDecoder();

    /**
     * A task calls this to drop its own song. With notify false the user listeners are not told,
     * but deleteDownloadTask still sends the delete code to mStatusListener.
     */
    private DownloadErrorDeleteListener mErrorDeleteListener = new DownloadErrorDeleteListener() {

        @Override
        public void onDelete(long songid) {
            deleteDownloadTask(songid, false);
        }
    };

    /**
     * Runs from mStatusListener while mLocker is held. Renaming comes first so that tagging and
     * the library insert both use the final path in bmmf.mPath; the in-memory entry is dropped
     * only after the file is recorded.
     */
    private void onComplete(BaiduMp3MusicFile bmmf) {
        renameFile(bmmf);

        // write id3
        writeTrack(bmmf, bmmf.mAlbumNo);

        // 另一品质的文件存在时删除文件
        if (deleteOtherQualityFile(bmmf)) {
            updateOtherQualityDb(bmmf);
        }

        downloadCompleteDB(bmmf);

        // If the song was already deleted, info is null and removing null from mList finds
        // nothing.
        synchronized (mDownloadList) {
            DownloadInfo info = mDownloadList.remove(bmmf.mId_1);
            mList.remove(info);
        }

        // Schedules a check so the next PENDING entry can start now that this one is done.
        pendingCheck();
        notifyUiRefresh();
    }

    /**
     * Writes the album track number into the file's tag; any failure is ignored, so a tagging
     * error does not fail the finished download.
     */
    private void writeTrack(BaiduMp3MusicFile bmmf, int track) {
        MusicFile mf = new MusicFile();
        mf.path = bmmf.mPath;
        LogUtil.e("sample", mf.path);
        try {
            mMediaDecoder.writeMusicTrack(mf, track);
        } catch (Exception e) {
        }
    }

    /**
     * Looks for a copy of the same song at another quality. If one is found, the file is deleted
     * directly and LocalController is then asked to delete it as well. Returns LocalController's
     * result, which is false when no copy was found or the call threw.
     */
    private boolean deleteOtherQualityFile(final BaiduMp3MusicFile bmmf) {
        boolean deleted = false;

        String otherfullPath = DownloadHelper.getOtherQualityFileExist(bmmf.mId_1, bmmf.mArtistName, bmmf.mAlbumName,
                bmmf.mTrackName, bmmf.mQuality);
        if (!StringUtils.isEmpty(otherfullPath)) {
            File file_other = new File(otherfullPath);
            if (file_other.exists()) {
                file_other.delete();
            }
            try {
                deleted = new LocalController(mContext).delete(otherfullPath, 4, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deleted;
    }

    private void updateOtherQualityDb(final BaiduMp3MusicFile bmmf) {
    }

    /**
     * Paths that do not end in .part are left as they are. bmmf.mPath takes the new name whatever
     * renameTo returns.
     */
    private void renameFile(BaiduMp3MusicFile bmmf) {
        String tempfilepath = bmmf.mPath;
        if (!StringUtils.isEmpty(tempfilepath) && tempfilepath.endsWith(EXT_TEMP)) {
            String filepath = tempfilepath.substring(0, tempfilepath.lastIndexOf(EXT_TEMP));
            File f = new File(tempfilepath);
            f.renameTo(new File(filepath));
            bmmf.mPath = filepath;
        }
    }

    /**
     * Adds the finished file to the local music table, with a bitrate derived from its quality.
     */
    private void downloadCompleteDB(BaiduMp3MusicFile bmmf) {
        DownloadHelper.DownloadInsertIntoDb(mContext, bmmf.mPath, bmmf.mTrackName, bmmf.mArtistName, bmmf.mAlbumName,
                QualityChargeController.getBitrate(bmmf.mQuality), bmmf.mId_1, bmmf.mEqualizerType,
                bmmf.mReplayGainLevel, bmmf.mIsFavDownload, false, bmmf.mHaveHigh, bmmf.mAllRates, bmmf.mAlbumNo);

        // Removing the download row keeps the song from being reloaded into the queue by
        // loadDownloadList.
        removeDbRecord(bmmf.mId_1);

        // Marks the song's favorite cache status as successful.
        FavoriteController fc = new FavoriteController(mContext);
        fc.updateCacheStatus(bmmf.mId_1, CloudCacheController.STATUS_SUCCESS, false);
    }

    /**
     * The row always gets STATUS_ERROR, while the in-memory entry keeps the specific error code.
     * HTTP errors close the connect log as failed; other errors close it as successful. After
     * notifying, pendingCheck lets the next waiting item start.
     */
    private DownloadErrorListener mErrorListener = new DownloadErrorListener() {

        @Override
        public void onError(long songid, int error, int reason) {
            // The row gets the generic error status before the in-memory entry takes the specific
            // code.
            updateDownloadInfoInDb(songid, TingMp3DB.DownloadItemColumns.STATUS_ERROR);
            synchronized (mLocker) {
                DownloadInfo info = mDownloadList.get(songid);
                if (info != null) {
                    info.mStatus = error;

                    // The reason is stored before the action log is closed and sent.
                    mLogController.setDlErrorReason(songid, reason);
                    if (DownloadHelper.isStatusHttpError(error)) {
                        mLogController.endDlConnect(info.mSongId, false);
                    } else {
                        mLogController.endDlConnect(info.mSongId, true);
                    }

                    mLogController.endDlAction(info.mSongId, false);
                    mLogController.sendDlLog(info.mSongId);
                }
            }
            // Error observers are notified even when the song has no in-memory entry.
            notifyError(songid, error, reason);

            notifyUiRefresh();

            pendingCheck();
        }
    };

    /**
     * Iterates while holding the list's lock, so an observer that adds or removes listeners waits
     * until the loop ends.
     */
    private void notifyError(long songid, int error, int reason) {
        synchronized (mDownloadErrorListeners) {
            for (DownloadErrorListener listener : mDownloadErrorListeners) {
                listener.onError(songid, error, reason);
            }
        }
    }

    /**
     * A listener is added only once, going by the list's contains and equals; the null check
     * matters only if the field were reset.
     */
    public void addProgressListener(DownloadProgressListener listener) {
        if (mDownloadProgressListeners != null) {
            synchronized (mDownloadProgressListeners) {
                if (!mDownloadProgressListeners.contains(listener)) {
                    mDownloadProgressListeners.add(listener);
                }
            }
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeProgressListener(DownloadProgressListener listener) {
        if (mDownloadProgressListeners != null) {
            synchronized (mDownloadProgressListeners) {
                mDownloadProgressListeners.remove(listener);
            }
        }
    }

    /**
     * Same duplicate rule as the other add methods.
     */
    public void addStatusListener(DownloadStatusListener listener) {
        if (mDownloadStatusListeners != null) {
            synchronized (mDownloadStatusListeners) {
                if (!mDownloadStatusListeners.contains(listener)) {
                    mDownloadStatusListeners.add(listener);
                }
            }
        }
    }

    public void removeStatusListener(DownloadStatusListener listener) {
        if (mDownloadStatusListeners != null) {
            synchronized (mDownloadStatusListeners) {
                mDownloadStatusListeners.remove(listener);
            }
        }
    }

    /**
     * These observers receive the user-action codes and batch counts relayed by
     * mUserStatusListener.
     */
    public void addUserStatusListener(DownloadUserStatusListener listener) {
        if (mDownloadUserActionListeners != null) {
            synchronized (mDownloadUserActionListeners) {
                if (!mDownloadUserActionListeners.contains(listener)) {
                    mDownloadUserActionListeners.add(listener);
                }
            }
        }
    }

    public void removeUserStatusListener(DownloadUserStatusListener listener) {
        if (mDownloadUserActionListeners != null) {
            synchronized (mDownloadUserActionListeners) {
                mDownloadUserActionListeners.remove(listener);
            }
        }
    }

    /**
     * Error observers receive the specific error code and reason from each failed task.
     */
    public void addErrorListener(DownloadErrorListener listener) {
        if (mDownloadErrorListeners != null) {
            synchronized (mDownloadErrorListeners) {
                if (!mDownloadErrorListeners.contains(listener)) {
                    mDownloadErrorListeners.add(listener);
                }
            }
        }
    }

    public void removeErrorListener(DownloadErrorListener listener) {
        if (mDownloadErrorListeners != null) {
            synchronized (mDownloadErrorListeners) {
                mDownloadErrorListeners.remove(listener);
            }
        }
    }

    /*******************************************************************************************************************
     * To add a download, just send a message to the controller thread,
     * which will handle the item.
     *
     * @param bmmf BaiduMp3MusicFile
     */
    public void insertToDownloadList(BaiduMp3MusicFile bmmf, int quality, boolean isFavDownload) {
        // The flag is set on the caller's object before posting; the controller thread later
        // copies it into the new DownloadInfo.
        bmmf.mIsFavDownload = isFavDownload;
        // arg1 carries the quality and arg2 the download type; handleMessage hands them to
        // checkAndInsertDLItem in that order.
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_ADD, quality, DOWNLOAD_SINGLE, bmmf);
        mControllerHandler.sendMessage(msg);

    }

    /**
     * Also records whether the item should start paused, which makes checkAndInsertDLItem store
     * RUNNING_PAUSED instead of PENDING.
     */
    private void batchInsertToDownloadList(BaiduMp3MusicFile bmmf, int quality, boolean isFavDownload, boolean isPause) {
        bmmf.mIsFavDownload = isFavDownload;
        bmmf.mIsDownLoadPause = isPause;
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_ADD, quality, DOWNLOAD_BATCH, bmmf);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * 点击批量下载多首歌曲
     *
     * @param list 多首歌曲的信息
     * @param isFavDownload 是否是喜欢列表
     * @param isPause 是否暂停
     */
    public void batchInsertToDownloadList(ArrayList<BaiduMp3MusicFile> list, boolean isFavDownload, boolean isPause) {
        // With no network, nothing is queued and only the failure toast is shown.
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
            ToastUtils.showNetFailToast(mContext);
        }else {
        	  if (list != null && list.size() != 0) {
                  int count = 0;
                  int size = list.size();
                  // Reads the batch high-quality preference once for the whole batch.
                  PreferencesController pc = new PreferencesController(TingApplication.getAppContext());
                  boolean highQuality = pc.getBatchDownlaodHighQuality();

                  // Walks backwards so the first song is posted last. Each add goes to the head of
                  // mList, so the first song ends up at the top and is the first PENDING entry
                  // checkStart meets.
                  for (int i = size - 1; i >= 0; i--) { // 倒序第一首的下载应该最新,最先开始
                      BaiduMp3MusicFile baiduMp3MusicFile = list.get(i);

                      // A negative result from preCheck is replaced by quality 0.
                      int quality = BatchdownloadController.preCheck(baiduMp3MusicFile, highQuality);
                      if (quality < 0) {
                          quality = 0;
                      }

                      batchInsertToDownloadList(baiduMp3MusicFile, quality, isFavDownload, isPause);

                      // Counts posted items, not successful adds, because each add runs later on
                      // the controller thread.
                      count++;
                  }

                  // More than one item produces a single batch event with the count; exactly one
                  // item produces an add event for list.get(0).
                  if (count > 1) {
                      if (mUserStatusListener != null) {
                          mUserStatusListener.onStatusBatchUpdate(count);
                      }
                  } else if (count == 1) {
                      if (mUserStatusListener != null) {
                          mUserStatusListener.onStatusUpdate(list.get(0), STATUS_ADD_TO_DOWNLOAD);
                      }
                  }

                  String tip = null;
                  // 全部都加入 列表中
                  if (count == list.size()) {
                      // Connection type 2 selects the batch_download_add_success_wifi string; any
                      // other type selects download_add_success_notwifi.
                      if (NetworkHelpers.getConnectType(TingApplication.getAppContext()) != 2) {
                          tip = TingApplication.getAppContext().getString(R.string.download_add_success_notwifi);
                      } else {
                          tip = TingApplication.getAppContext().getString(R.string.batch_download_add_success_wifi);
                      }

                  } else {
                      int leftCount = list.size() - count;
                      tip = TingApplication.getAppContext().getString(R.string.batch_download_add_part_success);
                      tip = String.format(tip, leftCount);
                  }
                  ToastUtils.showShortToast(TingApplication.getAppContext(), tip);
              }
        	
        }
      
    }

    /**
     * The controller thread deletes with notify true, so user listeners hear of it.
     */
    public void deleteFromDownloadList(long songid) {
        // singleton controller, we only need know the song id is ok
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_DELETE, 0, DOWNLOAD_SINGLE, songid);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Handled by pauseDownload(long), which passes notify false.
     */
    public void pauseFromDownloadList(long songid) {
        // singleton controller, we only need know the song id is ok
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_PAUSE, 0, DOWNLOAD_SINGLE, songid);
        mControllerHandler.sendMessage(msg);
    }

    /**
     * Handled by pauseAll on the controller thread.
     */
    public void pauseAllDownload() {
        mControllerHandler.sendEmptyMessage(MESSAGE_TYPE_PAUSE_ALL);
    }
    
    /**
     * True as soon as one entry is running according to DownloadHelper, or is PENDING; false for
     * an empty queue.
     */
    public boolean hasRunning() {
    	boolean has = false;
    	synchronized (mDownloadList) {
    		for(DownloadInfo info : mDownloadList.values()) {
    			int status = info.mStatus;
    			if(DownloadHelper.isStatusRunning(status) || status == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
    				has = true;
    				break;
    			}
    		}
    	}
    	return has;
    }
    
    /**
     * True for an empty queue, since no entry fails the test; a single paused, canceled or failed
     * entry makes it false.
     */
    public boolean isAllRunning() {
    	boolean allRunning = true;
    	synchronized (mDownloadList) {
    		for(DownloadInfo info : mDownloadList.values()) {
    			int status = info.mStatus;
    			if(!(DownloadHelper.isStatusRunning(status) || status == TingMp3DB.DownloadItemColumns.STATUS_PENDING)) {
    				allRunning = false;
    				break;
    			}
    		}
    	}
    	return allRunning;
    }

    /**
     * The storage check and then the network check must pass; each shows its own toast when it
     * fails, and storage is checked first.
     */
    public void resumeAllTask() {
    	if(checkSdCard() && checkNetwork()){
        	PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        	// On mobile data with the Wi-Fi-only preference on, a dialog asks first; confirming
        	// dismisses it and runs doResumeAllTask, while cancelling only dismisses.
        	if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext()) &&pc.getOnlyUseWifi()) {
        		UIMain uiMain = UIMain.getUIMain();
        		dialog= DialogUtils.getMessageDialog(uiMain, "注意", "你已经开启示了仅wlan联网 是否继续下载", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						doResumeAllTask();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
             dialog.show();
        	}else {
               doResumeAllTask();
        	}
    	}

    }
    /**
     * Kept in a field so both click handlers, created before the dialog is assigned, can dismiss
     * it.
     */
    Dialog dialog;

    /**
     * Sets every non-running entry to PENDING in memory, starts the notification and schedules a
     * check, which starts the first PENDING entry if nothing is running.
     */
    void doResumeAllTask() {
        List<DownloadInfo> list = mList;
        // mCurrentTask is read once, so the whole loop compares against the same task.
        DownloadTask currentTask = mCurrentTask;
        synchronized (list) {
            for (DownloadInfo info : list) {
                int status = info.mStatus;
                if (!DownloadHelper.isStatusRunning(status)) {
                    // The entry the current task is working on keeps its status, even if it does
                    // not count as running yet.
                    if (currentTask == null || (currentTask.getSongid() != info.mSongId)) {
                        info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_PENDING;
                    }
                }
            }
        }

        LogUtil.d(TAG, "doResumeAllTask");
        notifyUiRefresh();
        UIMain uiMain = UIMain.getUIMain();
        uiMain.getDownloadNotificationManager().startDownloadNotification();
        pendingCheck();
    }

    /**
     * Cancels the current task and marks every entry CANCELED in memory; table rows are not
     * updated and no check is scheduled here.
     */
    public void pauseAllTask() {
        stopCurrentTask();
        synchronized (mDownloadList) {
            for (DownloadInfo info : mDownloadList.values()) {
                info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_CANCELED;
            }
        }
        notifyUiRefresh();
        UIMain uiMain = UIMain.getUIMain();
        uiMain.getDownloadNotificationManager().stopDownloadNotification();
    }

    /**
     * Handled by resumeDownload(long) with notify false.
     */
    public void resumeFromDownloadList(long songid) {
    	
        // singleton controller, we only need know the song id is ok
        Message msg = Message.obtain(mControllerHandler, MESSAGE_TYPE_RESUME, 0, DOWNLOAD_SINGLE, songid);
        mControllerHandler.sendMessage(msg);
        
    }

    /**
     * CHECK_ALL reloads the queue from the table through restoreAllDownload.
     */
    public void checkDownloadList() {
        mControllerHandler.sendEmptyMessage(MESSAGE_TYPE_CHECK_ALL);
    }

    /**
     * Acts only when loadDownloadList reports a load, which needs an empty map. Every loaded entry
     * then gets PENDING on connection type 2 or PENDING_PAUSED on any other type, replacing the
     * status read from its row in memory only.
     */
    private void restoreAllDownload() {
        boolean notNull = loadDownloadList();
        if (notNull) {
            synchronized (mLocker) {
                List<DownloadInfo> list = getDownloadList();

                if (NetworkHelpers.getConnectType(mContext) == 2) {
                    for (DownloadInfo info : list) {
                        info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_PENDING;
                    }
                } else {
                    for (DownloadInfo info : list) {
                        info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_PENDING_PAUSED;
                    }
                }

                pendingCheck();
            }
        }
    }

    private void startDownload(DownloadInfo info, boolean realdownload) {
        String filename = DownloadHelper.generateFileName(info.mArtist, info.mAlbum, info.mTrackTitle, info.mQuality);
        String filepath = DownloadHelper.generateFullPath(filename) + EXT_TEMP;

        int result = checkItemExist(info.mSongId, info.mQuality);
        if (result == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.already_downloaded, info.mTrackTitle),
                    Toast.LENGTH_SHORT).show();
        } else {
            createBaiduMp3MusicFile(info);
        }
    }

    /**
     * Rebuilds the file object a task needs from an entry. The path is the entry's file name under
     * the download directory plus .part, so the task writes to the temporary name.
     */
    private BaiduMp3MusicFile createBaiduMp3MusicFile(DownloadInfo info) {
        BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
        bmmf.mId_1 = info.mSongId;
        bmmf.mTrackName = info.mTrackTitle;
        bmmf.mArtistName = info.mArtist;
        bmmf.mAlbumName = info.mAlbum;
        bmmf.mSingerImage = info.mSingerImg;
        bmmf.mAlbumImage = info.mAlbumImg;
        bmmf.mFrom = info.mFrom;
        bmmf.mPath = DownloadHelper.generateFullPath(info.mFileName) + EXT_TEMP;
        bmmf.mQuality = info.mQuality;
        bmmf.mEqualizerType = info.mEqualizerType;
        bmmf.mReplayGainLevel = info.mReplayGainLevel;
        bmmf.mIsBatchDownload = info.mIsBatchDownload;
        return bmmf;
    }

    /**
     * Used by the PAUSE message; notify false means user listeners are not told.
     */
    private void pauseDownload(long songid) {
        pauseDownload(songid, false);
    }

    /**
     * Stops the task only if it is on this song, marks the row CANCELED and holds the entry as
     * paused.
     */
    private void pauseDownload(long songid, boolean notify) {
        stopTaskBySongid(songid);

        updateDownloadInfoInDb(songid, TingMp3DB.DownloadItemColumns.STATUS_CANCELED);
        synchronized (mLocker) {
            DownloadInfo info = mDownloadList.get(songid);
            if (info != null) {
                // pauseDownload(info) overwrites this at once, so the entry ends up
                // PENDING_PAUSED.
                info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_RUNNING_PAUSED;
                pauseDownload(info);
                notifyUiRefresh();

                if (mUserStatusListener != null && notify) {
                    BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
                    bmmf.mId_1 = songid;
                    bmmf.mTrackName = info.mTrackTitle;
                    mUserStatusListener.onStatusUpdate(bmmf, STATUS_PAUSE_DOWNLOAD);
                }
            }
        }

        // Scheduled after mLocker is released so another PENDING entry can start in place of the
        // paused one.
        pendingCheck();
        mLogController.pauseDlAction(songid);
    }

    /**
     * Snapshot of the queue for an editing screen; it is filled by startDownloadEdit and not kept
     * in sync afterwards.
     */
    List<DownloadInfo> tmpEditList = new ArrayList<DownloadInfo>();

    public List<DownloadInfo> getEditList() {
        return tmpEditList;
    }

    /**
     * Clears before copying, so repeated calls do not duplicate entries.
     */
    public void startDownloadEdit() {
        tmpEditList.clear();
        tmpEditList.addAll(getDownloadList());
    }

    public void endStartDownloadEdit() {

    }

    private void pauseAll() {
        // A copy, as pauseDownload takes mLocker and a finishing download removes its entry.
        for (DownloadInfo info : new ArrayList<DownloadInfo>(mDownloadList.values())) {
            // pauseAll runs on the controller thread, so the debounced check scheduled by each
            // pause runs only after the loop, when none of the copied entries is still PENDING.
            pauseDownload(info.mSongId);
        }
    }

    /**
     * Handled on the controller thread; notify false.
     */
    private void resumeDownload(long songid) {
    		resumeDownload(songid, false);
    }
    /**
     * The last dialog built by resumeDownload.
     */
    OnlyConnectInWifiDialog connectInWifiDialog;
    /**
     * Needs storage and network to pass. On mobile data a confirmation dialog is shown, and
     * doResume runs only on continue; if no UIMain instance exists, nothing is resumed. On other
     * connections it resumes directly.
     */
    private void resumeDownload(final long songid,final boolean notify) {
    	if(checkSdCard() && checkNetwork()){
        	final PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        	if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                 UIMain uiMain = UIMain.getUIMain();
                 if (uiMain != null) {
                	 // Built with the flag-off wording and replaced by the flag-on wording when
                	 // the Wi-Fi-only preference is set.
                	 connectInWifiDialog = new OnlyConnectInWifiDialog(uiMain,mContext.getResources().getString(R.string.wifi_mobile_download_desc_flag_off),mContext.getResources().getString(R.string.wifi_mobile_download_yes),null);
 					if (pc.getOnlyUseWifi()) {
 						connectInWifiDialog = new OnlyConnectInWifiDialog(uiMain,mContext.getResources().getString(R.string.wifi_mobile_download_desc_flag_on),mContext.getResources().getString(R.string.wifi_mobile_download_yes),null);
					}
                     connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                   		
    					@Override
    					public void onContinue() {
    						doResume(songid,notify);
    					}
                   		
                   	    @Override
                   		public void onCancel() {
                   		}
    					});
                	 connectInWifiDialog.show();
				}
        	}else{
				doResume(songid,notify);
        	}
    	}
    	
    }
    
    /**
     * Makes the entry PENDING and schedules a check. It starts when checkStart finds nothing
     * running and it is the first PENDING entry in mList order.
     */
    private void doResume(long songid, boolean notify) {
        synchronized (mLocker) {
            DownloadInfo info = mDownloadList.get(songid);
            if (info != null) {
                info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_PENDING;
                toWaitDownload(info);
                mLogController.resumeDlAction(info.mSongId);

                if (mUserStatusListener != null && notify) {
                    BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
                    bmmf.mId_1 = songid;
                    bmmf.mTrackName = info.mTrackTitle;
                    mUserStatusListener.onStatusUpdate(bmmf, STATUS_RESUME_TO_DOWNLOAD);
                }
            }
        }
        pendingCheck();
	}

	/**
	 * The controller thread keeps running after QUIT; only the task and the in-memory queue are
	 * cleared.
	 */
	public void quit() {
        mControllerHandler.sendEmptyMessage(MESSAGE_TYPE_QUIT);
    }

    /**
     * Clears memory only. Table rows remain, so a later CHECK_ALL finds the map empty and reloads
     * them.
     */
    private void stopAllThread() {
        stopCurrentTask();
        mDownloadList.clear();
        mList.clear();
    }

    /**
     * The controller thread is started before anything can post to mControllerHandler, and the
     * connectivity receiver, whose callbacks can call pendingCheck, is registered last.
     */
    private DownloadController2(Context context) {
        mContext = context;
        startLooper();
        mLogController = LogController.createInstance(mContext);

        mSp = PreferencesController.getPreferences(context);

        registerNetworkReceiver();
    }

    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Registered once per instance on mContext; this class does not unregister it.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE_ACTION);
        filter.setPriority(1000);

        mContext.registerReceiver(new NetworkChangeReceiver(), filter);
    }

    /**
     * Lost network: cancels the task and marks every entry NETWORK_NOAVAILABLE. Mobile data with
     * Wi-Fi-only: cancels the task and leaves statuses alone. Mobile data without that preference:
     * changes nothing. Any other connection: resets every entry, paused ones included, to PENDING
     * and schedules a check.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), CONNECTIVITY_CHANGE_ACTION)) {
                if (!NetworkHelpers.isNetworkAvailable(context)) {
                    stopCurrentTask();
                    resetTaskStatus(TingMp3DB.DownloadItemColumns.STATUS_NETWORK_NOAVAILABLE);
                } else {
                	PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                	if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                			if (pc.getOnlyUseWifi()) {
                				stopCurrentTask();
							}
        			}else{
        				 // resetTaskStatus works on its own new thread, while pendingCheck posts a
        				 // check for 150 ms later.
        				 resetTaskStatus(TingMp3DB.DownloadItemColumns.STATUS_PENDING);
        	             pendingCheck();
                    }
                }
            }
        }
    }

    /**
     * HandlerThread whose looper runs the controller's message handling.
     */
    class ControllerThread extends HandlerThread {
        public ControllerThread(String name) {
            super(name);
        }

        /**
         * getLooper waits until the started thread has prepared its looper, so this call must
         * follow start().
         */
        public synchronized Handler getHandler(Handler.Callback cb) {
            return new Handler(getLooper(), cb);
        }
    }

    /**
     * Called once from the constructor; afterwards mControllerHandler delivers every message to
     * handleMessage on this thread.
     */
    private void startLooper() {
        mControllerThread = new ControllerThread(TAG);
        mControllerThread.start();
        mControllerHandler = mControllerThread.getHandler(this);
    }

    /**
     * Every request runs on the one controller thread, so adds, pauses, deletes and checks never
     * overlap with each other.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Lowers the priority of the controller thread on each message.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        switch (msg.what) {
            case MESSAGE_TYPE_ADD:
                // When Config.DEBUG_FOR_MONKEY_ONLINE_ONLY is true, add requests are ignored.
                if (!Config.DEBUG_FOR_MONKEY_ONLINE_ONLY) {
                    if (checkAndInsertDLItem((BaiduMp3MusicFile) msg.obj, msg.arg1, msg.arg2)) {
                    	
                        // Only a successful single add gets the "added" toast; batch adds are
                        // reported by the batch method.
                        if (msg.arg2 == DOWNLOAD_SINGLE) {
                        	
                        	 Toast.makeText(mContext, R.string.add_to_download, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case MESSAGE_TYPE_QUIT:
                stopAllThread();
                break;
            case MESSAGE_TYPE_DELETE:
                deleteDownloadTask((Long) msg.obj,true);
                break;
            case MESSAGE_TYPE_PAUSE:
                pauseDownload(((Long) msg.obj).longValue());
                break;
            case MESSAGE_TYPE_PAUSE_ALL:
                pauseAll();
                break;

            case MESSAGE_TYPE_RESUME:
                resumeDownload(((Long) msg.obj).longValue());
                break;
            case MESSAGE_TYPE_CHECK_ALL:
                restoreAllDownload();
                break;
            case MESSAGE_TYPE_CHECK:
                checkStart();
                break;
        }
        // Returning true marks every message as handled.
        return true;
    }

    /**
     * Lazy singleton, synchronized on the class. The context of the first call is kept, and later
     * contexts are ignored.
     */
    public static synchronized DownloadController2 getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadController2(context);
        }
        return mInstance;
    }

    /*******************************************************************************************************************
     * Delete this item from database
     *
     * @param songid the song id
     */
    public void deleteDownloadTask(long songid, boolean notify) {
        // Ignores negative ids. Otherwise it cancels the task on this song, drops the entry, tells
        // listeners, deletes the .part file and the table row, and schedules a check for the next
        // entry.
        if (songid < 0) {
            return;
        }

        // mCurrentTask is read once; it is cleared only if no other task took its place while
        // cancel ran.
        DownloadTask currentTask = mCurrentTask;
        if (currentTask != null && currentTask.getSongid() == songid) {
            currentTask.cancel();
            if (mCurrentTask == currentTask) {
                mCurrentTask = null;
            }
        }

        String path = null;
        // 获得info对象
        DownloadInfo info = null;
        synchronized (mLocker) {
            info = mDownloadList.get(songid);
            int index = mList.indexOf(info);
            if (index >= 0) {
                mList.remove(index);
            }

            mDownloadList.remove(Long.valueOf(songid));
            notifyUiRefresh();

            if (info != null) {
                // Only the temporary file is removed. For a song with no in-memory entry the path
                // stays null and no file is touched, but its row is still deleted.
                path = DownloadHelper.generateFullPath(info.mFileName) + EXT_TEMP;

                if (mUserStatusListener != null) {
                    BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
                    bmmf.mId_1 = songid;
                    bmmf.mTrackName = info.mTrackTitle;

                    if (notify) {
                        mUserStatusListener.onStatusUpdate(bmmf, STATUS_DELETE_ONE_DOWNLOAD);
                    }

                    // mStatusListener writes the delete code to the row just before removeDbRecord
                    // deletes that row.
                    mStatusListener.onStatusUpdate(bmmf, STATUS_DELETE_ONE_DOWNLOAD);
                }
            }
        }

        removeFile(path);
        removeDbRecord(songid);

        pendingCheck();
    }

    /**
     * Empty paths and missing files do nothing, and delete failures are ignored.
     */
    private void removeFile(String path) {
        if (!StringUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes every row for the song id, whatever its quality or status.
     */
    private void removeDbRecord(long songid) {
        String where = "song_id=" + songid;
        try {
            mContext.getContentResolver().delete(TingMp3DB.DownloadItemColumns.getContentUri(), where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when a new row and an in-memory entry were created. The steps run in this
     * order: input, storage and network checks; a complete local file; an existing row; then the
     * insert.
     */
    public boolean checkAndInsertDLItem(BaiduMp3MusicFile bmmf, final int quality, int downloadType) {
        boolean success = false;
        boolean preCheck = preCheck(bmmf);
        if (!preCheck) {
            return success;
        }
        // 设置对应的品质
        bmmf.mQuality = quality;
        // The quality is written onto the caller's object before the file name is built from it.
        bmmf.mIsBatchDownload = (downloadType == DOWNLOAD_BATCH);

        String filename = DownloadHelper.generateFileName(bmmf.mArtistName, bmmf.mAlbumName, bmmf.mTrackName, quality);
        String fullpath = DownloadHelper.generateFullPath(filename);
        String temppath = fullpath + EXT_TEMP;
        File file = new File(fullpath);

        // A file that is present and known to the local library counts as done, and no row is
        // created.
        if (file.exists() && LocalController.isDownloaded(mContext, bmmf.mArtistName, bmmf.mAlbumName,
                bmmf.mTrackName, quality)) {
            // Batch adds report SUCCESS to status observers instead of showing a toast.
            if (downloadType != DOWNLOAD_SINGLE) {
                synchronized (mDownloadStatusListeners) {
                    for (DownloadStatusListener listener : mDownloadStatusListeners) {
                        listener.onStatusUpdate(bmmf, TingMp3DB.DownloadItemColumns.STATUS_SUCCESS);
                    }
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.already_downloaded, bmmf.mTrackName),
                        Toast.LENGTH_SHORT).show();
            }
            DownloadHelper.immediateDownload(bmmf, fullpath);
            new GetLyricImageTask(bmmf).execute();
            return success;
        }

        // 0 means an earlier finished row whose file exists; 1 means a row that is still queued or
        // has failed. Both refuse the add, and batch adds refuse silently.
        int result = checkItemExist(bmmf.mId_1, quality);
        if (result == 0) {
            if (downloadType == DOWNLOAD_SINGLE) {
                Toast.makeText(mContext, mContext.getString(R.string.already_downloaded, bmmf.mTrackName),
                        Toast.LENGTH_SHORT).show();
            }
            return success;
        } else if (result == 1) {
            if (downloadType == DOWNLOAD_SINGLE) {
                Toast.makeText(mContext, "'" + bmmf.mTrackName + "'" + "已存在下载队列中", Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        // 插入表
        Uri rowId = insertDownloadIntoDb(bmmf, filename, quality);

        if (rowId == null) {
            if (downloadType == DOWNLOAD_SINGLE) {
                Toast.makeText(mContext, "未能添加到下载队列，请重试", Toast.LENGTH_SHORT).show();
            }
            return success;

        }

        // parseId takes the id from the end of the returned URI, so one ending in /42 gives row id
        // 42.
        long id = ContentUris.parseId(rowId);
        long now = System.currentTimeMillis();
        
        
        // Paused batch adds start as RUNNING_PAUSED, so checkStart, which starts only PENDING
        // entries, skips them.
        int status = TingMp3DB.DownloadItemColumns.STATUS_PENDING; 
        if(bmmf.mIsDownLoadPause) {
        	status = TingMp3DB.DownloadItemColumns.STATUS_RUNNING_PAUSED;
        }
        				
        // Arguments follow the same order as in getDownloadInfo(Cursor): url, url_md, lyric_url
        // and postfix are empty, the save name is the full final path, visibility is 1, and the
        // byte counts start at 0.
        DownloadInfo info = new DownloadInfo((int) id, "", "", bmmf.mTrackName, bmmf.mArtistName, bmmf.mAlbumName,
                StringUtils.replace(bmmf.mSingerImage, " ", "%20"), StringUtils.replace(bmmf.mAlbumImage, " ", "%20"),
                "", EnvironmentUtilities.getTingDownloadPath(), filename,
                DownloadHelper.generateFullPath(filename), "", now, now, 1, 0,
                status, 0, 0, false, bmmf.mId_1, bmmf.mFrom, quality,
                bmmf.mSongDetailData, bmmf.mEqualizerType, bmmf.mReplayGainLevel, bmmf.mIsFavDownload, downloadType
                        == DOWNLOAD_BATCH);

        // The caller's object now points at the .part path the task will write to.
        bmmf.mPath = temppath;
        synchronized (mLocker) {
            mDownloadList.put(bmmf.mId_1, info);
            // New entries go to the head, so the newest add is the first candidate for checkStart.
            mList.add(0, info);
        }

        // Batch items are not announced one by one; the batch method sends one summary event.
        if (mUserStatusListener != null) {
            if (!bmmf.mIsBatchDownload) {
                mUserStatusListener.onStatusUpdate(bmmf, STATUS_ADD_TO_DOWNLOAD);
            }
        }

        new DownloadForMusicBox(bmmf.mId_1).start();

        pendingCheck();

        success = true;

        return success;

    }

    /**
     * Each failing check shows one toast and returns false. A null file, a negative id, and a copy
     * type "3" (download_wrong_copyright) are refused first. The storage and network checks then
     * follow, and && stops at the first one that fails.
     */
    private boolean preCheck(BaiduMp3MusicFile bmmf) {
        boolean result = false;

        if (bmmf == null) {
            Toast.makeText(mContext, R.string.download_no_link, Toast.LENGTH_SHORT).show();
        } else if (bmmf.mId_1 < 0) {
            Toast.makeText(mContext, R.string.download_wrong_info, Toast.LENGTH_SHORT).show();
        } else if ("3".equals(bmmf.mSongCopyType))
        {
            Toast.makeText(mContext, R.string.download_wrong_copyright, Toast.LENGTH_SHORT).show();
        } else if (checkSdCard() && checkNetwork()) {
            result = true;
        }

        return result;
    }

    /**
     * Duration 0 is Toast.LENGTH_SHORT.
     */
    private boolean checkNetwork() {
        boolean result = false;

        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.online_network_connect_error), 0).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Needs external storage mounted and the download directory present and writable; the log line
     * records those three values.
     */
    private boolean checkSdCard() {
        boolean sdcardIsOk = false;
        String status = Environment.getExternalStorageState();
        File dir = new File(EnvironmentUtilities.getTingDownloadPath());
        LogUtil.d(TAG, ">> " + status + ">>" + dir.exists() + "," + dir.canWrite());
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            ToastUtils.showShortToast(mContext, "很抱歉，SDCARD不可用");
        } else if (!dir.exists() || !dir.canWrite()) {
            ToastUtils.showShortToast(mContext, "当前目录已不存在，请重新设定");
        } else {
            sdcardIsOk = true;
        }
        return sdcardIsOk;
    }

    /**
     * Builds the new row, encoding spaces in image URLs as %20. Returns null when the provider
     * returns none or throws.
     */
    private Uri insertDownloadIntoDb(BaiduMp3MusicFile bmmf, String filename, int quality) {
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("album", bmmf.mAlbumName);
        values.put("album_img", StringUtils.replace(bmmf.mAlbumImage, " ", "%20"));
        values.put("artist", bmmf.mArtistName);
        values.put("singer_img", StringUtils.replace(bmmf.mSingerImage, " ", "%20"));
        values.put("track_title", bmmf.mTrackName);
        values.put("save_path", EnvironmentUtilities.getTingDownloadPath());

        values.put("file_name", filename);
        values.put("added_time", now);
        values.put("last_mod", now);
        
        // A paused batch add is stored as RUNNING_PAUSED, matching the status of its in-memory
        // entry.
        if(bmmf.mIsDownLoadPause) {
        	values.put("status", TingMp3DB.DownloadItemColumns.STATUS_RUNNING_PAUSED);
        }else {
        	values.put("status", TingMp3DB.DownloadItemColumns.STATUS_PENDING);
        }
        
        values.put("visibility", 1);

        values.put("song_id", bmmf.mId_1);
        values.put("song_from", bmmf.mFrom);
        values.put("quality", quality);
        values.put("equalizer_level", bmmf.mEqualizerType);
        values.put("replay_gain_level", bmmf.mReplayGainLevel);

        Uri rowId = null;
        try {
            rowId = mContext.getContentResolver().insert(TingMp3DB.DownloadItemColumns.getContentUri(), values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowId;
    }

    /**
     *
     * @param songid
     * @param quality
     * @return 0 is exist at local, 1 is exist in db list for not complete, -1 is not exist
     */
    private int checkItemExist(long songid, final int quality) {
        // Matches every row for the song, whatever its quality.
        StringBuilder where = new StringBuilder();
        where.append("song_id");
        where.append(" = ");
        where.append("'").append(songid).append("'");
        String[] cols = new String[] {
                "_id", "song_id", "artist", "album", "track_title", "status"
            };
        Cursor c = null;

        try {
            c = mContext.getContentResolver().query(TingMp3DB.DownloadItemColumns.getContentUri(), cols,
                    where.toString(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int result = -1;

        if (c != null) {
            // Only the first matching row is examined.
            c.moveToFirst();
        }

        if (c != null && c.getCount() > 0) {
            int status = c.getInt(c.getColumnIndexOrThrow("status"));
            // A finished row counts as a local copy only if the file for the requested quality
            // exists; if the file is missing, result stays -1 and the song can be downloaded
            // again.
            if (DownloadHelper.isStatusSuccess(status)) {
                String artist = c.getString(c.getColumnIndexOrThrow("artist"));
                String album = c.getString(c.getColumnIndexOrThrow("album"));
                String track_name = c.getString(c.getColumnIndexOrThrow("track_title"));

                String fullName = DownloadHelper.generateFullPath(DownloadHelper.generateFileName(artist, album,
                        track_name, quality));

                File file = new File(fullName);
                if (file.exists()) {
                    result = 0;
                }
            } else if (DownloadHelper.isStatusInformational(status)) {
                result = 1;
            } else if (DownloadHelper.isStatusError(status)) {
                result = 1;
            }
        }

        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Sets the status and last_mod time on every row for the song id; failures are logged and
     * ignored.
     */
    private void updateDownloadInfoInDb(long songid, int status) {
        long time = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("last_mod", time);

        String where = "song_id=" + songid;

        try {
            mContext.getContentResolver().update(TingMp3DB.DownloadItemColumns.getContentUri(), cv, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the shared entry object, so changes the caller makes are visible to the controller.
     */
    public DownloadInfo getDownloadInfo(long songid) {
        synchronized (mLocker) {
            return mDownloadList.get(songid);
        }
    }

    /**
     * Returns the live synchronized list, not a copy; per Collections.synchronizedList, iterating
     * it needs the list's own lock.
     */
    public List<DownloadInfo> getDownloadList() {
        return mList;
    }

    private static ArrayList<DownloadInfo> sortByAddTime(ArrayList<DownloadInfo> list, boolean Big2Small) {
        int size = list.size();
        if ((size > 1)) {
            for (int i = 0; i < size - 1; i++) {
                for (int j = 0; j < size - 1 - i; j++) {
                    boolean isBig2Small;

                    DownloadInfo item1 = list.get(j);
                    DownloadInfo item2 = list.get(j + 1);

                    if (item1.mAddedTime > item2.mAddedTime) {
                        isBig2Small = true;
                    } else {
                        isBig2Small = false;
                    }

                    if (!Big2Small) {
                        isBig2Small = !isBig2Small;
                    }

                    if (isBig2Small) {
                        list.set(j, item2);
                        list.set(j + 1, item1);
                    }
                }
            }
            return list;
        }

        return list;
    }

    /**
     * Loads only when the map is empty. Returns true whenever a cursor was obtained, even an empty
     * one.
     */
    private boolean loadDownloadList() {
        boolean result = false;
        if (mDownloadList == null || mDownloadList.isEmpty()) {

            String sortOrder = "added_time DESC";
            // Rows whose status is 200 are excluded; the rest arrive newest first by added_time
            // and are appended to mList in that order.
            String where = "status!=200";

            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(TingMp3DB.DownloadItemColumns.getContentUri(), null,
                        where, null, sortOrder);
                if (cursor == null) {
                    LogUtil.d("+++update thread get null cursor!!");
                } else {
                    cursor.moveToFirst();
                    boolean isAfterLast = false;

                    isAfterLast = cursor.isAfterLast();
                    synchronized (mLocker) {
                        while (!isAfterLast) {
                            DownloadInfo di = getDownloadInfo(cursor);
                            // Null entries (finished byte counts) and song ids already loaded are
                            // skipped, so the newest row for each song wins.
                            if (di != null && !mDownloadList.containsKey(di.mSongId)) {
                                mDownloadList.put(di.mSongId, di);
                                mList.add(di);
                            }
                            cursor.moveToNext();
                            isAfterLast = cursor.isAfterLast();
                        }
                    }

                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Maps one cursor row to an entry; it returns null for a null cursor or for a row whose bytes
     * show a complete file.
     */
    private DownloadInfo getDownloadInfo(Cursor cursor) {

        if (cursor == null) {
            return null;
        }

        int monitorStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        // Used when replay_gain_level is empty or does not parse as a number.
        double replay_gain_level = 1.77;
        String replayGainLevelStr = cursor.getString(cursor
                .getColumnIndexOrThrow("replay_gain_level"));
        try {
            if (!StringUtils.isEmpty(replayGainLevelStr)) {
                replay_gain_level = Double.parseDouble(replayGainLevelStr);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        DownloadInfo di = new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("url")),
                cursor.getString(cursor.getColumnIndexOrThrow("url_md")),
                cursor.getString(cursor.getColumnIndexOrThrow("track_title")),
                cursor.getString(cursor.getColumnIndexOrThrow("artist")),
                cursor.getString(cursor.getColumnIndexOrThrow("album")),
                cursor.getString(cursor.getColumnIndexOrThrow("singer_img")),
                cursor.getString(cursor.getColumnIndexOrThrow("album_img")),
                cursor.getString(cursor.getColumnIndexOrThrow("lyric_url")),
                cursor.getString(cursor.getColumnIndexOrThrow("save_path")),
                cursor.getString(cursor.getColumnIndexOrThrow("file_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("save_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("postfix")),
                cursor.getLong(cursor.getColumnIndexOrThrow("added_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("last_mod")),
                cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
                cursor.getInt(cursor.getColumnIndexOrThrow("control")), monitorStatus,
                cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes")),
                cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes")),
                (cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1),
                cursor.getLong(cursor.getColumnIndexOrThrow("song_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("song_from")),
                cursor.getInt(cursor.getColumnIndexOrThrow("quality")), null,
                cursor.getInt(cursor.getColumnIndexOrThrow("equalizer_level")), replay_gain_level,
                cursor.getInt(cursor.getColumnIndexOrThrow("is_favdownload")) == 1, false

        );
        
        // Fresh entries have no active thread.
        di.mHasActiveThread = false;
        // For example 5000 of 5000 bytes is dropped, while 0 of 0 or 3000 of 5000 is kept.
        if (di.mCurrentBytes == di.mTotalBytes && di.mCurrentBytes > 0) {
            // 已下载完整的记录不再加入下载列表
            di = null;
        }

        return di;
    }

    /*********************************************************************************************************************/

    /**
     * 当前任务
     */
    DownloadTask mCurrentTask;

    public boolean isTaskRunning = false;

    List<DownloadInfo> tmpRungingList = new ArrayList<DownloadInfo>();
    List<DownloadInfo> tmpWattingList = new ArrayList<DownloadInfo>();

    /**
     * Synchronized on the controller object. If any entry is running according to DownloadHelper,
     * it does nothing. With no network, every entry becomes NETWORK_NOAVAILABLE. Otherwise the
     * first PENDING entry in mList order is started.
     */
    synchronized void checkStart() {
        LogUtil.d(TAG, "checkStart");
        try {
            boolean hasWaitItem = false;
            for (DownloadInfo info : mList) {
                if (DownloadHelper.isStatusRunning(info.mStatus)) {
                    hasWaitItem = true;
                    break;
                }
            }

            if (!hasWaitItem) {
                if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                    for (DownloadInfo info : mList) {
                        info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_NETWORK_NOAVAILABLE;
                    }
                    notifyUiRefresh();
                    return;
                }

                // 启动第一个等待中的任务
                for (DownloadInfo info : mList) {
                    // Only PENDING entries start; paused, canceled, error and NETWORK_NOAVAILABLE
                    // entries wait until something sets them back to PENDING.
                    if (info.mStatus == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
                        stopCurrentTask();
                        // Marked READING before the task reports anything, so the UI shows the
                        // change at once.
                        info.mStatus = TingMp3DB.DownloadItemColumns.STATUS_READING;
                        notifyUiRefresh();
                        startTask(info);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The target path is rebuilt from artist, album, title and quality. Integer.parseInt throws on
     * a non-numeric mBitRate; when called from checkStart, that exception is caught there and
     * logged.
     */
    DownloadTask createDownloadTask(DownloadInfo info) {
        BaiduMp3MusicFile bFile = createBaiduMp3MusicFile(info);
        String filename = DownloadHelper.generateFileName(info.mArtist, info.mAlbum, info.mTrackTitle, info.mQuality);
        String filepath = DownloadHelper.generateFullPath(filename) + EXT_TEMP;
        DownloadTask task = new DownloadTask(mContext, bFile, filepath, Integer.parseInt(info.mBitRate), info);

        // All callbacks are attached before start, so the task's first report reaches the
        // controller.
        task.setProgressListener(mProgressListener);
        task.setErrorListener(mErrorListener);
        task.setStatusListener(mStatusListener);

        task.setErrorDeleteListener(mErrorDeleteListener);

        return task;
    }

    /**
     * Cancels any previous task first, so the controller holds at most one current task.
     */
    void startTask(DownloadInfo info) {
        // 开始线程
        stopCurrentTask();
        Log.i("sample_download", "开始下载 －－－ 》 " + info.mTrackTitle);
        mCurrentTask = createDownloadTask(info);
        mCurrentTask.start();
        UIMain uiMain = UIMain.getUIMain();
        // The notification is started only when a UIMain instance exists.
        if (uiMain != null) {
            uiMain.getDownloadNotificationManager().startDownloadNotification();
        }

    }

    /**
     * 停止当前任务
     */
    void stopCurrentTask() {
        // Cancels the task and clears the reference; cancel runs the task's own stop logic.
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        mCurrentTask = null;

    }

    /**
     * Leaves the current task alone when it is working on a different song.
     */
    void stopTaskBySongid(long songid) {
        if (mCurrentTask != null && mCurrentTask.getSongid() == songid) {
            stopCurrentTask();
        }

    }

    /**
     * 标记为暂停下载
     *
     * @param info DownloadInfo
     */
    void pauseDownload(DownloadInfo info) {
        // The entry must be in mList: otherwise indexOf returns -1 and get(-1) throws
        // IndexOutOfBoundsException. The lookup uses equals.
        int index = mList.indexOf(info);
        DownloadInfo entry = mList.get(index);
        entry.mStatus = TingMp3DB.DownloadItemColumns.STATUS_PENDING_PAUSED;
    }

    /**
     * 标记为等待下载
     *
     * @param info DownloadInfo
     */
    void toWaitDownload(DownloadInfo info) {
        // Same lookup and precondition as pauseDownload(DownloadInfo); sets PENDING.
        int index = mList.indexOf(info);
        DownloadInfo entry = mList.get(index);
        entry.mStatus = TingMp3DB.DownloadItemColumns.STATUS_PENDING;
    }

    /**
     * Debounces checks: removing any queued CHECK message leaves at most one, so several calls
     * within 150 ms run checkStart once, 150 ms after the last call.
     */
    void pendingCheck() {
        mControllerHandler.removeMessages(MESSAGE_TYPE_CHECK);
        mControllerHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_CHECK, 150);

    }

    /**
     * 通知UI刷新
     */
    void notifyUiRefresh() {
        // Tells the single refresh callback, if one is set, with a null argument.
        if (mRefreshCallback != null) {
            mRefreshCallback.onRefresh(null);
        }
    }

    /**
     * A single UI callback; setting a new one replaces the old.
     */
    DownloadRefreshCallback mRefreshCallback;

    public void setDownloadRefreshCallBack(DownloadRefreshCallback callBack) {
        mRefreshCallback = callBack;
    }

    /**
     * Applies the status to every entry on a new thread under mLocker, so the caller returns
     * before the change is made; exceptions inside the loop are ignored.
     */
    public void resetTaskStatus(final int status) {

        new Thread() {
            public void run() {
                synchronized (mLocker) {
                    try {
                        for (DownloadInfo info : mList) {
                        	 info.mStatus = status;
                        }
                        notifyUiRefresh();
                    } catch (Exception e) {
                    }
                }
            }
        }.start();

    }

}
