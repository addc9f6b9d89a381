/*
 * Tests the screen where an account that signed in by phone picks a username. Each test starts
 * signed out, signs in through SapiHelper's login, then builds FillUnameActivity, types a name and
 * presses done. Outcomes are read from the activity's shadow: its result code, result intent and
 * finishing state. Sign-in answers arrive off the main thread, so the wait helpers alternate short
 * sleeps with main-looper idling. register creates an account and then signs out, so a later fill
 * can collide with that name.
 */
package com.baidu.music.ui.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.sapi2.BDAccountManager;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.ixderex.mp3.oemc.android.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Filling in a username after a login that gave none (a phone login), through the sign-in
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FillUnameActivityTest {
    /**
     * Used both as the login account and as the number passed in the KEY_PHONE_NUM extra, so the
     * label check compares against the same value.
     */
    private static final String PHONE = "13800138000";

    @Before
    public void signOut() {
        // BDAccountManager is reached through getInstance on every call, so an account left signed
        // in by an earlier test would carry over without this logout.
        BDAccountManager.getInstance().logout();
    }

    @Test
    public void fillsTheUsernameOfAPhoneLogin() throws Exception {
        // The login must succeed first, because fill asserts that the screen stays open and calls
        // that a signed-in account's behaviour.
        phoneLogin(PHONE);
        Activity activity = fill("yuefan");

        // Finishing is the sign that the name was accepted, so the result is read only after it.
        waitUntilFinishing(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("yuefan", data.getStringExtra(FillUnameActivity.KEY_USERNAME));
        // The bduss handed back must equal the one held by the account manager, so the caller gets
        // the current session.
        assertEquals(BDAccountManager.getInstance().getUserData("bduss"),
                data.getStringExtra(FillUnameActivity.KEY_BDUSS));
        // Besides the result intent, the accepted name is written into the account manager's user
        // data.
        assertEquals("yuefan", BDAccountManager.getInstance().getUserData("username"));
    }

    @Test
    public void theAccountLabelShowsThePhoneNumberTheLoginPassed() throws Exception {
        phoneLogin(PHONE);
        // The account label reads its number from this extra.
        Intent fromLogin = new Intent().putExtra(FillUnameActivity.KEY_PHONE_NUM, PHONE);
        Activity activity = Robolectric.buildActivity(FillUnameActivity.class, fromLogin).setup().get();
        assertEquals(PHONE, ((TextView) activity.findViewById(R.id.login_account)).getText().toString());
    }

    @Test
    public void rejectedNamesShowTheirMessagesAndKeepTheScreen() throws Exception {
        // register signs out when it ends, so the phone login that follows claims an account while
        // "taken" already exists.
        register("taken");
        phoneLogin(PHONE);

        Activity activity = fill("taken");
        TextView error = (TextView) activity.findViewById(R.id.error_text);
        // The refusal comes back asynchronously; poll until the error view has any text before
        // comparing it.
        waitForText(error);
        assertEquals(activity.getString(R.string.sapi_username_exist), error.getText().toString());
        assertFalse(activity.isFinishing());

        EditText username = (EditText) activity.findViewById(R.id.username);
        // A 17-character name, which brings up the length-limit message.
        username.setText("abcdefghijklmnopq");
        // Clearing the old message makes waitForText wait for the new answer instead of returning
        // at once.
        error.setText(null);
        activity.findViewById(R.id.done).performClick();
        waitForText(error);
        assertEquals(activity.getString(R.string.sapi_username_limit), error.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doneNeedsAUsernameAndSpacesAreStripped() {
        // Built with no sign-in: only the field filter and the done button's state are checked.
        Activity activity = Robolectric.buildActivity(FillUnameActivity.class).setup().get();
        EditText username = (EditText) activity.findViewById(R.id.username);

        username.setText("");
        // An empty name leaves done disabled.
        assertFalse(activity.findViewById(R.id.done).isEnabled());
        // Spaces are stripped as they are typed.
        username.setText("a b");
        assertEquals("ab", username.getText().toString());
        assertTrue(activity.findViewById(R.id.done).isEnabled());
    }

    private Activity fill(String name) {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        ActivityController<FillUnameActivity> controller = Robolectric.buildActivity(FillUnameActivity.class).setup();
        Activity activity = controller.get();
        assertFalse("a signed-in account keeps the screen open", activity.isFinishing());
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        activity.findViewById(R.id.done).performClick();
        return activity;
    }

    private static void phoneLogin(String phone) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-slot array lets the anonymous callback hand the result code back, since captured
        // locals must be final.
        final int[] code = new int[1];
        SapiHelper.getInstance().login(new SapiCallBack() {
            @Override
            public void onEvent(int resultCode, Object obj) {
                code[0] = resultCode;
                done.countDown();
            }
        }, true, phone, "secret1", null, null, false, null);
        // await returns false after 5 s without a callback, which fails the test rather than
        // hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A result code of 0 is what the test takes as a successful login.
        assertEquals(0, code[0]);
    }

    private static void register(String username) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        SapiHelper.getInstance().regist(new SapiCallBack() {
            @Override
            public void onEvent(int resultCode, Object obj) {
                done.countDown();
            }
        }, username, "secret1");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Signing out keeps the new account from counting as the signed-in one for the next step.
        BDAccountManager.getInstance().logout();
    }

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        // At most 500 rounds of 10 ms (about 5 s). The sleep gives the background work time to
        // run, and idle runs whatever it posted to the main looper. The loop ends silently, and
        // the callers' asserts report a timeout.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitForText(TextView view) throws InterruptedException {
        // Same bounded polling as waitUntilFinishing, but it stops as soon as the view shows any
        // text.
        for (int i = 0; i < 500 && view.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
