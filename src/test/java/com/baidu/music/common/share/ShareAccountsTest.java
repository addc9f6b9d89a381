/*
 * Covers binding and unbinding two share accounts in Robolectric with MusicServiceRule applied.
 * Weibo goes through loginSSO and must leave a stored OAuth token that a fresh SinaWeiboAccount
 * can read; clearing removes it from memory and storage. Renren is bound by following its login
 * page's redirect to a callback address and handing it to OAuthCallBackActivity's web view, and
 * then shares text and an image. A binding made through WebsiteManager must survive a reload of
 * the website table, and an unbinding must survive one too.
 */
package com.baidu.music.common.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.baidu.music.logic.user.ThirdPlatformManager;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Binding and unbinding the share accounts: Weibo through its SDK's authorization, Renren through
 * its login page (the stand-in's) and the website table.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAccountsTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Test
    public void weiboBindingKeepsAUsableTokenUntilUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThirdPlatformManager.SinaWeiboAccount account = ThirdPlatformManager.getInstance(app).getWeiboAccount();
        // Clears any token left from earlier, so a valid session afterwards can only come from
        // this login.
        account.clearSinaWeiboToken();
        // A one-element array lets the anonymous callback record the outcome for the test to read
        // after idling the looper.
        final boolean[] success = new boolean[1];

        account.loginSSO(activity, new ThirdPlatformManager.SsoLoginCallBack() {
            @Override
            public void onLoginSuccess() {
                success[0] = true;
            }

            @Override
            public void onLoginFailure(String message) {
            }

            @Override
            public void onCancel() {
            }
        });
        // Runs whatever the login posted to the main looper before success is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(success[0]);
        assertTrue(account.getOath2().isSessionValid());
        // The token is stored, so it outlives the account object.
        ThirdPlatformManager.SinaWeiboAccount reloaded = new ThirdPlatformManager.SinaWeiboAccount(app);
        assertEquals(account.getOath2().getToken(), reloaded.getOath2().getToken());
        assertTrue(reloaded.getOath2().isSessionValid());

        account.clearSinaWeiboToken();
        // Clearing nulls both the in-memory Oauth2 object and the stored copy, as the new account
        // shows.
        assertNull(account.getOath2());
        assertNull(new ThirdPlatformManager.SinaWeiboAccount(app).getOath2());
    }

    @Test
    public void renrenIsBoundThroughItsLoginAndTakesTextAndPhotoShares() throws Exception {
        WebsiteManager manager = WebsiteManager.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        // Index 1 selects the Renren site.
        manager.setCurrentWebsite(1);
        Website renren = manager.getCurrentWebsite();
        String requestUrl = renren.requestRequestToken();
        // the site's login page grants the token and sends the web view on to the callback page
        HttpURLConnection login = (HttpURLConnection) new URL(requestUrl.replace("https:", "http:")).openConnection();
        login.setInstanceFollowRedirects(false);
        String callback = login.getHeaderField("Location");

        final Activity oauth = Robolectric.buildActivity(OAuthCallBackActivity.class,
                new Intent().putExtra("requestUrl", requestUrl)).setup().get();
        WebView view = (WebView) oauth.findViewById(R.id.webviewOAuth);
        shadowOf(view).getWebViewClient().onPageFinished(view, callback);
        // Polls up to 300 times at 20 ms, about 6 s, letting the activity's background work post
        // back until it finishes.
        for (int i = 0; i < 300 && !oauth.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        assertEquals("share_user@mail.example", renren.getUserName());
        // the callback page's address holds the token; the error log shows the address without it
        assertTrue(callback.contains("access_token="));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.type == Log.ERROR && item.msg.contains("access_token="));
        }

        assertEquals(Website.SHARE_OK, renren.shareTextMessage("分享歌曲 Moonlight"));
        assertEquals(Website.SHARE_OK, renren.shareImage("Moonlight", "share.jpg", new byte[] { 1, 2, 3 }));
        // Empty OAuth info unbinds Renren again, so later tests start unauthorized.
        renren.setOAuthInfo("", "", "");
    }

    @Test
    public void renrenBindingIsKeptAndUnbindingForgetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        WebsiteManager manager = WebsiteManager.getInstance();
        manager.setContext(app);
        Website renren = manager.getWebsite(1);
        assertNotNull(renren);
        assertEquals(WebsiteManager.SITE_NAMES[1], renren.getName());

        // Binding stores the account; the OAuth info is then wiped in memory and setContext
        // reloads the table, so the checks below see only what was stored.
        renren.setOAuthInfo("歌迷", "t0ken1", "secret");
        manager.bindWebsite(renren.getName());
        renren.setOAuthInfo("", "", "");
        manager.setContext(app);

        assertTrue(renren.hasAuthorized());
        assertTrue(renren.isSelected());
        assertEquals("t0ken1", renren.getAccessToken());
        assertEquals("歌迷", renren.getUserName());
        // One bound site gives a count of 1, and unbinding brings it to 0.
        assertEquals(1, manager.getCount());

        manager.unbindWebsite(renren.getName());
        assertFalse(renren.hasAuthorized());
        // A second reload shows that unbinding also removed the stored entry.
        manager.setContext(app);
        assertFalse(renren.hasAuthorized());
        assertEquals(0, manager.getCount());
    }
}
