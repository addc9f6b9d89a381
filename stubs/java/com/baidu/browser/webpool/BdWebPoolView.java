/*
 * Stand-in for the embedded browser SDK's web view (com.baidu.browser.webpool), which cannot be
 * had: a plain WebView.
 */
package com.baidu.browser.webpool;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BdWebPoolView extends WebView {

    public BdWebPoolView(Context context) {
        super(context);
    }

    public BdWebPoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
