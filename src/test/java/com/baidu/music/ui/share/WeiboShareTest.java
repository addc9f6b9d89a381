/*
 * Shares a song to Weibo by going from SsoActivity to ShareActivity with an already bound account.
 * bindWeibo first logs in through SSO on a plain activity and runs the main looper until the
 * session is valid. The intent SsoActivity starts is then used to build ShareActivity. That
 * screen's text must name the song, and a tap on share must finish the screen with the success
 * toast within about five seconds of polling.
 */
package com.baidu.music.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.baidu.music.logic.user.ThirdPlatformManager;
import com.ixderex.mp3.oemc.android.R;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a song to Weibo: the SSO screen passes a bound account on to the share screen, which
 * posts the text with the song's link through the Weibo SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {

    @Test
    public void aBoundAccountSharesTheSongWithItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account must be bound before SsoActivity opens; otherwise it would not pass straight
        // on to the share screen.
        bindWeibo(app);

        Intent share = new Intent(app, SsoActivity.class);
        share.putExtra("audoi_name", "月光");
        share.putExtra("artist_name", "胡彦斌");
        share.putExtra("from_list", true);
        share.putExtra("is_online", true);
        share.putExtra("online_url", 0L);
        share.putExtra("websit_index", 0);
        share.putExtra("share_link_url", "http://music.baidu.com/song/7313983");
        Activity sso = Robolectric.buildActivity(SsoActivity.class, share).setup().get();
        Intent next = shadowOf(sso).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        // SsoActivity marks the hand-off as coming from Sina SSO, with -1 as the value when the
        // extra is missing.
        assertEquals(SsoActivity.SINA_SSO, next.getIntExtra(SsoActivity.SSO_FROM, -1));

        // The share screen's AsyncTask gets threads of its own, not the process's serial queue,
        // which earlier tests may have left busy.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // The very intent SsoActivity started is reused, so ShareActivity sees the same extras and
        // SSO marker.
        Activity activity = Robolectric.buildActivity(ShareActivity.class, next).setup().get();
        String text = ((EditText) activity.findViewById(R.id.editText)).getText().toString();
        assertTrue(text, text.contains("月光"));
        activity.findViewById(R.id.share_button_left).performClick();

        // Polls up to 500 rounds of 10 ms while the screen has not finished, running the main
        // looper each round.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the screen has not finished, the failure message shows the latest toast to explain
        // why.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), activity.isFinishing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    private static void bindWeibo(Application app) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThirdPlatformManager.SinaWeiboAccount account = ThirdPlatformManager.getInstance(app).getWeiboAccount();
        // The callbacks are left empty because success is checked through the session below, not
        // through the callback.
        account.loginSSO(activity, new ThirdPlatformManager.SsoLoginCallBack() {
            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginFailure(String message) {
            }

            @Override
            public void onCancel() {
            }
        });
        // Running the main looper completes the login before the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.getOath2().isSessionValid());
    }
}
