/*
 * Checks that ForgetPwdActivity loads the page named by its "url" intent extra into a WebView, and
 * that it finishes when that extra is missing. The WebView is found by a depth-first walk of the
 * decor view rather than by an id.
 */
package com.baidu.music.ui.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The forgotten-password page: the page of the "url" extra under the title bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {
    /**
     * The test only compares this value with the WebView's last loaded URL.
     */
    private static final String URL = "http://wappass.baidu.com/passport/getpass?adapter=apps";

    @Test
    public void showsThePageOfTheUrlExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgetPwdActivity.class);
        intent.putExtra("url", URL);
        Activity activity = Robolectric.buildActivity(ForgetPwdActivity.class, intent).setup().get();

        WebView webView = findWebView(activity.getWindow().getDecorView());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void closesWithoutAUrl() {
        // Only create() runs: the activity is already finishing by the end of creation, with no
        // later lifecycle step.
        Activity activity = Robolectric.buildActivity(ForgetPwdActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first WebView met in depth-first order, or null if the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
