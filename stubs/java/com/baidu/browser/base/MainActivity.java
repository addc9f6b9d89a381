/*
 * Stand-in for the embedded browser SDK's main screen (com.baidu.browser.base), which cannot be had: the plain
 * browser screen.
 */
package com.baidu.browser.base;

import com.baidu.browser.BrowserActivity;

public class MainActivity extends BrowserActivity {
}
