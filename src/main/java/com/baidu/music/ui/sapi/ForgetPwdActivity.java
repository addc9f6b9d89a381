package com.baidu.music.ui.sapi;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixderex.mp3.oemc.android.R;

/**
 * 找回密码页面: the password recovery page named by the "url" extra, shown in a WebView under the
 * title bar. The title follows the page's own title.
 */
public class ForgetPwdActivity extends TitleActivity {
    public static final String KEY_URL = "url";

    private WebView mWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(KEY_URL);
        // Nothing to show without a page.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        mWebView = new WebView(this);
        setContentView(mWebView);
        setupViews();
        mWebView.loadUrl(url);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setBtnText(R.string.sapi_back, R.string.sapi_back);
        setBtnVisibility(View.VISIBLE, View.INVISIBLE);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links of the recovery pages stay in this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitleText(title);
            }
        });
    }

    @Override
    protected void onLeftBtnClick() {
        super.onLeftBtnClick();
        finish();
    }

    /**
     * Back goes back through the pages first, and leaves the screen from the first one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
