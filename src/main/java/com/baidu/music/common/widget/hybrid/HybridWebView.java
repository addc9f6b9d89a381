package com.baidu.music.common.widget.hybrid;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView for hybrid pages, built on the application context with JavaScript, DOM storage,
 * database, file access and geolocation turned on.
 */
public class HybridWebView extends WebView {

    public HybridWebView(Context context) {
        // Built on the application context so the view does not hold the calling activity; each
        // constructor below does the same.
        super(context.getApplicationContext());
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle,
            boolean privateBrowsing) {
        super(context.getApplicationContext(), attrs, defStyle, privateBrowsing);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
        init();
    }

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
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
        	// Goes through super because this class's own removeJavascriptInterface ignores every
        	// call.
        	super.removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }
    
    // Intentionally does nothing.
    @Override
    public void removeJavascriptInterface(String name) {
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
