/*
 * Stand-in for the embedded browser SDK's web-pool test screen (com.baidu.browser.webpool.test), which cannot be had: the plain
 * browser screen.
 */
package com.baidu.browser.webpool.test;

import com.baidu.browser.BrowserActivity;

public class BdWebPoolViewActivity extends BrowserActivity {
}
