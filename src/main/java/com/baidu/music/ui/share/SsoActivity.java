/*
 * Title-less activity that makes sure a valid Sina Weibo OAuth2 session exists before passing
 * share data on to ShareActivity. onCreate copies the share extras from the launching intent, then
 * either forwards at once when the stored token is valid or starts SSO login with itself as the
 * callback. Login callbacks forward on success and finish in every case, while onActivityResult
 * hands the SSO result to the account's ssoHandler, clears it and finishes. setDataFromIntent and
 * goToShare read and write the same extra keys, so the two must stay in step when a key changes.
 */
package com.baidu.music.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.user.ThirdPlatformManager;
import com.baidu.music.ui.BaseMusicActicity;
import com.weibo.sdk.android.Oauth2AccessToken;

public class SsoActivity extends  BaseMusicActicity
        implements ThirdPlatformManager.SsoLoginCallBack{
    private static final String TAG = "SsoActivity";
    /** the source to share */
    public static final String SSO_FROM = "key_sso_from";
    /** the source is from sina weibo */
    public static final int SINA_SSO = 1;

    private String mCurrentAudioName = "";
    private String mCurrentArtistName = "";
    private String mCurrentUrl = "";
    private long mSongId = -1;
    private boolean isFromSongList = false;
    private boolean isOnline = false;
    private String mAudioName = "";
    private String mAlbumUrl = null;
    private int mShareWebsiteIndex;
    private String mShareContentTemplate;
    private int mShareType = 0;
    private String shareLinkUrl;
    private String mImageSavepath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before any content is set; the activity shows no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Extras are read first so goToShare has them whichever branch below runs.
        setDataFromIntent();
        // The instance is discarded; only the side effects of constructing it are wanted before
        // CookieManager is used.
        new WebView(this);
        CookieManager.getInstance().setAcceptCookie(false);
        ThirdPlatformManager mManager = ThirdPlatformManager.getInstance(this);
        ThirdPlatformManager.SinaWeiboAccount sinaAccount = mManager.getWeiboAccount();
        Oauth2AccessToken accessToken = sinaAccount.getOath2();
        // With a valid session no login is needed, so the share screen opens and this activity
        // closes straight away.
        if (accessToken != null && accessToken.isSessionValid()) {
            LogUtil.d(TAG,">> success");
            goToShare();
            finish();
        } else {
            // Login continues asynchronously; the outcome arrives through onActivityResult and the
            // SsoLoginCallBack methods below.
            sinaAccount.loginSSO(this, this);
            LogUtil.d(TAG,">> failure");
        }
    }

    /**
     * Re-emits every value read in setDataFromIntent under the same keys, plus SSO_FROM set to
     * SINA_SSO so ShareActivity knows the login came through this path.
     */
    void goToShare() {
        Intent it = new Intent(this, ShareActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra(SSO_FROM, SINA_SSO);
        it.putExtra("audoi_name", mCurrentAudioName);
        it.putExtra("artist_name", mCurrentArtistName);
        it.putExtra("is_online", isOnline);
        it.putExtra("from_list", isFromSongList);
        // The "online_url" key carries the song id as a long, not a URL string.
        it.putExtra("online_url", mSongId);
        it.putExtra("websit_index", mShareWebsiteIndex);
        it.putExtra("album_url", mAlbumUrl);
        it.putExtra("content_template", mShareContentTemplate);
        it.putExtra("share_link_url", shareLinkUrl);
        it.putExtra("share_image_save_name", mImageSavepath);
        it.putExtra("share_type", mShareType);
        startActivity(it);
    }

    void setDataFromIntent() {
        Intent intent = getIntent();
        mCurrentAudioName = intent.getStringExtra("audoi_name");
        mCurrentArtistName = intent.getStringExtra("artist_name");
        try{
            // getLongExtra returns -1 when the key is absent, so mCurrentUrl becomes "-1" in that
            // case.
            mCurrentUrl = String.valueOf(intent.getLongExtra("online_url", -1));
        } catch(Exception e){
            mCurrentUrl = "";
            e.printStackTrace();
        }

        mSongId = intent.getLongExtra("online_url", -1);
        isFromSongList = intent.getBooleanExtra("from_list", false);
        isOnline = intent.getBooleanExtra("is_online", false);
        mShareWebsiteIndex = intent.getIntExtra("websit_index", 0);
        mAlbumUrl = intent.getStringExtra("album_url");
        mShareContentTemplate = intent.getStringExtra("content_template");
        shareLinkUrl = intent.getStringExtra("share_link_url");
        mImageSavepath = intent.getStringExtra("share_image_save_name");
        // An absent share type reads as -1 here, not the field's initial 0.
        mShareType = intent.getIntExtra("share_type", -1);
    }

    /**
     * The SSO result must reach the handler that started login; the handler is then nulled so a
     * later result is not routed to it again, and the activity finishes whether or not a handler
     * existed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("weibo", "onActivityResult");
        if (ThirdPlatformManager.getInstance(this).getWeiboAccount().ssoHandler != null) {
            ThirdPlatformManager.getInstance(this).getWeiboAccount().
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            ThirdPlatformManager.getInstance(this).getWeiboAccount().ssoHandler = null;
        }
        finish();
    }

    protected void onResume() {
        super.onResume();
        LogUtil.e("weibo", "onResume");
    }

    @Override
    public void onLoginSuccess() {
        LogUtil.i("weibo", "onLoginSuccess");
        runOnUiThread(new Runnable() {
            public void run() {
                goToShare();
            }
        });
        doFinish();
    }

    @Override
    public void onLoginFailure(String reason) {
        LogUtil.e("weibo", "onLoginFailure");
        doFinish();
    }

    @Override
    public void onCancel() {
        LogUtil.w("weibo", "onCancel");
        doFinish();
    }

    /**
     * Posting to the UI thread lets the login callbacks call this from any thread.
     */
    void doFinish() {
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }
}
