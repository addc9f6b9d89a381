/*
 * Tests registration through RegistActivity and the phone-code sign-in through
 * DynamicLoginActivity. Both screens are driven by child position inside the form group below the
 * title bar. Position 0 is the error text, and the inputs and buttons follow in order, so
 * reordering a layout breaks these tests. The phone code is read back from the log under the
 * "SapiSms" tag. Each test starts with the login helpers reset and the account manager signed out.
 */
package com.baidu.music.ui.sapi;

import static com.baidu.music.common.sapi.LoginShareTest.resetLoginHelpers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.sapi2.BDAccountManager;
import com.ixderex.mp3.oemc.android.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Registering and the phone-code login, through the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistAndDynamicLoginTest {

    @Before
    public void signOut() throws Exception {
        resetLoginHelpers();
        BDAccountManager.getInstance().logout();
    }

    @Test
    public void registeringSignsTheNewAccountIn() throws Exception {
        Activity activity = Robolectric.buildActivity(RegistActivity.class).setup().get();
        ((EditText) form(activity).getChildAt(1)).setText("xinge");
        ((EditText) form(activity).getChildAt(2)).setText("secret1");
        // Children 1 and 2 are the name and password fields, and child 3 submits the form.
        form(activity).getChildAt(3).performClick();

        // Polls for up to about 5 s; finishing marks a successful registration.
        waitUntilFinishing(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("xinge", data.getStringExtra(LoginActivity.KEY_USERNAME));
        // The registration result carries the password as well as the name.
        assertEquals("secret1", data.getStringExtra(LoginActivity.KEY_PASSWORD));
        assertTrue(LoginHelper.isLogin());
        assertEquals("xinge", LoginHelper.getInstance().getUsrName());
    }

    @Test
    public void aTakenNameIsRefused() throws Exception {
        // Reuses the first test to create the account, then signs out, so registering the same
        // name again meets a taken name.
        registeringSignsTheNewAccountIn();
        BDAccountManager.getInstance().logout();

        Activity activity = Robolectric.buildActivity(RegistActivity.class).setup().get();
        ((EditText) form(activity).getChildAt(1)).setText("xinge");
        ((EditText) form(activity).getChildAt(2)).setText("other1");
        form(activity).getChildAt(3).performClick();

        // Child 0 of the form is where the refusal message appears.
        TextView error = (TextView) form(activity).getChildAt(0);
        for (int i = 0; i < 500 && error.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.sapi_username_exist), error.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhoneSignsInWithTheCodeSentToIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicLoginActivity.class);
        intent.putExtra("phone", "13800138000");
        Activity activity = Robolectric.buildActivity(DynamicLoginActivity.class, intent).setup().get();
        // The phone extra is shown prefilled in child 1.
        assertEquals("13800138000", ((EditText) form(activity).getChildAt(1)).getText().toString());

        // Clearing the log means only a code logged after this click can be picked up.
        ShadowLog.clear();
        form(activity).getChildAt(2).performClick();
        String code = null;
        // The code is the text after the first ": " in a log message; with several messages the
        // last one wins. Polling stops once a code is read, or after about 5 s.
        for (int i = 0; i < 500 && code == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SapiSms")) {
                code = item.msg.substring(item.msg.indexOf(": ") + 2);
            }
        }
        ((EditText) form(activity).getChildAt(3)).setText(code);
        // Child 3 took the code and child 4 submits it.
        form(activity).getChildAt(4).performClick();

        waitUntilFinishing(activity);
        assertTrue(LoginHelper.isLogin());
        // The sign-in must show in both LoginHelper and the account manager.
        assertTrue(BDAccountManager.getInstance().isLogin());
    }

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's form: the content below the title bar. */
    private static ViewGroup form(Activity activity) {
        // The content frame's first child is the layout root. In that root, index 0 is the title
        // bar and index 1 is the form.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }
}
