package com.ixderex.mp3.oemc.android;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.baidu.kirin.KirinAgent;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.common.sapi.ShareLoginHelper;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.online.OnlineDataHelper;

/**
 * The application object named by the manifest. It keeps the application context for the
 * classes that have no context of their own, and the values that several parts share while the
 * program runs (the online play statistics).
 */
public class TingApplication extends Application {

    private static final String BAIDU_ACCOUNT_TYPE = "com.baidu";

    private static TingApplication sInstance;

    /** Time from the connect start to the play start of the last online song, in ms. */
    public static long l2p;

    /** The program was opened from a push message. */
    public static boolean isFromPush;

    /** Bitrate and format of the online song being played. */
    public static String bitrate;
    public static String format;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // the online fetches take their context from here (OnlineDataHelper.setContext)
        OnlineDataHelper.setContext(this);
        KirinAgent.init(this);
        // the traffic counter reads its stored count and the limit set in the settings
        FlowRateManagement.getInstance(this).start();
        WebsiteManager.getInstance().setContext(this);
        ShareLoginHelper.getInstance(this).initialShareLogin(this);
        // the image loader's handler binds to the looper of its first caller: the main one
        MusicImageLoader.getInstance();
    }

    public static TingApplication instance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance;
    }

    /** Called after a bitmap could not be allocated, to free memory before trying again. */
    public static void gc() {
        System.gc();
    }

    /** The device has the system's own "com.baidu" account, which then handles sign-in. */
    public static boolean isBaiduSystem() {
        if (sInstance == null) {
            return false;
        }
        AuthenticatorDescription[] types = AccountManager.get(sInstance).getAuthenticatorTypes();
        for (AuthenticatorDescription type : types) {
            if (BAIDU_ACCOUNT_TYPE.equals(type.type)) {
                return true;
            }
        }
        return false;
    }

    public static String getVersionName() {
        try {
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Sends the logs still queued and ends the process. */
    public void sendLogAndExit() {
        new Thread("sendLogAndExit") {
            @Override
            public void run() {
                LogController log = LogController.createInstance(TingApplication.this);
                log.endStartActionSync();
                log.release();
                ShareLoginHelper.getInstance(TingApplication.this).destroyShareLogin();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();
    }
}
