/*
 * Stand-in for the embedded browser SDK (com.baidu.browser), which cannot be had. It is a plain
 * browser: one WebView that loads the URLs it is given, with back, forward and reload.
 */
package com.baidu.browser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.browser.webpool.BdWebPoolView;

/**
 * The browser shared by the screens that show web pages; getInstance creates it with the first
 * context it is given, and freeMemory drops it.
 */
public class Browser {

    /**
     * Events of the browser for the screen that shows it.
     */
    public interface BrowserListener {
        void onExit();

        void onGoHome();

        /**
         * Return true to stop the web view from loading url itself.
         */
        boolean shouldOverrideUrlLoading(BdWebPoolView view, String url);
    }

    private static Browser sInstance;

    private final BdWebPoolView mWebView;
    private BrowserListener mListener;

    private Browser(Context context) {
        mWebView = new BdWebPoolView(context);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BrowserListener listener = mListener;
                return listener != null && listener.shouldOverrideUrlLoading(mWebView, url);
            }
        });
    }

    public static synchronized Browser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Browser(context);
        }
        return sInstance;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    public void setmListener(BrowserListener listener) {
        mListener = listener;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * The view to put on screen.
     */
    public View getRootView() {
        return mWebView;
    }

    public void reload() {
        mWebView.reload();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onStop() {
        mWebView.stopLoading();
    }

    /**
     * Destroys the web view; the next getInstance makes a new browser.
     */
    public void freeMemory() {
        synchronized (Browser.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        mListener = null;
        mWebView.destroy();
    }
}
