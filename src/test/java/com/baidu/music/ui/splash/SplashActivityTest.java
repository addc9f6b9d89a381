/*
 * Starts SplashActivity under Robolectric and checks which screen it opens next. On a first run
 * that is the scan page. Once the stored "version" preference holds the app's current version code
 * and "help_first_show" is 0, it is the main screen. Both tests share one helper that steps the
 * main looper until the splash has started an activity.
 */
package com.baidu.music.ui.splash;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.scan.ScanActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Runs the splash until it has opened the next screen, and returns that screen's class. */
    private static String nextScreen() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Up to 20 rounds, each 50 ms of real sleep and 500 ms of looper time, so about 1 s of
        // wall time and 10 s of looper time before next is left null.
        for (int i = 0; i < 20 && next == null; i++) {
            // the start task works on a background thread, in real time
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            next = Shadows.shadowOf(splash).getNextStartedActivity();
        }
        return next.getComponent().getClassName();
    }

    @Test
    public void theFirstRunOpensTheScanPage() throws Exception {
        assertEquals(ScanActivity.class.getName(), nextScreen());
    }

    @Test
    public void aLaterRunOpensTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MusicUtils.setIntPref(context, "version", EnvironmentUtilities.getVersionCode(context));
        MusicUtils.setIntPref(context, "help_first_show", 0);
        assertEquals(UIMain.class.getName(), nextScreen());
    }
}
