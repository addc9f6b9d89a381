/*
 * Keeps the current user's login state in preferences and drives login and logout for the app. A
 * login can come from the in-app login screen, from the system-account token path that starts in
 * showLoginView, or from another app through ShareLoginHelper. Every path ends in handleLoginInfo,
 * which saves the name, the id and the bduss/ptoken/stoken triple through PreferencesController
 * and registers push. Logout blanks the stored triple, clears the cached user info and stops
 * offline caching. isLogin and the getters read everything back from preferences, so the stored
 * bduss is the login flag, and the class is a lazily created singleton shared by all callers.
 */
package com.baidu.music.common.sapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.account.AccountProxy;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.download.SongWebPushController;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.favorites.FavoriteTempObject;
import com.baidu.music.logic.model.User;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.online.OnlineUserInfoController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.user.UserInfoController;
import com.baidu.music.ui.sapi.LoginActivity;
import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.ITokenCallback;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.model.LoginResponse;
import com.baidu.sapi2.model.LogoutResponse;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.concurrent.TimeUnit;

/**
 * <p/>
 * 这个类主当前用户的用户信息 无论是登录前还是登录后都要用这个类来获取，这个类还会把信息写进文件存储，做好持久化 这个类也有一个用来确定登录处理的方法
 */
public class LoginHelper {
    public static final String TAG = "LoginHelper";

    private Context mContext;
    private PreferencesController mPc;
    /**
     * Created once by whichever getInstance overload runs first; that first Context is kept for
     * the life of the process, so later callers passing a different Context still get the
     * original.
     */
    private static LoginHelper mInstance;

    public static String TPL = "ting";
    public static String SIGNKEY = "YOUR_SIGN_KEY";
    public static String TING_KEY = "YOUR_TING_KEY";

    public static final String ACTION_LOGIN_AND_RETURN = "com.ixderex.mp3.oemc.android"
            + ".activity.LoginActivity.ACTION_LOGIN_AND_RETURN";

    public static final int REQUEST_REGIST = 1;

    public static final int REQUEST_LOGIN = 2;

    public static final int RESPONSE_LOGIN_SUCCESS = 300;

    public static final int RESPONSE_LOGOUT_SUCCESS = 400;

    public static final int EVENT_NULL = 0;
    public static final int EVENT_LOGIN_FINISH = 11;
    public static final int EVENT_LOGOUT_FINISH = 13;

    public final static String REGISTER_PROTOCAL_2 = "http://ting.baidu.com/help/agreement.html";

    /**
     * account manager logon 操作回调结果
     */
    public final static int MSG_UPDATE_TIP_LOGON = 1;

    /**
     * account manager logout 操作回调结果
     */
    public final static int MSG_UPDATE_TIP_LOGOUT = 2;

    /**
     * 提示内容
     */
    public final static int MSG_UPDATE_TIP_SUGGEST = 3;

    /**
     * 异步请求登录回来的消息
     */
    public final static int MSG_UPDATE_TIP_LOGA = 4;

    public final static String APPID = "1";

    /**
     * Synchronized so two threads on first use cannot build two instances; the argument is ignored
     * once mInstance exists.
     */
    public static synchronized LoginHelper getInstance(Context context) throws IllegalArgumentException {
        if (null == mInstance) {
            mInstance = new LoginHelper(context);
        }
        return mInstance;
    }

    /**
     * Same as the Context overload, except that on first creation it uses the application context.
     */
    public static synchronized LoginHelper getInstance() throws IllegalArgumentException {
        if (null == mInstance) {
            mInstance = new LoginHelper(TingApplication.getAppContext());
        }
        return mInstance;
    }

    private LoginHelper(Context context) {
        mContext = context;
        initLoginMessage();
    }

    /**
     * @Title: initLoginMessage
     * @Description: 初始化登录需要的字段。
     */
    public void initLoginMessage() {
        // mPc is cached here and read by getBduss, getUsrName, getUsrId, getLoginToken and
        // isLoginSuccess, while the write paths fetch PreferencesController again on each call.
        mPc = PreferencesController.getPreferences(mContext);
    }

    /**
     * @param context
     */
    public void showLoginView(Activity context) {
        // On isBaiduSystem devices the token comes from the system account through AccountProxy
        // and is handled by mTokenCallback. Each call builds a new proxy bound to the given
        // Activity and replaces the previous one. Otherwise the in-app LoginActivity is opened.
        if (TingApplication.isBaiduSystem()) {
            String bduss = PreferencesController.getPreferences(TingApplication.getAppContext()).getUserBduss();
            LogUtil.v(TAG, "之前的bduss是：" + (TextUtils.isEmpty(bduss) ? "" : "***"));
            mBaiduAccountProxy = new AccountProxy(context);
            if (null != mBaiduAccountProxy) {
                mBaiduAccountProxy.getTokenAsync("com.baidu", mTokenCallback);
            }
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * 显示登录界面
     *
     * @param context
     */
    public void showFavLoginView(Activity context) {
        // Whatever result the auth flow returns, favourite actions held by FavoriteTempObject are
        // resumed; the token string itself is not used here.
        BDAccountManager.getInstance().getAuthTokenAsync(new ITokenCallback() {

            @Override
            public void onResult(String arg0) {
                FavoriteTempObject.resumeFav();

            }
        }, context, LoginActivity.class);
    }

    /**
     * 处理成功登录返回的信息。
     * @throws
     */
    public void handleLoginInfo(LoginResponse response) {
        // A null response is ignored and leaves stored state untouched.
        if (response != null) {
            handleLoginInfo(response.mBduss, response.mPtoken, response.mStoken, response.mUsername, response.mUid);
        }
    }

    /**
     * Entry point for the login screen and for the token path. It passes isShareLogin false, so
     * the success toast and the share broadcast both happen.
     */
    public void handleLoginInfo(String bduss, String Ptoken, String stoken, String username, String uid) {
        handleLoginInfo(bduss, Ptoken, stoken, username, uid, false);
    }

    /**
     * Shared by all login paths, and null tokens become empty strings before saving. If a
     * different non-empty user name was stored before, favourites are cleared after the new info
     * is saved. For example, stored "alice" with incoming "bob" clears them, while incoming
     * "alice" or an empty stored name keeps them. isShareLogin is inverted into needNotify, so a
     * login received from another app neither shows a toast nor is broadcast back.
     */
    private void handleLoginInfo(String bduss, String ptoken, String stoken, String username, String uid,
            boolean isShareLogin) {
        LogUtil.v(TAG, "budss:" + (TextUtils.isEmpty(bduss) ? "" : "***"));
        LogUtil.v(TAG, "ptoken:" + (TextUtils.isEmpty(ptoken) ? "" : "***"));
        LogUtil.v(TAG, "stoken:" + (TextUtils.isEmpty(stoken) ? "" : "***"));
        LogUtil.v(TAG, "username:" + username);
        LogUtil.v(TAG, "uid:" + uid);
        if (bduss == null) {
            bduss = "";
        }
        if (ptoken == null) {
            ptoken = "";
        }
        if (stoken == null) {
            stoken = "";
        }
        String lastUsername = PreferencesController.getPreferences(mContext).getUserName();
        String curUserName = username;
        // 用户切换账号  音乐的收藏被清空
        if (!StringUtils.isEmpty(lastUsername) && lastUsername.equals(curUserName) == false){
            getInstance(mContext).saveLoginInfo(bduss, ptoken, stoken, username, uid, isShareLogin == false);
            FavoriteController.clearUserFavoriteData(TingApplication.getAppContext());
        } else {
            saveLoginInfo(bduss, ptoken, stoken, username, uid, isShareLogin == false);
        }
    }

	/**
     * @Title: handleLogoutInfo
     * @Description: 处理成功注销的信息。
     */
    public void handleLogoutInfo() {
        // Writing the empty triple is what isLogin and isPrefernceBdussEmpty test for, so the app
        // reads as logged out afterwards.
        PreferencesController.getPreferences(mContext).setUserBduss("", "", "");
        UserInfoController.getInstance().cleanUserInfo();
        OfflineCachingController.getInstance(mContext).stopAllCachingTask();
    }

    /**
     * @Title: saveLoginInfo
     * @Description: 保存登录后返回的用户信息
     */
    public void saveLoginInfo(String bduss, String ptoken, String stoken, String username, String uid,
            boolean needNotify) {
        // Order matters here: shareValidToOtherApp reads the tokens from preferences, so it must
        // run after writeBduss or it would broadcast the old values. A null or empty uid is stored
        // as "". Push registration with APPID runs whether or not needNotify is set.
        setUsrName(username);
        setUsrId(TextUtils.isEmpty(uid) ? "" : uid);
        writeBduss(bduss, ptoken, stoken);

        if (needNotify) {
            ToastUtils.showShortToast(mContext, R.string.login_success);
            // 分享登录的bduss
            ShareLoginHelper.getInstance(mContext).shareValidToOtherApp();
        }

        // 到此登陆完成，注册推送信息
        SongWebPushController.getInstance(mContext).registe_UC(APPID);
    }

    /**
     * Turns nulls into empty strings, so preferences never receive null for any of the three
     * tokens.
     */
    private void writeBduss(String bduss, String ptoken, String stoken) {
        bduss = bduss == null ? "" : bduss;
        ptoken = ptoken == null ? "" : ptoken;
        stoken = stoken == null ? "" : stoken;
        PreferencesController.getPreferences(mContext).setUserBduss(bduss, ptoken, stoken);
    }

    private void setUsrName(String mUsrName) {
        PreferencesController.getPreferences(mContext).setUserName(mUsrName);
    }

    private void setUsrId(String mUsrId) {
        PreferencesController.getPreferences(mContext).setUserId(mUsrId);
    }

    /**
     * Blanks only the token triple; the name and id stay stored, but isLogin still reads false
     * because it checks the bduss.
     */
    public void clearStatus() {
        writeBduss(null, null, null);
    }

    public void logout(SapiCallBack callback, String bduss, String ptoken, String stoken) {
        // 根据sapi接口的logout()注销登录
        BDAccountManager.getInstance().logout();
    }

    /**
     * Push registration is switched to "0" before the account manager logout. When isShare is true
     * the logout came from another app through immediateLogout, so the invalid broadcast is
     * skipped and the event is not sent back. handleLogoutInfo runs last because
     * shareInvalidToOtherApp builds its Token from the stored tokens, which handleLogoutInfo
     * blanks.
     */
    public void logout(boolean isShare) {
        SongWebPushController.getInstance(mContext).registe_UC("0");
        BDAccountManager.getInstance().logout();
        if (!isShare) {
            ShareLoginHelper.getInstance(mContext).shareInvalidToOtherApp();
        }
        handleLogoutInfo();
    }

    /**
     * @Title: isLogin
     * @Description: 判断用户当前状态是否是登录状态
     * @return true 用户当前是登录状态 false 用户当前不是登录状态
     */
    public static boolean isLogin() {
        // On isBaiduSystem devices a stored bduss is not enough: isBaiduAccountLogin must also
        // find a system account. Removing that account therefore reads as logged out even while
        // tokens remain saved.
        boolean result = false;
        String bduss = LoginHelper.getInstance(TingApplication.getAppContext()).getBduss();
        if (!TingApplication.isBaiduSystem()) {
            if (!StringUtils.isEmpty(bduss)) {
                result = true;
            }
        } else {
            if (isBaiduAccountLogin() && !StringUtils.isEmpty(bduss)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 判断首选项里面存储的Bduss是否为空，使用这个方法判断是在使用了账号同步之后本地的账号信息能否匹配当前百度帐号系统
     *
     * @param
     * @return
     */
    public static boolean isPrefernceBdussEmpty() {
        // Checks only the stored bduss and ignores the system account, unlike isLogin.
        String bduss = LoginHelper.getInstance(TingApplication.getAppContext()).getBduss();
        if (StringUtils.isEmpty(bduss)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLoginSuccess() {
        // Follows the same rules as isLogin but reads through this instance's cached mPc.
        boolean result = true;
        String bduss = mPc.getUserBduss();
        if (TingApplication.isBaiduSystem()) {
            if (!isBaiduAccountLogin() || StringUtils.isEmpty(bduss)) {
                result = false;
            }
        } else {
            if (StringUtils.isEmpty(bduss)) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isNotLogin() {
        return !isLogin();
    }

    /**
     * 查询是否登录百度账号
     *
     * @return
     */
    public static boolean isBaiduAccountLogin() {
        // True when AccountManager lists at least one account of this type; a null or empty array
        // means false.
        boolean isLogin = false;
        AccountManager accountManager = AccountManager.get(TingApplication.getAppContext());
        Account[] mAccounts = accountManager.getAccountsByType("com.baidu");
        if (mAccounts != null && mAccounts.length > 0) {
            isLogin = true;
        }
        return isLogin;
    }

    /**
     * 获取百度账号的Bduss
     *
     * @param activity
     * @return
     */
    public static String getBaiduAccountBDuss(Activity activity) {
        // Blocks the calling thread for up to 2 seconds waiting for the token. Any exception is
        // caught and "" is returned, including a timeout and the out-of-range access on
        // accounts[0] when no account exists.
        String bduss = "";
        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType("com.baidu");
        try {
            AccountManagerFuture<Bundle> future = am.getAuthToken(accounts[0], "BDUSS", null,
                    activity, null, null);
            // 取得操作的结果
            Bundle bundle = future.getResult(2, TimeUnit.SECONDS);
            if (bundle != null && bundle.containsKey(android.accounts.AccountManager.KEY_AUTHTOKEN)) {
                bduss = bundle.getString(android.accounts.AccountManager.KEY_AUTHTOKEN);
            } else {
                bduss = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bduss;
    }

    /**
     * @Title: getBduss
     * @Description: 得到用户的Bduss
     * @return String 用户的Bduss
     */
    public String getBduss() {
        String mBduss;
        mBduss = mPc.getUserBduss();

        return mBduss;
    }

    /**
     * @Title: getUsrName
     * @Description: 得到用户的名字
     * @return String 用户的名字
     */
    public String getUsrName() {
        return mPc.getUserName();
    }

    public String getUsrId() {
        return mPc.getUserId();
    }

    /**
     * 获取用户token
     *
     * @return String 用户的token
     */
    public String getLoginToken() {
        String mBduss = mPc.getUserBduss();

        // An empty stored bduss gives "" rather than a hash of TING_KEY alone. Otherwise the
        // result is md5s of the bduss followed directly by TING_KEY, which is also how the private
        // overload builds a token for a bduss not yet stored.
        return StringUtils.isEmpty(mBduss) ? "" : StringUtils.md5s(mBduss + TING_KEY);
    }

    private String getLoginToken(String bduss) {
        return StringUtils.md5s(bduss + TING_KEY);
    }

    /**
     * Replaced on every showLoginView call on isBaiduSystem devices.
     */
    private AccountProxy mBaiduAccountProxy;

    /**
     * Receives the system-account bduss, and an empty token does nothing. Otherwise any earlier
     * user-info request is cancelled and a new one is started with a token built from this bduss.
     * The bduss is parked in the temp preference, where mUserInfoListener reads it back.
     */
    AccountProxy.TokenCallback mTokenCallback = new AccountProxy.TokenCallback() {
        public void callBack(String t) {
            LogUtil.v(TAG, "mTokenCallback：" + (TextUtils.isEmpty(t) ? "" : "***"));
            if (!TextUtils.isEmpty(t)) {
                String bduss = t;
                if (null == mUIC) {
                    mUIC = new OnlineUserInfoController(mContext);
                }
                if (mUserInfoTask != null) {
                    mUserInfoTask.cancel();
                }
                mUserInfoTask = mUIC.getUserInfo(bduss, getLoginToken(bduss), mUserInfoListener);
                PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                pc.setTempUserBduss(bduss);
            }
        }
    };

    /**
     * Created on the first non-empty token and reused for later requests.
     */
    OnlineUserInfoController mUIC;

    /**
     * Completes the token path, and a null user is ignored. Otherwise the temp bduss is paired
     * with the returned name and id and passed to handleLoginInfo with empty ptoken and stoken, so
     * this path stores only the bduss.
     */
    OnlineUserInfoController.UserInfoListener mUserInfoListener = new OnlineUserInfoController.UserInfoListener() {
        public void UserInfoCallback(User info) {
            if (null != info) {
                String username = info.mBdName;
                PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
                String bduss = pc.getTempUserBduss();
                String userid = info.mUserId;
                handleLoginInfo(bduss, "", "", username, userid);
            }
        }
    };

    /**
     * Latest user-info request, kept so the next token can cancel it.
     */
    private Job mUserInfoTask;

    /**
     * Called from ShareLoginHelper. Because && binds tighter than ||, the login is skipped when lr
     * is null, when its username is empty, or when the app is already logged in with the same
     * bduss. For example, being logged in with bduss X and receiving X does nothing, while
     * receiving Y replaces the login. Passing true suppresses the toast and the rebroadcast, and
     * exceptions are printed and swallowed.
     */
    public synchronized void immediateLogin(LoginResponse lr) {
        try {
            if (null == lr || isLogin() && getBduss().equals(lr.mBduss)
                    || StringUtils.isEmpty(lr.mUsername)) {
                return;
            }
            handleLoginInfo(lr.mBduss, lr.mPtoken, lr.mStoken, lr.mUsername, lr.mUid, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while logged in, and calls logout(true) so the logout is not sent back to other
     * apps; any Throwable is printed and swallowed.
     */
    public synchronized void immediateLogout(LogoutResponse response) {
        try {
            if (isLogin()) {
                logout(true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
