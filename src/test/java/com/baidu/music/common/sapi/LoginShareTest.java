/*
 * Checks that login state moves both ways through the share broadcast. An incoming SHARE intent
 * with event VALID or INVALID signs LoginHelper in or out, and a local logout sends an INVALID
 * SHARE intent carrying the username. setUp clears the static helper instances by reflection,
 * grants the broadcast permission and starts the share receiver; tearDown stops it. Broadcasts are
 * delivered only when the main looper is idled.
 */
package com.baidu.music.common.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login shared between the company's apps: another app's sign-in and sign-out reach this one,
 * and this one's sign-out is sent to them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginShareTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        resetLoginHelpers();
        mApp = RuntimeEnvironment.getApplication();
        // Every broadcast in these tests names this permission.
        shadowOf(mApp).grantPermissions("com.baidu.permission.SHARE");
        // Registers the receiver for incoming SHARE intents; it runs after the reset so it binds
        // to this test's application.
        ShareLoginHelper.getInstance(mApp).initialShareLogin(mApp);
    }

    @After
    public void tearDown() {
        ShareLoginHelper.getInstance(mApp).destroyShareLogin();
    }

    @Test
    public void anotherAppsLoginSignsThisAppInAndOut() {
        mApp.sendBroadcast(share("VALID", "yuefan", "bduss-of-yuefan"), "com.baidu.permission.SHARE");
        // Robolectric delivers the broadcast only when the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LoginHelper.isLogin());
        assertEquals("yuefan", LoginHelper.getInstance().getUsrName());
        assertEquals("bduss-of-yuefan", LoginHelper.getInstance().getBduss());

        mApp.sendBroadcast(share("INVALID", "yuefan", "bduss-of-yuefan"), "com.baidu.permission.SHARE");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoginHelper.isLogin());
    }

    @Test
    public void signingOutHereIsToldToTheOtherApps() {
        // Signs in directly without any broadcast, so the only SHARE intent afterwards is the one
        // logout sends.
        LoginHelper.getInstance().handleLoginInfo("bduss-1", "ptoken-1", "stoken-1", "yuefan", "42");
        assertTrue(LoginHelper.isLogin());

        LoginHelper.getInstance().logout(false);

        assertFalse(LoginHelper.isLogin());
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent last = null;
        // Keeps the last SHARE intent among all sent broadcasts, since other broadcasts may be in
        // the list too.
        for (Intent intent : sent) {
            if ("com.baidu.loginshare.action.SHARE".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals("INVALID", last.getStringExtra("event"));
        assertEquals("yuefan", last.getStringExtra("username"));
    }

    /** What the login-sharing SDK of another app broadcasts. */
    private static Intent share(String event, String username, String bduss) {
        Intent intent = new Intent("com.baidu.loginshare.action.SHARE");
        // from names an app other than this one, as a broadcast from another app would.
        intent.putExtra("from", "com.example.otherapp");
        intent.putExtra("event", event);
        intent.putExtra("username", username);
        intent.putExtra("bduss", bduss);
        intent.putExtra("ptoken", "ptoken-of-" + username);
        return intent;
    }

    /** The helpers keep the context of their first use; each test starts with new ones. */
    public static void resetLoginHelpers() throws Exception {
        for (String[] field : new String[][] { { "com.baidu.music.common.sapi.LoginHelper", "mInstance" },
                { "com.baidu.music.common.sapi.ShareLoginHelper", "INSTANCE" } }) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            // Nulling the static fields makes getInstance build fresh helpers with the current
            // context.
            f.set(null, null);
        }
    }
}
