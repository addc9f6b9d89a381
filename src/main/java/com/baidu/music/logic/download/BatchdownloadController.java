/*
 * Turns a list of songs into batch download entries: a message posted to a static Handler carries
 * the list, and the handler passes it to batchDownloadlist. That method picks a quality for each
 * song via preCheck, inserts it through DownloadController2, then shows one toast summing up the
 * result.
 */
package com.baidu.music.logic.download;

import android.os.Handler;
import android.os.Message;

import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;

public class BatchdownloadController {

    /**
     * Created in the static initializer with no explicit Looper, so it binds to the looper of the
     * thread that first loads this class, and batch inserts run on that thread.
     */
    private static Handler mDownloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BATCH_DOWNLOAD) {
                // Unchecked cast: msg.obj must hold an ArrayList of BaiduMp3MusicFile, which is
                // what batchDownload puts there.
                ArrayList<BaiduMp3MusicFile> downlist = (ArrayList<BaiduMp3MusicFile>) msg.obj;
                batchDownloadlist(downlist);
            }
        }

    };
    private static final int BATCH_DOWNLOAD = 10001;

    /**
     * 通过Handler发送待批量下载的列表
     */
    private static void batchDownload(ArrayList<BaiduMp3MusicFile> bmFileList) {
        // obtainMessage takes a pooled Message and sets its target to mDownloadHandler, so
        // sendMessage delivers it to handleMessage above.
        Message msg = mDownloadHandler.obtainMessage(BATCH_DOWNLOAD);
        msg.obj = bmFileList;
        mDownloadHandler.sendMessage(msg);
    }

    private static void batchDownloadlist(ArrayList<BaiduMp3MusicFile> bmFileList) {
        if (bmFileList == null || bmFileList.size() == 0) {
            return;
        }

        int bmFileListSize = bmFileList.size();
        int insertListSize = 0;
        // Walks the list from last to first, so items are queued in reverse list order.
        for (int x = bmFileListSize - 1; x >= 0; x--) {
            BaiduMp3MusicFile bmf = bmFileList.get(x);
            // The batch high-quality preference is read again for every song.
            PreferencesController pc = new PreferencesController(TingApplication.getAppContext());
            int quality = preCheck(bmf, pc.getBatchDownlaodHighQuality());
            // A -1 from preCheck (null song or empty rates) is sent as quality 0, so the song is
            // still queued.
            if (quality > -1) {
                DownloadController2.getInstance(TingApplication.getAppContext()).checkAndInsertDLItem(
                        bmf, quality, DownloadController2.DOWNLOAD_BATCH);
                insertListSize++;
            } else {
                DownloadController2.getInstance(TingApplication.getAppContext()).checkAndInsertDLItem(
                        bmf, 0, DownloadController2.DOWNLOAD_BATCH);
                insertListSize++;
            }
        }

        String toast;
        if (insertListSize == bmFileList.size()) {
            // Connection type 2 selects the batch_download_add_success_wifi text, and any other
            // type uses download_add_success_notwifi.
            if (NetworkHelpers.getConnectType(TingApplication.getAppContext()) != 2) {
                toast = TingApplication.getAppContext().getString(
                        R.string.download_add_success_notwifi);
            } else {
                toast = TingApplication.getAppContext().getString(
                        R.string.batch_download_add_success_wifi);
            }
        } else {
            int differCount = bmFileList.size() - insertListSize;
            toast = TingApplication.getAppContext().getString(
                    R.string.batch_download_add_part_success);
            // The part-success text takes the count of songs not inserted as its format argument.
            toast = String.format(toast, differCount);
        }
        ToastUtils.showShortToast(TingApplication.getAppContext(), toast);
    }

    /**
     * 判断是否对批量下载资源可用 返回值 -1 资源不可用 0 低码 1 高码 2 超高码
     */
    public static int preCheck(BaiduMp3MusicFile bmm, boolean batchDownlaodHighQuality) {
        int quality = -1;
        if (bmm != null && !StringUtils.isEmpty(bmm.mAllRates)) {
            if (batchDownlaodHighQuality) {
                if (QualityChargeController.isQualityExsit(bmm.mAllRates, 2)) {
                    quality = 2;
                } else if (QualityChargeController.isQualityExsit(bmm.mAllRates, 1)) {
                    quality = 1;
                } else {
                    quality = 0;
                }
            } else {
                quality = 0;
            }
        }
        return quality;
    }

}
