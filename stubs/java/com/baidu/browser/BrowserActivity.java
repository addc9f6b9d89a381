/*
 * Stand-in for the embedded browser SDK's browser screen (com.baidu.browser), which cannot be
 * had: it shows the shared Browser and loads the intent's URL, or the home page.
 */
package com.baidu.browser;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class BrowserActivity extends Activity {

    /** Loaded when the intent carries no URL. */
    static final String HOME_URL = "http://m.baidu.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Browser browser = Browser.getInstance(this);
        browser.onCreate(savedInstanceState);
        View root = browser.getRootView();
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        setContentView(root);
        Uri data = getIntent().getData();
        browser.loadUrl(data != null ? data.toString() : HOME_URL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Browser.getInstance(this).onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Browser.getInstance(this).onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Browser browser = Browser.getInstance(this);
        if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) {
            browser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Browser.getInstance(this).freeMemory();
    }
}
