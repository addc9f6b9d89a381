/*
 * Runs an in-app browser login for the site WebsiteManager reports as current, starting from the
 * requestUrl extra. When a finished page's address starts with that site's callback URL, a
 * per-site parser pulls a code or token out of it. The parser hands that value to the site's
 * requestAccessToken on a new thread. The result comes back through mOAuthCallbackHandler on the
 * main thread, which closes the loading dialog and finishes with RESULT_OK or RESULT_CANCELED. The
 * back key, the title-bar left button and any key on the loading dialog cancel the login.
 */
package com.baidu.music.common.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

public class OAuthCallBackActivity extends BaseMusicActicity implements
        View.OnClickListener {
    /**
     * Prefixes checked in shouldOverrideUrlLoading; matching addresses are sent to other apps
     * instead of this WebView.
     */
    protected static final String WEB_MUSIC_URL = "http://music.example";
    protected static final String WEB_MAIL_URL = "mailto";
    protected static final String PROTOCOL_SMS = "sms";

    /**
     * Values of Message.what sent by the token thread; anything but MSG_OAUTH_SUCCESS counts as
     * failure.
     */
    private static final int MSG_OAUTH_FAILED = 0;
    private static final int MSG_OAUTH_SUCCESS = 1;

    /**
     * At most one dialog at a time; it is null whenever hidden, so the next showDialogLoading
     * builds a new one.
     */
    private LoadingDialog mLoadingDialog;
    private WebView mWebView;
    private Website mCurrentWebSite;
    private ImageButton mBackButton;
    private TextView mTitleTextView;
    private WebsiteManager mWebsiteManager;
    /**
     * Built while the activity is constructed on the main thread, so its messages run there. This
     * lets the worker thread in doRetrieveAccessToken hand back its result, and the dialog and
     * finish are then handled on the UI thread.
     */
    private Handler mOAuthCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            hideDialogLoading();
            if (message.what == MSG_OAUTH_SUCCESS) {
                onOAuthSuccess();
            } else {
                onOAuthFailed();
            }
        }
    };

    /**
     * Back ends the whole login as cancelled instead of going back in the WebView history;
     * returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            onOAuthCancelled();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogUtil.d("TAG", "OAuthCallBackActivity >>> onCreate");
        Intent intent = getIntent();
        // Without a requestUrl there is nothing to load, so the activity ends before any layout or
        // WebView setup.
        if (intent == null
                || StringUtils.isEmpty(intent.getStringExtra("requestUrl"))) {
            finish();
            return;
        }
        String requestUrl = intent.getStringExtra("requestUrl");
        setContentView(R.layout.oauthlayout);
        // The sync manager is created before CookieManager is used, and session cookies are
        // removed so an earlier login session is not carried into this page.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        mBackButton = (ImageButton) findViewById(R.id.title_bar_left);
        mBackButton.setOnClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title_bar_title);

        mWebsiteManager = WebsiteManager.getInstance();
        if (mWebsiteManager != null) {
            mTitleTextView.setText(getString(R.string.share_login)
                    + mWebsiteManager.getCurrentWebsite().getName());
        } else {
            mTitleTextView.setText(R.string.share_login);
        }
        mCurrentWebSite = WebsiteManager.getInstance().getCurrentWebsite();
        setWebView();
        showDialogLoading(getString(R.string.data_loading_message));
        mWebView.loadUrl(requestUrl);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("JavascriptInterface")
    private void setWebView() {
        // Cache and history are cleared so each login starts fresh, and JavaScript is enabled for
        // the login pages.
        mWebView = (WebView) findViewById(R.id.webviewOAuth);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(false);
        webSetting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSetting.setBuiltInZoomControls(false);
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.setWebChromeClient(new OAuthWebChromeClient());
        // SDK >= 11 时移除 searchBoxJavaBridge_ 接口
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, and the WebView is destroyed to
        // free its resources.
        hideDialogLoading();
        mLoadingDialog = null;
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Shows the authorizing message, then runs requestAccessToken off the main thread and posts
     * success or failure to mOAuthCallbackHandler. With no current site no thread is started, and
     * the dialog stays up until the user cancels.
     */
    private void doRetrieveAccessToken(final String aPinCode) {
        LogUtil.d("getAccessToken verifier/token received");
        showDialogLoading(getString(R.string.oauth_loading_message));
        if (mCurrentWebSite != null) {
            new Thread(new Runnable() {
                public void run() {
                    boolean authorized = mCurrentWebSite.requestAccessToken(aPinCode);
                    mOAuthCallbackHandler.sendEmptyMessage(authorized ? MSG_OAUTH_SUCCESS : MSG_OAUTH_FAILED);
                }
            }).start();
        }
    }

    /**
     * Picks the parser by the site's display name; a name matching none of the three does nothing
     * and leaves the dialog shown.
     */
    private void handleOAuthCallback(String aUrl) {
        if (mCurrentWebSite.getName().equals("人人网")) {
            handleRenrenCallback(aUrl);
        } else if (mCurrentWebSite.getName().equals("新浪微博")) {
            handleSinaCallback(aUrl);
        } else if (mCurrentWebSite.getName().equals("腾讯微博")) {
            handleTencentCallback(aUrl);
        }
    }

    /**
     * 处理腾讯OAuth回调
     * 
     * @param aUrl
     */
    private void handleTencentCallback(String aUrl) {
        int keyword = aUrl.indexOf("");
        if (keyword != -1) {
            // Takes the six characters starting two past the match, e.g. keyword 10 gives
            // substring(12, 18); a URL shorter than keyword + 8 throws
            // StringIndexOutOfBoundsException.
            String pinCode = aUrl.substring(keyword + 2, keyword + 8);
            doRetrieveAccessToken(pinCode);
        }
    }

    /**
     * 处理新浪OAuth回调
     * 
     * @param aUrl
     */
    @SuppressLint("DefaultLocale")
    private void handleSinaCallback(String aUrl) {
        Uri uri = Uri.parse(aUrl);
        String authorizeCode = null;
        if (uri != null) {
            // getQueryParameter throws UnsupportedOperationException on opaque URIs such as
            // mailto:x, so only hierarchical ones are queried and authorizeCode stays null
            // otherwise.
            if (uri.isHierarchical()) {
                authorizeCode = uri.getQueryParameter("code");
            }
        }
        LogUtil.e("authorizeCode received");
        if (Utils.isNotEmpty(authorizeCode)) {
            doRetrieveAccessToken(authorizeCode);
        }
    }

    /**
     * 处理人人OAuth回调
     * 
     * @param aUrl
     */
    private void handleRenrenCallback(String aUrl) {
        if (aUrl.contains("#access_token")) {
            int mark = aUrl.indexOf('#');
            // "#access_token=" is 14 characters, so the token starts right after it and runs to
            // the first '&'; for ...#access_token=abc&expires_in=3600 this gives abc. The first
            // '&' in the whole URL must come after the token, or substring throws.
            String pinCode = aUrl.substring(mark + 14, aUrl.indexOf("&"));
            doRetrieveAccessToken(pinCode);
        }
    }

    /**
     * The address as the log shows it: without its query and fragment, where the token and the
     * password stand.
     */
    private static String withoutQuery(String url) {
        return url.replaceAll("[?#].*", "");
    }

    private void onCallbackPageFinished(String aUrl) {
        // This is a prefix match, so a callback address carrying a query or fragment still counts;
        // any other finished page just ends the loading dialog.
        if (aUrl.startsWith(mCurrentWebSite.getCallbackUrl())) {
            handleOAuthCallback(aUrl);
        } else {
            hideDialogLoading();
        }
    }

    private void onOAuthCancelled() {
        // Cancel and failure both return RESULT_CANCELED, and the caller tells them apart by the
        // intent action.
        Intent intent = new Intent("actiont_without_login");
        setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    private void onOAuthFailed() {
        Intent intent = new Intent("bind_failed");
        setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    private void onOAuthSuccess() {
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    private void showDialogLoading(String _strMsg) {
        try {
            // While a dialog is already showing nothing changes, so a still-showing data-loading
            // text is not replaced by the OAuth text.
            if (mLoadingDialog == null || mLoadingDialog.isShowing() != true) {
                mLoadingDialog = new LoadingDialog(this, _strMsg);
                // Any key while the dialog shows, back included, hides it and cancels the login.
                mLoadingDialog.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        if (mLoadingDialog != null
                                && mLoadingDialog.isShowing()) {
                            hideDialogLoading();
                            onOAuthCancelled();
                            return true;
                        }
                        return false;
                    }
                });
                mLoadingDialog.show();
            }

        } catch (Exception e) {
            // Any failure building or showing the dialog is printed and otherwise ignored; the
            // login goes on without it.
            e.printStackTrace();
        }
    }

    private void hideDialogLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title-bar left button is handled, and it cancels like the back key.
        int id = v.getId();
        switch (id) {
        case R.id.title_bar_left:
            onOAuthCancelled();
            break;
        }
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e("shouldOverrideUrlLoading url=" + withoutQuery(url));
            if (url.startsWith(PROTOCOL_SMS)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith(WEB_MUSIC_URL)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                startActivity(intent);
            } else if (url.startsWith(WEB_MAIL_URL)) {
                // 发送邮件
                Intent selectorIntent = new Intent(Intent.ACTION_SEND);

                String[] mailtoParts = url.split(":");
                if (mailtoParts.length >= 2) {
                    selectorIntent.setType("plain/text")
                            .putExtra(Intent.EXTRA_EMAIL,
                                    new String[] { mailtoParts[1] })
                            .putExtra(Intent.EXTRA_SUBJECT, "");
                    startActivity(Intent.createChooser(selectorIntent, "请选择邮件类应用"));
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.e("onPageStarted url=" + withoutQuery(url));
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.e("onPageFinished url=" + withoutQuery(url));
            // The callback check runs once the callback page has finished loading.
            onCallbackPageFinished(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error is only logged; no result is set and the activity stays open.
            LogUtil.e("onreceived error", "errorcode:" + errorCode + "des:"
                    + description + "failUrl:" + withoutQuery(failingUrl));
        }

    }

    private class OAuthWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            LogUtil.e("onProgressChanged progress=" + progress);
        }
    }

}
