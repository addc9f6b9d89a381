/*
 * Fetches songs pushed from the web to this device for a logged-in user, queues them for download
 * and shows a banner near the bottom of the screen. getSongsFromWeb() builds a query URL and runs
 * _getPushSongs() on a new thread. That method turns each pushed item into a BaiduMp3MusicFile
 * carrying the preferred bitrate and builds the tip text. It then switches to the UI thread to
 * insert the songs into the download list and show the banner. registe_UC() sends a similar
 * request on a background thread. mTipText is written on the worker thread and read on the UI
 * thread, and the dialog field holds at most one banner.
 */
package com.baidu.music.logic.download;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.PushSongList;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

public class SongWebPushController {

    private Context mContext;
    /**
     * Holds the context from the first getInstance() call; contexts passed later are ignored.
     */
    private static SongWebPushController mInstance = null;

    private String mTipText = "";
    private String mFirSongName = "";
    private Dialog dialog = null;

    /**
     * Hides the banner, then opens the download page.
     */
    public View.OnClickListener mDownloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideSongPushTips();
            UIController.showDownloadMusicFragment(UIMain.getUIMain());
        }
    };
    public View.OnClickListener mCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            hideSongPushTips();
        }
    };

    private SongWebPushController(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SongWebPushController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SongWebPushController(context);
        }
        return mInstance;
    }

    public void getSongsFromWeb() {
        // Nothing is requested when no user is logged in.
        if (LoginHelper.isLogin()) {

            StringBuilder url = new StringBuilder();
            url.append(WebConfig.getWebPushSongsUrl());
            DeviceInfo device = new DeviceInfo(mContext);
            url.append("&uid=" + PreferencesController.getPreferences(mContext).getUserId());
            url.append("&imei=" + device.getDeviceId());
            url.append("&plat_form=" + "android");
            url.append("&active=" + "1");
            url.append("&device_name=" + android.os.Build.MODEL);
            url.append("&type=" + "1");
            final String turl = url.toString();
            LogUtil.e("WebPush", turl);

            // The network call runs off the calling thread; its results come back through
            // runOnUiThread in _getPushSongs().
            new Thread() {
                public void run() {
                    _getPushSongs(turl);
                }
            }.start();

        }
    }

    public void registe_UC(String active) {
        LogUtil.e("WebPush", "registe_UC");
        if (LoginHelper.isLogin()) {

            StringBuilder url = new StringBuilder();
            url.append(WebConfig.getRegUCUrl());
            DeviceInfo device = new DeviceInfo(mContext);
            url.append("&uid=" + PreferencesController.getPreferences(mContext).getUserId());
            url.append("&imei=" + device.getDeviceId());
            url.append("&plat_form=" + "android");
            // Unix time in seconds.
            url.append("&time=" + System.currentTimeMillis() / 1000);
            url.append("&active=" + active);
            url.append("&device_name=" + android.os.Build.MODEL);
            url.append("&type=" + "1");
            final String turl = url.toString();
            LogUtil.e("WebPush", turl);

            new Thread() {
                public void run() {
                    OnlineDataHelper.registe_UC(turl);
                }
            }.start();

        }
    }

    private void _getPushSongs(final String rootUrl) {
        PushSongList pushSongList = OnlineDataHelper.getWebPushsongs(rootUrl.toString());

        // Preferred quality 2, 1 or 0 maps to its bitrate string, and any other value falls back
        // to normal. Every pushed song gets this one value as mAllRates, so isQualityExsit finds
        // only that level for it.
        int qualityId = PreferencesController.getInstance().getChooseBitRate();
        String AllRates;
        if (qualityId == 2) {
            AllRates = QualityChargeController.QUALITY_SUPER_HIGH_BITRATE;
        } else if (qualityId == 1) {
            AllRates = QualityChargeController.QUALITY_HIGH_BITRATE;
        } else if (qualityId == 0) {
            AllRates = QualityChargeController.QUALITY_NORMAL_BITRATE;
        } else {
            AllRates = QualityChargeController.QUALITY_NORMAL_BITRATE;
        }
        // Reset on each fetch so the tip text names the first song of this batch; empty titles are
        // skipped while looking for it.
        mFirSongName = "";
        if (pushSongList != null && pushSongList.mItems != null && pushSongList.mItems.size() != 0) {

            // 日志
            LogController log = LogController.createInstance(TingApplication.getAppContext());
            log.pvListClicked("get0", pushSongList.mItems.size());

            final ArrayList<BaiduMp3MusicFile> bmmfs = new ArrayList<BaiduMp3MusicFile>();

            for (PushSongList.PushSongItem item : pushSongList.mItems) {
                BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
                try {
                    // A non-numeric id becomes 0 instead of aborting the batch.
                    bmmf.mId_1 = Integer.parseInt(item.id);
                } catch (Exception e) {
                    bmmf.mId_1 = 0;
                }
                bmmf.mTrackName = item.title;
                bmmf.mArtistName = item.author;
                bmmf.mAlbumName = item.album;
                bmmf.mAllRates = AllRates;
                bmmfs.add(bmmf);
                if (mFirSongName.equals("")) {
                    mFirSongName = item.title;
                }
            }

            int count = pushSongList.mItems.size();

            // Widths are counted by getWordCount. A single song's title is cut at 26 units or
            // more, leaving room for "收到歌曲"; with several songs, the limit drops to 20 to leave
            // room for the count. For example, a 13-character Chinese title is 26 units, so it is
            // cut to 12 characters plus "...".
            if (count == 1) {
                if (getWordCount(mFirSongName) >= 26) {
                    mFirSongName = getSubWord(mFirSongName, 24) + "...";
                }
                mTipText = "收到歌曲 " + mFirSongName;
            } else {
                if (getWordCount(mFirSongName) >= 20) {
                    mFirSongName = getSubWord(mFirSongName, 18) + "...";
                }
                mTipText = "收到 " + mFirSongName + " 等" + String.valueOf(count) + "首歌曲";
            }

            // The download list and the dialog are touched only on the main thread.
            UIMain.getUIMain().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The third argument is false on Wi-Fi and true on other networks.
                    if (NetworkHelpers.isUsingWifiNetwork(mContext)) {
                        DownloadController2.getInstance(mContext).batchInsertToDownloadList(bmmfs, false, false);
                    } else {
                        DownloadController2.getInstance(mContext).batchInsertToDownloadList(bmmfs, false, true);
                    }

                    if (UIMain.getUIMain().isShowing()) {
                        SongWebPushController.getInstance(mContext).showSongPushTips();
                    }
                }
            });
        }
    }

    /**
     * Each character outside 0x00–0xff is replaced by two asterisks, so such characters count as 2
     * and Latin-1 characters as 1; for example, "Hi你好" gives 6.
     */
    public int getWordCount(String s) {
        int length = 0;
        length = s.replaceAll("[^\\x00-\\xff]", "**").length();
        return length;
    }

    /**
     * Characters are added until the width reaches subLength, so a final two-unit character can
     * overshoot by one. For example, 23 ASCII letters followed by Chinese text give a width of 25.
     */
    public String getSubWord(String str, int subLength) {
        String subStr = "";// 截取的子串
        int count = 0;// 已截取的宽度，非单字节字符计2
        for (int i = 0; i < str.length() && count < subLength; i++) {
            int code = Character.codePointAt(str, i);
            if (code >= 0 && code <= 255) {
                count++;
            } else {
                count += 2;
            }
            subStr = subStr + str.charAt(i);
        }
        return subStr;
    }

    /**
     * 屏幕下方提示信息
     */
    public void showSongPushTips() {
        // Returns early if a banner is already showing, so only one banner appears at a time.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // 获取窗口管理器来管理这activity, 弹出对话框有用
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();// 取屏幕宽度
        int height = wm.getDefaultDisplay().getHeight();// 取屏幕高度
        DisplayMetrics dm = new DisplayMetrics();
        float density = mContext.getResources().getDisplayMetrics().density;
        dialog = DialogUtils.getSongPushMessageDialog(mContext, mTipText, mDownloadListener, mCloseListener);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // dialog弹出位置
        lp.x = 0;
        // Positions are in dp scaled by density: 92 dp up from the bottom, 62 dp tall, full screen
        // width. At density 2, this gives y = 184 px and height = 124 px.
        lp.y = (int)(92.0f * density);

        lp.width = width;
        lp.height = (int)(62.0f * density);
        win.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        win.setAttributes(lp);

        // A tap outside the banner dismisses it.
        dialog.setCanceledOnTouchOutside(true);

        if (dialog != null) {
            // Any exception from show() is printed and otherwise ignored.
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing when no banner is showing; exceptions from dismiss() are printed and ignored.
     */
    public void hideSongPushTips() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
