/*
 * WebView client base that holds its activity through a weak reference, so the client does not
 * keep the activity alive.
 */
package com.baidu.music.common.widget.hybrid;

import android.app.Activity;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class BaseWebViewClient extends WebViewClient {
	protected WeakReference<Activity> mActivityRef;

	public BaseWebViewClient(Activity activity) {
		mActivityRef = new WeakReference<Activity>(activity);
	}
}
