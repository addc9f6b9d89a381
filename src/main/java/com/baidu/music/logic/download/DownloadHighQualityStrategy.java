/*
 * Runs a song-download flow: it shows a dialog for picking an audio quality, checks local copies,
 * login and network, then fetches download details on a worker thread and queues the song.
 * startDownloadStrategy builds the option rows in mArrayList and opens the chooser; row clicks set
 * mCurrentDownloadQuality, and the download button leads to onDownLoadSong, then
 * performQualityDownload, then insertToDownloadList. insertToDownloadList starts a
 * DownloadDetaiGetter thread, which posts its result to mDownloadHandler. The handler runs on the
 * thread that built this object and passes the filled item to DownloadController2. The chooser,
 * the selected quality and the current item are fields shared by these callbacks.
 */
package com.baidu.music.logic.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.account.AccountProxy;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.ItemData;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.DownloadEntry;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicCharge;
import com.baidu.music.logic.model.MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.sapi.LoginActivity;
import com.baidu.music.ui.setting.DirSelectActivity;
import com.baidu.music.ui.songRecognition.activity.SongRecognitionActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

public class DownloadHighQualityStrategy {

    protected static final String TAG = "DownloadHighQuality";

    /**
     * Message code the worker thread uses when posting results to mDownloadHandler; the handler
     * ignores any other code.
     */
    private static final int DATA_TYPE_FOR_SONG_DOWNLOAD = 10000;

    private Activity mActivity;

    /**
     * Two places set this back to null: the dismiss listener and the first button handler. Every
     * other use checks it for null before dismissing.
     */
    private Dialog mChooseBitRateDialog;

    // 当前下载项
    private BaiduMp3MusicFile mDownloadItem;

    // 是否具有高品质
    private boolean mHaveHighQuality;

    /**
     * Static, so all instances share it. The cover confirm and cancel listeners dismiss whichever
     * confirm dialog was built last by any instance.
     */
    private static Dialog mConfirmDialog;

    public AccountProxy mBaiduAccountProxy;

    /**
     * Saved with mNeedDownloadItem before an async token request, so the token callback queues the
     * item and quality that were current when the request started.
     */
    private int mNeedDownloadType = 0;

    private BaiduMp3MusicFile mNeedDownloadItem;

    public DownloadHighQualityStrategy(Activity activity) {
        mActivity = activity;
        // The account proxy is built once per strategy and is only used for the async token
        // request during login.
        mBaiduAccountProxy = new AccountProxy(activity);
    }

    /**
     * Drops the activity reference. Only the path button click and the final show step in
     * chooseQuality test for null before using it.
     */
    public void releaseActivity() {
        mActivity = null;
    }

    /**
     * Handles the token request. A non-empty token is saved as the user's BDUSS, and then the
     * saved item is queued at the saved quality as a non-favourite download. An empty token queues
     * nothing. The chooser is dismissed in both cases.
     */
    AccountProxy.TokenCallback mTokenCallback = new AccountProxy.TokenCallback() {

        @Override
        public void callBack(String token) {
            if (!TextUtils.isEmpty(token)) {
                PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                pc.setUserBduss(token);
                insertToDownloadList(mNeedDownloadItem, mNeedDownloadType, false);
                if (mNeedNotify && mActivity instanceof SongRecognitionActivity) {
                    ((SongRecognitionActivity) mActivity).notifyDownloadEnableChanged();
                }
            }

            if (mChooseBitRateDialog != null) {
                mChooseBitRateDialog.dismiss();
            }
        }
    };

    /**
     * Favourite downloads skip the login check. A non-favourite item with mCharge 1 and no
     * logged-in user queues nothing here: it either requests a token, whose callback does the
     * queuing, or opens LoginActivity. Every other case queues the download at once.
     */
    private void performQualityDownload() {
        if (!mIsFavDownload) {
            if (mDownloadItem.mCharge == 1 && LoginHelper.isNotLogin()) {// 需要登录才能下载
                if (TingApplication.isBaiduSystem()) {
                    mNeedDownloadType = mCurrentDownloadQuality;
                    mNeedDownloadItem = mDownloadItem;
                    if (mBaiduAccountProxy != null) {
                        try {
                            // Any Error or Exception thrown by the token request is caught and
                            // dropped, which leaves nothing queued.
                            mBaiduAccountProxy.getTokenAsync("com.baidu", mTokenCallback);
                        } catch (Error e) {
                        } catch (Exception e) {
                        }
                    }
                } else {
                    Intent intent = new Intent(mActivity, LoginActivity.class);
                    // Request code 4 is returned to the host activity's onActivityResult. No
                    // download is queued on this path.
                    mActivity.startActivityForResult(intent, 4);
                }
            } else {
                insertToDownloadList(mDownloadItem, mCurrentDownloadQuality, mIsFavDownload);
            }
        } else {
            insertToDownloadList(mDownloadItem, mCurrentDownloadQuality, mIsFavDownload);
        }
        // The chooser is dismissed in every branch, including after login has been started.
        if (mChooseBitRateDialog != null) {
            mChooseBitRateDialog.dismiss();
        }
    }

    /**
     * 让用户选择是否要下载高品质的音乐
     * 
     * @param item
     * @param iFavDownload
     */
    @SuppressLint("NewApi")
    private synchronized void chooseQuality(BaiduMp3MusicFile item, boolean iFavDownload) {
        // 如果已经显示了对话框，应该先去掉
        if (mChooseBitRateDialog != null && mChooseBitRateDialog.isShowing()) {
            mChooseBitRateDialog.dismiss();
        }

        // Clearing and reusing the list keeps the item click listener and the dialog's adapter
        // pointed at the same rows.
        if (mArrayList != null) {
            mArrayList.clear();
        } else {
            mArrayList = new ArrayList<ItemData>();
        }
        // Rows are added in the order super-high (2), high (1), normal (0), and a row is
        // preselected when it matches the saved bitrate. Example: saved bitrate 1 with all three
        // rates present gives super-high unselected, high selected with quality 1, and normal
        // unselected because isselect is true. With saved bitrate 2 and only high and normal
        // present, nothing matches first, so normal is selected and the quality becomes 0.
        int bitrate = PreferencesController.getInstance().getChooseBitRate();
        boolean have_super_high = QualityChargeController.isQualityExsit(item.mAllRates, 2);
        boolean have_high = QualityChargeController.isQualityExsit(item.mAllRates, 1);
        boolean have_normal = QualityChargeController.isQualityExsit(item.mAllRates, 0);
        boolean isselect = false;
        if (have_super_high) {
            if (bitrate == 2) {
                isselect = true;
                mCurrentDownloadQuality = 2;
                mArrayList.add(createSuperHighQualityItem(item, iFavDownload, true));
            } else {
                mArrayList.add(createSuperHighQualityItem(item, iFavDownload, false));
            }
        }
        if (have_high) {
            if (bitrate == 1) {
                isselect = true;
                mCurrentDownloadQuality = 1;
                mArrayList.add(createHighQualityItem(item, iFavDownload, true));
            } else {
                mArrayList.add(createHighQualityItem(item, iFavDownload, false));
            }
        }
        if (have_normal) {
            // Normal is the fallback selection whenever no higher row matched the saved bitrate.
            if (bitrate == 0 || !isselect) {
                mArrayList.add(createNormalQualityItem(item, iFavDownload, true));
                mCurrentDownloadQuality = 0;
            } else {
                mArrayList.add(createNormalQualityItem(item, iFavDownload, false));
            }
        }
        // When mAllRates lists none of the three qualities, one selected normal row is added so
        // the dialog is never empty. mCurrentDownloadQuality keeps its earlier value in this case.
        if (mArrayList.size() == 0) {
            mArrayList.add(createNormalQualityItem(item, iFavDownload, true)); 
        }
        Log.e("dhqs", "chooseQuality >>>>" + mChooseBitRateDialog + ">>>");
        // The row click listener only changes the selection. The first button dismisses and clears
        // the dialog, and the second button runs onDownLoadSong.
        mChooseBitRateDialog = DialogUtils.getChooseBitRateDialog(mActivity,
                mActivity.getString(R.string.choose_bitrate_title),
                mArrayList, mBitRateItemClickListener, new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        if (mChooseBitRateDialog != null)
                            mChooseBitRateDialog.dismiss();
                        mChooseBitRateDialog = null;
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) { 
                        onDownLoadSong();
                    }

                });

        ImageButton set = (ImageButton) mChooseBitRateDialog.findViewById(R.id.set);
        // Kept in a field so mPreferenceListener can update the shown path while the dialog is
        // open.
        currentPath = (TextView) mChooseBitRateDialog.findViewById(R.id.downloadpath);
        currentPath.setText(PreferencesController.getInstance().getDownloadPath());

        set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The directory picker opens only when checkSdCard accepts the storage state and
                // the activity reference is still set.
                if (checkSdCard()) {
                    if (mActivity != null) {
                        Intent intent = new Intent(mActivity, DirSelectActivity.class);
                        mActivity.startActivity(intent);
                    }
                }
            }

        });

        // The preference listener is registered only when the dialog shows, and only on API 8 and
        // above. The dismiss listener always tries to remove it.
        if (Build.VERSION.SDK_INT >= 8) {
            mChooseBitRateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                
                @Override
                public void onShow(DialogInterface dialog) {
                    PreferencesController.getInstance().addListener(mPreferenceListener);
                    
                }
            });
        }
        // Runs on every dismiss path (cancel button, download, token callback, external calls). It
        // clears the field so later null checks see no dialog.
        mChooseBitRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mChooseBitRateDialog = null;
                PreferencesController.getInstance().removeListener(mPreferenceListener);
                
            }
        });

        // Skips showing when the host activity is gone or finishing, so the dialog is built but
        // never displayed.
        if (mActivity != null && !mActivity.isFinishing())
            mChooseBitRateDialog.show();
    }
    TextView currentPath;
    /**
     * Returns false and shows a toast when external storage is shared, unmounted or removed. Every
     * other state, such as mounted or read-only, returns true.
     */
    private boolean checkSdCard() {
        boolean ret = true;
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_SHARED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
            ret = false;
            Toast.makeText(mActivity, "很抱歉，SDCARD不可用", Toast.LENGTH_SHORT).show();
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            ret = false;
            Toast.makeText(mActivity, "很抱歉，SDCARD已移除", Toast.LENGTH_SHORT).show();
        }
        return ret;
    }
    
    /**
     * Saves the chosen quality as the new preferred bitrate, so the next chooser preselects it. A
     * value outside 0, 1 and 2 leaves the preference unchanged. An empty row list does nothing.
     */
    public void onDownLoadSong() {
        if (mArrayList != null && mArrayList.size() != 0) {
            if (2 == mCurrentDownloadQuality) {
                PreferencesController.getInstance().setChooseBitRate(2);
            }
            if (1 == mCurrentDownloadQuality) {
                PreferencesController.getInstance().setChooseBitRate(1);
            }
            if (mCurrentDownloadQuality == 0) {
                PreferencesController.getInstance().setChooseBitRate(0);
            }
            
            //判断当前下载的歌曲是否已经下载
            if (LocalController.isDownloaded(TingApplication.getAppContext(),
                    mDownloadItem.mArtistName, mDownloadItem.mAlbumName, mDownloadItem.mTrackName,
                    mCurrentDownloadQuality)) {
                // The song already exists locally at this quality, so only a toast is shown and
                // nothing is queued.
                Toast.makeText(
                        TingApplication.getAppContext(),
                        TingApplication.getAppContext()
                                .getString(R.string.already_downloaded,
                                        mDownloadItem.mTrackName),
                        Toast.LENGTH_SHORT).show();
            } else {
                // A non-empty name means a local file of the same song exists at a different
                // quality. The user is then asked to confirm before the download goes ahead, and
                // the chooser is closed.
                String coverSongName = DownloadHelper.getOtherQualityFileExist(mDownloadItem.mId_1, mDownloadItem.mArtistName, mDownloadItem.mAlbumName, mDownloadItem.mTrackName, mCurrentDownloadQuality);
                if (!StringUtils.isEmpty(coverSongName)) {
                    mConfirmDialog = DialogUtils.getMessageDialog(
                            mActivity,
                            "下载确认",
                            TingApplication.getAppContext().getString(
                                    R.string.download_cover_commit),
                            mCoverConfirmListenr, mCoverCancelListenr);
                    if (mActivity != null && !mActivity.isFinishing())
                        mConfirmDialog.show();

                    if (mChooseBitRateDialog != null) {
                        mChooseBitRateDialog.dismiss();
                    }
                } else {
                    performQualityDownload();
                }
            }
        }
    }

    /**
     * Confirming the cover prompt continues with the normal download path (login check and
     * queuing), then closes the prompt.
     */
    private View.OnClickListener mCoverConfirmListenr = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performQualityDownload();
            if (mConfirmDialog != null)
                mConfirmDialog.dismiss();
        }
    };
    /**
     * Cancelling only closes the prompt; nothing is queued.
     */
    private View.OnClickListener mCoverCancelListenr = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mConfirmDialog != null)
                mConfirmDialog.dismiss();
        }
    };

    /**
     * Rows backing the chooser; the item click listener indexes into it by adapter position.
     */
    ArrayList<ItemData> mArrayList = new ArrayList<ItemData>();

    /**
     * Ignores clicks on null rows and on non-clickable rows (qualities already downloaded).
     * Otherwise it clears every selection, selects the clicked row and takes its mType as the
     * download quality. The shared adapter in DialogUtils is then refreshed so the check marks
     * redraw.
     */
    private android.widget.AdapterView.OnItemClickListener mBitRateItemClickListener = new android.widget.AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mArrayList == null || mArrayList.size() == 0) {
                return;
            }
            if (mArrayList.get(position) == null || !mArrayList.get(position).mClickable) {
                return;
            }
            for (int i = 0; i < mArrayList.size(); i++) {
                mArrayList.get(i).mSelect = false;
            }

            mArrayList.get(position).mSelect = true;
            mCurrentDownloadQuality = mArrayList.get(position).mType;
            if (DialogUtils.mChooseBitRateAdapter != null) {
                DialogUtils.mChooseBitRateAdapter.notifyDataSetChanged();
            }
            
        }
    };
    
    /**
     * Quality code 0, 1 or 2, shared by preselection, row clicks, onDownLoadSong,
     * performQualityDownload and downloadQualityItem.
     */
    private int mCurrentDownloadQuality = 0;

    /**
     * Only the four-argument startDownloadStrategy sets this. Later calls through the
     * three-argument overload keep the last value.
     */
    private boolean mNeedNotify = false;

    /**
     * Refreshes the path label when the download-path key changes, for example after the user
     * picks a folder in DirSelectActivity.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if ("setting_download_path".equals(key)) {
				currentPath.setText(PreferencesController.getInstance().getDownloadPath());
            }
		}
	};

    /**
     * The row is clickable only when no local copy exists at quality 2. A downloaded row gets the
     * downloaded marker. A non-favourite row gets the pay note when mCharge is 1 or 2, and
     * favourite downloads get no suffix. Example: mCharge 2 marks only this row as paid, because
     * the high and normal rows check for 1 alone.
     */
    public ItemData createSuperHighQualityItem(BaiduMp3MusicFile item, boolean iFavDownload,boolean isSelect) {
        ItemData itemdata = new ItemData();
        itemdata.mType = 2;
        itemdata.mSelect = isSelect;
        itemdata.mClickable = !LocalController.isDownloaded(TingApplication.getAppContext(),
                item.mArtistName, item.mAlbumName, item.mTrackName, 2); 
        String mPostFix = "";
        if (!itemdata.mClickable) {
            mPostFix = "（已下载）";
        } else if (!iFavDownload) {
            if (item.mCharge == 2 || item.mCharge == 1) {
                mPostFix = mActivity.getString(R.string.need_pay);
            } else {
                mPostFix = "";
            }
        }
        itemdata.mTitle = mActivity.getString(R.string.high_quality_super) + mPostFix;
        return itemdata;
    }

    /**
     * Same rules as the super-high row but at quality 1; the pay note appears only for mCharge 1.
     */
    public ItemData createHighQualityItem(BaiduMp3MusicFile item, boolean iFavDownload,boolean isSelect) {
        ItemData itemdata = new ItemData();
        itemdata.mType = 1;
        itemdata.mSelect = isSelect;
        itemdata.mClickable = !LocalController.isDownloaded(TingApplication.getAppContext(),
                item.mArtistName, item.mAlbumName, item.mTrackName, 1);
        String mPostFix = "";
        if (!itemdata.mClickable) {
            mPostFix = "（已下载）";
        } else if (!iFavDownload) {
            if (item.mCharge == 1) {
                mPostFix = mActivity.getString(R.string.need_pay);
            } else {
                mPostFix = "";
            }
        }
        itemdata.mTitle = mActivity.getString(R.string.high_quality) + mPostFix;
        return itemdata;
    }

    public ItemData createNormalQualityItem(BaiduMp3MusicFile item, boolean iFavDownload,boolean isSelect) {
        String mPostFix = "";
        ItemData itemdata = new ItemData();
        itemdata.mType = 0;
        itemdata.mSelect = isSelect;
        // This row checks the local copy with the activity as context, while the other two rows
        // use the application context.
        itemdata.mClickable = !LocalController.isDownloaded(mActivity,item.mArtistName, item.mAlbumName, item.mTrackName, 0);
                
        if (!itemdata.mClickable) {
            mPostFix = "（已下载）";
        } else if (!iFavDownload) {
            if (item.mCharge == 1) {
                mPostFix = mActivity.getString(R.string.need_pay);
            } else {
                mPostFix = "";
            }
        }
        itemdata.mTitle = mActivity.getString(R.string.normal_quality_1) + mPostFix;
        return itemdata;
    }

    /**
     * Safe to call when no chooser exists or it is already hidden.
     */
    public void dissmissChooseBitRateDialog() {
        if (mChooseBitRateDialog != null && mChooseBitRateDialog.isShowing()) {
            mChooseBitRateDialog.dismiss();
        }
    }
    
    /**
     * Queues the current item at the current quality directly, skipping the already-downloaded,
     * cover and login checks in onDownLoadSong.
     */
    public void downloadQualityItem() {    
        if (mDownloadItem != null) {        
            insertToDownloadList(mDownloadItem, mCurrentDownloadQuality, mIsFavDownload);
            mChooseBitRateDialog.dismiss();
        }
    }

    private boolean mIsFavDownload = false;

    public void startDownloadStrategy(BaiduMp3MusicFile item, boolean haveHighQuality, boolean isFavDownload) {
        // Only an item with a positive song id opens the chooser; anything else shows a
        // not-supported toast. The stored high-quality flag does not affect the rows, which come
        // from item.mAllRates.
        if (item != null && item.mId_1 > 0) {
            mDownloadItem = item;
            mHaveHighQuality = haveHighQuality;
            mIsFavDownload = isFavDownload;
            chooseQuality(item, mIsFavDownload);
        } else {
            Toast.makeText(mActivity, "该歌曲暂不支持下载", Toast.LENGTH_SHORT).show();
        }
    }
    
    public void startDownloadStrategy(BaiduMp3MusicFile item, boolean haveHighQuality,
            boolean favdownload, boolean needNotify) {

        // Sets whether the host activity, if it is a SongRecognitionActivity, is told that
        // download availability changed once a download is queued.
        mNeedNotify = needNotify;
        startDownloadStrategy(item, haveHighQuality, favdownload);
    }

    /**
     * 下载内容至下载列表
     * 
     * @param downloadItem
     * @param quality
     * @param isFavDownload
     */
    public void insertToDownloadList(BaiduMp3MusicFile downloadItem, int quality,
            boolean isFavDownload) {
        // Without a network, only a failure toast is shown and no thread starts. On any connection
        // type other than 2, a notice toast is shown but the download still proceeds.
        if (!NetworkHelpers.isNetworkAvailable(mActivity)) {
            ToastUtils.showNetFailToast(mActivity);
        } else {
            int connType = NetworkHelpers.getConnectType(TingApplication.getAppContext());
            /* 非WiFi环境需要提示 */
            if (connType != 2) {
                Toast.makeText(
                        TingApplication.getAppContext(),
                        TingApplication.getAppContext().getString(
                                R.string.download_add_success_notwifi), Toast.LENGTH_SHORT).show();

            }

            // 获取下载链接
            DownloadDetaiGetter ddg = new DownloadDetaiGetter(downloadItem, quality,
                    downloadItem.mId_1, isFavDownload, false);
            ddg.start();

            // The host is notified right after the fetch thread starts, before the download
            // details arrive.
            if (mNeedNotify && mActivity instanceof SongRecognitionActivity) {
                ((SongRecognitionActivity) mActivity).notifyDownloadEnableChanged();
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object; result handling runs on that thread.
     */
    protected Handler mDownloadHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case DATA_TYPE_FOR_SONG_DOWNLOAD: {
                    SongDownloadDetail sdd = null;
                    if (message.obj != null) {
                        sdd = (SongDownloadDetail) message.obj;
                    }

                    if (sdd != null) {
                        DownloadEntry entry = sdd.mSongDetailData;
                        LogUtil.d(TAG, "entry error : " + (entry != null ? entry.getErrorCode() : null));
                        // A null entry or error code -1 counts as a fetch failure. A usable entry
                        // fills in the item and queues it. Any other entry reports its error code,
                        // together with the charge URL and message when charge information is
                        // present.
                        if (entry != null && entry.getErrorCode() != -1) {
                            if (entry.isAvailable()) {

                                DownloadController2 dc = DownloadController2
                                        .getInstance(TingApplication.getAppContext());
                                sdd.mBmmf.mSongDetailData = entry;
                                Music music = entry.getMusic();
                                MusicFile file = entry.getMusicFile();
                                if (entry != null) {
                                    // Copies the resolved file link and lyric link onto the item
                                    // that will be queued.
                                    sdd.mBmmf.mRealUrl = file.mFileLink;
                                    sdd.mBmmf.mLyricLink = music.mLrcLink;
                                    if (!TextUtil.isEmpty(music.mCopyType)) {
                                        sdd.mBmmf.mSongCopyType = music.mCopyType;
                                    }
                                    // Album image priority is radio picture, then big picture,
                                    // then artist avatar, then null.
                                    if (!StringUtils.isEmpty(music.mPicRadio)) {
                                        // 优先使用radio模式的截图
                                        sdd.mBmmf.mAlbumImage = music.mPicRadio;
                                    } else if (!StringUtils.isEmpty(music.mPicBig)) {
                                        sdd.mBmmf.mAlbumImage = music.mPicBig;
                                    } else if (!StringUtils.isEmpty(music.mArtistAvatar)) {
                                        sdd.mBmmf.mAlbumImage = music.mArtistAvatar;
                                    } else {
                                        sdd.mBmmf.mAlbumImage = null;
                                    }

                                    // Names are filled only when empty, so names supplied by the
                                    // caller are kept.
                                    if (StringUtils.isEmpty(sdd.mBmmf.mTrackName)) {
                                        sdd.mBmmf.mTrackName = music.mTitle;
                                    }
                                    if (StringUtils.isEmpty(sdd.mBmmf.mAlbumName)) {
                                        sdd.mBmmf.mAlbumName = music.mAlbumTitle;
                                    }
                                    if (StringUtils.isEmpty(sdd.mBmmf.mArtistName)) {
                                        sdd.mBmmf.mArtistName = music.mArtist;
                                    }
                                    sdd.mBmmf.mEqualizerType = music.mEqualizerType;
                                    sdd.mBmmf.mReplayGainLevel = file.mReplayGainLevel;
                                    sdd.mBmmf.mAlbumNo = music.mAlbumNo;
                                }

                                // The quality and favourite flag come from the fetch result, not
                                // from the strategy's current fields, which may have changed since
                                // the fetch started.
                                dc.insertToDownloadList(sdd.mBmmf, sdd.mQuality, sdd.mIsFavDownload);
                            } else {
                                MusicCharge charge = entry.getMusicCharge();
                                if (charge != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("error_url_detail", charge.mUrl);
                                    bundle.putString("error_notify_messgae", charge.mMsg);
                                    bundle.putInt("error_type", entry.getErrorCode());

                                    // The error code is passed both directly and inside the
                                    // bundle, along with the charge URL and message.
                                    DownloadHelper.handleErrorMessage(entry.getErrorCode(), bundle);

                                } else {
                                    DownloadHelper.handleErrorMessage(entry.getErrorCode(), null);
                                }
                            }

                        } else {
                            // 下载失败
                            LogUtil.d("fail to get song detail.");
                            // Reported with code -1 as a generic failure.
                            DownloadHelper.handleErrorMessage(-1, null);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * One-shot worker that makes a blocking fetch of a song's download details and posts them
     * back. The cancel flag is checked before the fetch and again before posting.
     */
    private class DownloadDetaiGetter extends Thread {
        private int mQuality;

        long mSongId;

        private BaiduMp3MusicFile mBmmf;

        boolean mCancel = false;

        boolean mIsFavDownload;

        boolean mIsBatchDownload = false;

        public DownloadDetaiGetter(final BaiduMp3MusicFile bmmf, int quality, long songId,
                boolean isfavDownload, boolean isBatchDownload) {
            mBmmf = bmmf;
            mQuality = quality;
            mSongId = songId;
            mIsFavDownload = isfavDownload;
            mIsBatchDownload = isBatchDownload;
        }

        public void cancelTask() {
            mCancel = true;
        }

        public void run() {
            LogUtil.i(TAG, "+++DownloadDetaiGetter run(),mSongId = " + mSongId + ",mQuality ="
                    + mQuality);

            if (mCancel) {
                LogUtil.i(TAG, "+++DownloadDetaiGetter aborted");
                return;
            }

            SongDownloadDetail sdd = new SongDownloadDetail();
            sdd.mBmmf = mBmmf;
            sdd.mQuality = mQuality;
            sdd.mIsFavDownload = mIsFavDownload;
            // The blocking network call runs on this worker thread, with batch mode taken from the
            // constructor.
            sdd.mSongDetailData = DownloadDetailHelper.getSongDownloadDetail(
                    TingApplication.getAppContext(),
                    mSongId, mQuality, mIsFavDownload, mIsBatchDownload, 2);

            // A cancelled task posts nothing. arg1 repeats the quality, but the handler reads it
            // from the posted object.
            if (mDownloadHandler != null && !mCancel) {
                Message message = mDownloadHandler.obtainMessage(DATA_TYPE_FOR_SONG_DOWNLOAD);
                message.arg1 = mQuality;
                message.obj = sdd;
                mDownloadHandler.sendMessage(message);
            }
        }
    }
}
