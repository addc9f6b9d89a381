/*
 * Fetches a song's information by id from the online service. Each path signs
 * "songid=<id>&ts=<time>" with HttpHelper.encrypt and returns null without a request when the
 * signature is empty or the id is negative. getMusicInfo fills any unset network type, resource
 * type and audio quality from app state: the connection type, the current playlist type and the
 * user's preference. It then appends client parameters. The short overloads call it with preset
 * values, and the deprecated getMusic builds a shorter URL with only songid, ts, e and nw.
 */
package com.baidu.music.logic.online;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.player.NowPlaylistSingleton;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 提供音乐相关信息
 */
public class MusicController {

    private static final String TAG = "MusicController";

    /**
     * 根据音乐的id，获取音乐信息，网络类型为2
     * @param musicId 音乐id
     * @note 请使用getMusicInfo，此方法即将作废! 
     */
    @Deprecated
    public static Music getMusic(long musicId) {
        // Delegates with network type 2.
        return getMusic(musicId, 2);
    }

    /**
     * 根据音乐的id，获取音乐信息
     * @param musicId 音乐id
     * @param networkType 网络状况
     * @note 请使用getMusicInfo，此方法即将作废! 
     */
    @Deprecated
    public static Music getMusic(long musicId, int networkType) {
        Music me = null;
        // Id 0 is accepted; only negative ids skip the request.
        if (musicId >= 0) {
            String params = "songid=" + Long.toString(musicId);

            long ts = System.currentTimeMillis();
            params += "&ts=" + ts;

            // The URL takes the plain params before params is overwritten by its signature. The
            // URL ends up with "songid=..&ts=..", and the signature is appended as e=.
            String createUrl = WebConfig.getGetMusicUrl() + "&" + params;

            params = HttpHelper.encrypt(params);
            if (!TextUtil.isEmpty(params)) { // 签名为空时不发请求
                createUrl += "&e=" + params;
                me = OnlineDataHelper.getMusic(createUrl + "&nw=" + networkType);
            }
        }

        return me;
    }

    /**
     * 根据音乐的id，获取音乐信息
     * @param musicId 音乐id
     * @param networkType 网络状况。null表示由系统获取
     * @param fromMenu 资源类型。如果是null，普通在线音乐用NORMAL，云歌单用CLOUD。
     * @param userAudioQualitySetting 如果是null，会根据用户的设置设置对应的音频质量，否则使用AUTO。
     * @param fr 来源，如果是分享功能，请附上此值，如果是其他直接传入null
     */
    public static Music getMusicInfo(long musicId, Integer networkType, Integer fromMenu,
            Integer userAudioQualitySetting, String fr) {
        Music me = null;
        if (musicId >= 0) {
            if (null == networkType) {
                networkType = NetworkHelpers.getConnectType(TingApplication.getAppContext());
            }
            if (null == fromMenu) {
                // A playlist type of 2 selects the CLOUD resource status; any other type selects
                // NORMAL.
                if (2 == NowPlaylistSingleton.getInstance().getPlayListType()) {
                    fromMenu = Constants.HTTP_SERVER_PARAM.RES_STATUS.CLOUD;
                } else {
                    fromMenu = Constants.HTTP_SERVER_PARAM.RES_STATUS.NORMAL;
                }
            }

            // AUTO is sent whenever the caller passes any non-null quality setting. The passed
            // value itself is never appended; only null versus non-null matters.
            Integer userAudioQuality = Constants.HTTP_SERVER_PARAM.USER_AUDIO_AUTO;
            if (null == userAudioQualitySetting) {
                PreferencesController mPC = PreferencesController.getPreferences(TingApplication.getAppContext());
                Integer strategy = mPC.getAudioQualityStrategy();
                // With no setting given, the user's stored strategy is looked up in
                // USER_AUDIO_QUALITY to get the value sent as ucf.
                userAudioQuality = Constants.HTTP_SERVER_PARAM.USER_AUDIO_QUALITY.get(strategy);
            }

            LogUtil.e(TAG, "getMusic, musicId=" + musicId +
                ", networkType=" + networkType + ", userAudioQuality=" + userAudioQuality + ", fromMenu=" + fromMenu);

            String params = "songid=" + Long.toString(musicId);

            long ts = System.currentTimeMillis();
            params += "&ts=" + ts;

            // The signature goes into ee so that params stays unsigned for the songid and ts
            // parameters.
            String ee = HttpHelper.encrypt(params);
            if (!TextUtil.isEmpty(ee)) { // 签名为空时不发请求
                StringBuilder sb = new StringBuilder();
                sb.append(WebConfig.getGetMusicUrl());
                sb.append("&").append(params);
                sb.append("&e=").append(ee);
                sb.append("&nw=").append(networkType);
                // fr is added only when non-empty. getShareMusicInfo passes "sns" here.
                if (!TextUtil.isEmpty(fr)) {
                    sb.append("&fr=").append(fr);
                }
                sb.append("&ucf=").append(userAudioQuality);
                sb.append("&res=").append(fromMenu);
                // l2p and lpb are read from static TingApplication fields at the moment each
                // request is built.
                sb.append("&l2p=").append(TingApplication.l2p);
                sb.append("&lpb=").append(TingApplication.bitrate);

                me = OnlineDataHelper.getMusic(sb.toString());
            }
        }

        return me;
    }

    /**
     * 获取音乐信息
     */
    public static Music getMusicInfo(long musicId) {
        return getMusicInfo(musicId, null, null, null, null);
    }

    /**
     * 获取单首分享音乐信息
     */
    public static Music getShareMusicInfo(long musicId) {
        return getMusicInfo(musicId, null, null, null, "sns");
    }

    /**
     * 获取离线音乐信息
     */
    public static Music getMusicInfoFromOffline(long musicId) {
        // Offline lookups fix network type 2, CLOUD resources and AUTO quality, so no app state is
        // consulted.
        return getMusicInfo(musicId, Integer.valueOf(2),
                Constants.HTTP_SERVER_PARAM.RES_STATUS.CLOUD, Constants.HTTP_SERVER_PARAM.USER_AUDIO_AUTO, null);
    }
}
