package com.baidu.music.common.widget.hybrid;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView for hybrid pages, built on the given context with JavaScript, DOM storage,
 * database, file access and geolocation turned on.
 */
public class HybridWebView extends WebView {

    public HybridWebView(Context context) {
        // Built on the given context so dialogs such as alerts and drop-downs can attach to its
        // window; each constructor below does the same.
        super(context);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle,
            boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        getSettings().setGeolocationEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setDatabaseEnabled(true);
        
        if (Build.VERSION.SDK_INT >= 11) {
        	// Goes through super to remove the built-in bridge directly.
        	super.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }
    
    // Removes the named interface on platforms that support it.
    @Override
    public void removeJavascriptInterface(String name) {
        if (Build.VERSION.SDK_INT >= 11) {
            super.removeJavascriptInterface(name);
        }
    }

	/**
	 * Reports the long click as handled without calling super, so WebView's own long-press
	 * behavior never runs.
	 */
	@Override
    public boolean performLongClick() {
		return true;
	}
}
