package com.ixderex.mp3.oemc.android.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * WeChat's answer to a share comes back to the entry activity, which tells the user and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void wechatsAnswersAreShown() {
        assertEquals("分享成功", answer(0));
        assertEquals("取消分享", answer(-2));
        assertEquals("分享失败", answer(-4));
    }

    /** The Intent WeChat sends for the answer to a SendMessageToWX request. */
    private static String answer(int errCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        intent.putExtra("wx_command", 2);
        intent.putExtra("wx_err_code", errCode);
        intent.putExtra("wx_transaction", "baidu1");
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
