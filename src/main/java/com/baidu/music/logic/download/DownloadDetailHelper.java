/*
 * Builds the request URL for one song's download entry and fetches it through OnlineDataHelper.
 * The favorites endpoint is chosen for logged-in users downloading a song held in their cloud
 * favorites.
 */
package com.baidu.music.logic.download;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.model.DownloadEntry;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

public class DownloadDetailHelper {

    static final String TAG = DownloadDetailHelper.class.getSimpleName();

    public static DownloadEntry getSongDownloadDetail(Context context, long songId, int dt,
            boolean isFavDownload, boolean isBatchDownload, int networkType) {
        // Only negative ids are rejected; an id of 0 still builds a request.
        if (songId < 0)
            return null;

        String url = null;
        if (isFavDownload && LoginHelper.isLogin()
                && FavoriteController.isInCloud(context, songId)) {
            url = WebConfig.getGetFavDownloadEntryUrl();
        } else {
            url = WebConfig.getGetDownloadEntryUrl();
        }
        PreferencesController pc = PreferencesController
                .getPreferences(context == null ? TingApplication.getAppContext() : context);
        int mul = 0;
        if (isBatchDownload && pc.getBatchDownlaodHighQuality()) {
            mul = 1;
        }

        // Codes outside 0 to 3 keep the 128 default.
        String dStr = "128";
        switch (dt) {
            case 0:
                dStr = "128";
                break;
            case 1:
                dStr = "256";
                break;
            case 2:
                dStr = "320";
                break;
            case 3:
                dStr = "flac";
                break;
        }

        // Example: songId 42, dt 2 and no batch high quality give
        // songid=42&ts=<now>&dt=320&bduss=<bduss>&mul=0. The timestamp is taken once, so the plain
        // and encrypted copies carry the same value.
        String src = "songid=" + Long.toString(songId) + "&ts=" + System.currentTimeMillis()
                + "&dt=" + dStr + "&bduss=" + pc.getUserBduss() + "&mul=" + mul;

        String keyUrl = url + "&" + src;
        // The same query string sent in clear is passed to HttpHelper.encrypt and appended as e;
        // an empty result returns null and no request is made.
        String e = HttpHelper.encrypt(src);

        if (StringUtils.isEmpty(e)) {
            return null;
        }

        keyUrl = keyUrl + "&e=" + e;
        keyUrl = keyUrl + "&nw=" + networkType;

        return OnlineDataHelper.getDownloadEntry(keyUrl);
    }
}
