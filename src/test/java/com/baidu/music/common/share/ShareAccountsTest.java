package com.baidu.music.common.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.baidu.music.logic.user.ThirdPlatformManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Binding and unbinding the share accounts: Weibo through its SDK's authorization, Renren through
 * the website table.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAccountsTest {

    @Test
    public void weiboBindingKeepsAUsableTokenUntilUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThirdPlatformManager.SinaWeiboAccount account = ThirdPlatformManager.getInstance(app).getWeiboAccount();
        account.clearSinaWeiboToken();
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
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(success[0]);
        assertTrue(account.getOath2().isSessionValid());
        // The token is stored, so it outlives the account object.
        ThirdPlatformManager.SinaWeiboAccount reloaded = new ThirdPlatformManager.SinaWeiboAccount(app);
        assertEquals(account.getOath2().getToken(), reloaded.getOath2().getToken());
        assertTrue(reloaded.getOath2().isSessionValid());

        account.clearSinaWeiboToken();
        assertNull(account.getOath2());
        assertNull(new ThirdPlatformManager.SinaWeiboAccount(app).getOath2());
    }

    @Test
    public void renrenBindingIsKeptAndUnbindingForgetsIt() {
        Application app = RuntimeEnvironment.getApplication();
        WebsiteManager manager = WebsiteManager.getInstance();
        manager.setContext(app);
        Website renren = manager.getWebsite(1);
        assertNotNull(renren);
        assertEquals(WebsiteManager.SITE_NAMES[1], renren.getName());

        renren.setOAuthInfo("歌迷", "t0ken1", "secret");
        manager.bindWebsite(renren.getName());
        renren.setOAuthInfo("", "", "");
        manager.setContext(app);

        assertTrue(renren.hasAuthorized());
        assertTrue(renren.isSelected());
        assertEquals("t0ken1", renren.getAccessToken());
        assertEquals("歌迷", renren.getUserName());
        assertEquals(1, manager.getCount());

        manager.unbindWebsite(renren.getName());
        assertFalse(renren.hasAuthorized());
        manager.setContext(app);
        assertFalse(renren.hasAuthorized());
        assertEquals(0, manager.getCount());
    }
}
