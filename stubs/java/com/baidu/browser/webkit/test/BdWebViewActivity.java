/*
 * Stand-in for the embedded browser SDK's web-view test screen (com.baidu.browser.webkit.test), which cannot be had: the plain
 * browser screen.
 */
package com.baidu.browser.webkit.test;

import com.baidu.browser.BrowserActivity;

public class BdWebViewActivity extends BrowserActivity {
}
