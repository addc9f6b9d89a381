/*
 * Stand-in for the embedded browser SDK's explore-view test screen (com.baidu.browser.explorer.test), which cannot be had: the plain
 * browser screen.
 */
package com.baidu.browser.explorer.test;

import com.baidu.browser.BrowserActivity;

public class BdExploreViewActivity extends BrowserActivity {
}
