/*
 * Snapshots the user's current settings into one log entry under action code "setting". It holds
 * no values of its own. Each getActionParams call reads the settings live, mostly from the
 * PreferencesController singleton captured when the object is built, plus one value from a fresh
 * CloudPreferenceController. It then joins the getAction() result with eleven key/value pairs
 * separated by "&".
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.cloud.controller.CloudPreferenceController;
import com.ixderex.mp3.oemc.android.TingApplication;

public class SettingAction extends BaseAction {
    private static String SETTING_ACTION = "setting";

    public static final String TAG_SETTINGS_IMAGE = "autoimage";
    public static final String TAG_SETTINGS_LYRIC = "autolyric";
    public static final String TAG_SETTINGS_LISTEN_DOWNLOAD = "listenanddownload";
    public static final String TAG_SETTINGS_ONLINE_ONLY_WIFI = "wifionly";
    public static final String TAG_SETTINGS_SHAKE_MUSIC = "shakes";
    public static final String TAG_SETTINGS_HD_STRATEGY = "hd";
    public static final String TAG_SETTINGS_USER_ID = "lu";//localusername
    private static final String TAG_SETTINGS_PUSH = "apns";
    
    public static final String TAG_SETTINGS_CACHE_RECENT = "cache_rop";
    public static final String TAG_SETTINGS_CACHE_FAV = "cache_nf";
    private static final String TAG_SETTINGS_EQUALIZER = "equalizer";
    public static final String TAG_SETTINGS_CACHE_LIST = "cache_ol";

    /**
     * Fetched once at construction; every later read goes through this same reference.
     */
    private PreferencesController mPc = PreferencesController.getInstance();

    @Override
    protected String getActionParams() {
        // The pair order is fixed here and differs from the order the constants are declared in:
        // autolyric comes before autoimage, and lu sits between hd and cache_rop.
        return getAction() + "&" + getAutoDownLoadLyric() + "&" + getAutoDownLoadImage() + "&" + getListenAndDownload()
                + "&" + getOnlinePlayOnlyWifi() + "&" + getShakes() + "&" + getHDFirst() +"&" + getUserName()+ "&" + getCacheRecent()
                            + "&" + getCacheFav() + "&" +getEqualizerEnabled()+ "&" + getPushEnabled();
    }

    private String getListenAndDownload() {
        // Always reports false, whatever the preferences hold.
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_LISTEN_DOWNLOAD, false);
    }

    private String getOnlinePlayOnlyWifi() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_ONLINE_ONLY_WIFI, mPc.getOnlyUseWifi());
    }

    private String getAutoDownLoadImage() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_IMAGE, mPc.getDownLoadImage());
    }
    
    private String getEqualizerEnabled() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_EQUALIZER, mPc.isEqualizerEnabled());
    }
    
    private String getPushEnabled() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_PUSH, mPc.isPushEnable());
    }

    private String getAutoDownLoadLyric() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_LYRIC, mPc.getDownLoadLyric());
    }

    private String getShakes() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_SHAKE_MUSIC, mPc.getShakeMusicStatus());
    }

    private String getHDFirst() {
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_HD_STRATEGY, mPc.getHighQualityStrategy());
    }
    
    private String getCacheRecent(){
    	// A null controller reports false instead of throwing.
    	return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_CACHE_RECENT, mPc!=null&&mPc.isRecentListCacheEnable());
    }
    
    private String getCacheFav(){
    	// Each call creates a new controller with the application context, and config slot 0
    	// supplies the cache_nf value.
    	return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_CACHE_FAV,(new CloudPreferenceController(TingApplication.getAppContext())).getConfig(0));
    }
    
    private String getUserName() {
        // Falls back to an empty user name when no controller is available, so the lu key is still
        // present in the output.
        String userName = "";
        if (mPc != null) {
            userName = mPc.getUserName();
        }
        return LogUrlHelper.getKeyAndValue(TAG_SETTINGS_USER_ID, userName);
    }

    @Override
    public String getActionCode() {
        return SETTING_ACTION;
    }
}
