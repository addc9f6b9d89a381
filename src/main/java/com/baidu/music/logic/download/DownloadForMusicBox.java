/*
 * Reports a song download for the logged-in user on a background thread. run builds a URL from
 * WebConfig.getUserDownUrl with the song id and user id and passes it to LogController.sendUrl.
 */
package com.baidu.music.logic.download;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.log.LogController;

public class DownloadForMusicBox extends Thread {
    private final static String TAG = "DownloadForMusicBox";

    /**
     * -1 marks no song, and sendDownload2Server drops any id of 0 or less.
     */
    private long mSongid = -1;

    public DownloadForMusicBox(long songid) {
        mSongid = songid;
    }

    @Override
    public void run() {
        sendDownload2Server();
    }

    /**
     * 发送下载记录到服务器
     */
    public void sendDownload2Server() {
        // Three guards run in order: a non-empty bduss, a non-empty user id, then a positive song
        // id. Each failure logs and returns without sending.
        if (StringUtils.isEmpty(LoginHelper.getInstance().getBduss())) {
            LogUtil.e(TAG, "未登录");
            return;
        }

        String uid = LoginHelper.getInstance().getUsrId();
        if (StringUtils.isEmpty(uid)) {
            LogUtil.e(TAG, "用户已经登录，但uid为空");
            return;
        }

        if (mSongid <= 0) {
            LogUtil.e(TAG, "mSongid <= 0");
            return;
        }

        String baseUrl = WebConfig.getUserDownUrl();

        StringBuilder keyUrl = new StringBuilder();
        keyUrl.append(baseUrl);
        keyUrl.append("&songid=").append(mSongid);
        keyUrl.append("&uid=").append(LoginHelper.getInstance().getUsrId());

        // 发送
        LogUtil.d(TAG, "sendDownload2Server url = " + keyUrl.toString());
        LogController.sendUrl(keyUrl.toString());
    }

}
