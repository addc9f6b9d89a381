package com.baidu.music.common.widget.hybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Chrome client of the app's web pages: a page's alert() shows as a dialog of the hosting
 * activity. Like BaseWebViewClient it holds the activity weakly; once the activity is gone or
 * finishing, the alert is answered at once without a dialog.
 */
public class BaseWebChromeClient extends WebChromeClient {

    protected WeakReference<Activity> mActivityRef;

    public BaseWebChromeClient(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Activity activity = mActivityRef.get();
        if (activity == null || activity.isFinishing()) {
            result.confirm();
            return true;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).show();
        return true;
    }
}
