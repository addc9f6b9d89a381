/*
 * Drives the share account settings screen under Robolectric and reads its first list row, which
 * holds Sina Weibo's bind button. The first test clears any saved Weibo token so the row starts
 * unbound. It then clicks the button twice, running the main looper after each click, and checks
 * the label, the session and the toast. The second test checks that the title bar ends no lower
 * than where the account list begins.
 */
package com.baidu.music.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.music.logic.user.ThirdPlatformManager;
import com.baidu.music.ui.OnScreen;
import com.ixderex.mp3.oemc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Binding and unbinding Weibo from the share account settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAccountSettingTest {

    @Test
    public void weiboIsBoundAndUnboundFromItsRow() {
        // Clearing the token first makes the row start as unbound ("绑定") regardless of what an
        // earlier test left behind.
        ThirdPlatformManager.getInstance(RuntimeEnvironment.getApplication()).getWeiboAccount().clearSinaWeiboToken();
        Activity activity = Robolectric.buildActivity(ShareAccountSetting.class).setup().get();
        assertEquals("绑定", weiboButton(activity).getText().toString());

        weiboButton(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("解除绑定", weiboButton(activity).getText().toString());
        // After the first click the label turns to unbind ("解除绑定") and the Weibo session is valid.
        assertTrue(ThirdPlatformManager.getInstance(activity).getWeiboAccount().getOath2().isSessionValid());

        weiboButton(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second click unbinds: a success toast is shown and the label goes back to "绑定".
        assertEquals("新浪微博解除绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("绑定", weiboButton(activity).getText().toString());
    }

    @Test
    public void theTitleBarIsAboveTheAccounts() {
        Activity activity = Robolectric.buildActivity(ShareAccountSetting.class).setup().get();
        OnScreen.settle(activity);
        // The bottom edge of the title bar must not sit below the top edge of the account list.
        assertTrue(activity.findViewById(R.id.title_bar).getBottom() <= activity.findViewById(R.id.account_list).getTop());
    }

    /** The bind button of the first row, Sina Weibo's. */
    private static Button weiboButton(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.account_list);
        // The adapter builds a fresh view with no recycled view each call, so the button reflects
        // the current binding state every time it is read.
        View row = list.getAdapter().getView(0, null, list);
        return (Button) row.findViewById(R.id.checkBoxBlog);
    }
}
