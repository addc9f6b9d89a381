/*
 * Tests LoginActivity against the sign-in service: an account sign-in, the phone tab that hands
 * over to FillUnameActivity, the button labels and arrow bitmap, and the form's error messages.
 * Before each test the login helpers are reset and the account manager signs out, so singleton
 * state does not leak between tests. submit fills the two fields and clicks login. waitUntil polls
 * the main looper until the activity finishes or the given text view shows something, and returns
 * quietly after about 5 s either way.
 */
package com.baidu.music.ui.sapi;

import static com.baidu.music.common.sapi.LoginShareTest.resetLoginHelpers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/**
 * Signing in from the login screen through the sign-in stand-in, and the rules of its form.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void signOut() throws Exception {
        // Resets LoginHelper's state through a helper from another test class, before the account
        // manager signs out.
        resetLoginHelpers();
        BDAccountManager.getInstance().logout();
    }

    @Test
    public void signingInStoresTheNameAndClosesTheScreen() throws Exception {
        Activity activity = login("yuefan", "secret1");

        // A null text view makes waitUntil wait only for the activity to finish.
        waitUntil(activity, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("yuefan", shadowOf(activity).getResultIntent().getStringExtra(LoginActivity.KEY_USERNAME));
        // The sign-in is visible through LoginHelper as well as in the result intent.
        assertTrue(LoginHelper.isLogin());
        assertEquals("yuefan", LoginHelper.getInstance().getUsrName());
    }

    @Test
    public void aPhoneLoginAsksForAUsername() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // isShown also checks the views' ancestors, so the asserts below prove which form is
        // actually visible after the tab switch.
        activity.findViewById(R.id.phone_login_tab).performClick();
        // the phone form in place of the account form
        assertTrue(activity.findViewById(R.id.phone).isShown());
        assertFalse(activity.findViewById(R.id.username).isShown());
        ((EditText) activity.findViewById(R.id.phone)).setText("13800138000");
        ((EditText) activity.findViewById(R.id.phone_password)).setText("secret1");
        activity.findViewById(R.id.phone_login).performClick();

        // A phone login starts another activity instead of finishing. getNextStartedActivity
        // returns null until one is started, so it is polled for up to about 5 s.
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(FillUnameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800138000", next.getStringExtra("phone_num"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loginButtonsSayLoginAndTheAccountArrowIsAPlainShape() {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String login = activity.getString(R.string.sapi_login);
        assertEquals(login, ((TextView) activity.findViewById(R.id.login_text)).getText().toString());
        assertEquals(login, ((TextView) activity.findViewById(R.id.phone_login_text)).getText().toString());
        // one colour on a clear ground: no word over the picker's own text
        Bitmap arrow = ((BitmapDrawable) activity.findViewById(R.id.sapi_login_show_display_normal_account)
                .getBackground()).getBitmap();
        // Every pixel's colour goes into a set. Exactly two entries means one drawing colour plus
        // the background, with nothing else painted on the shape.
        Set<Integer> colours = new HashSet<Integer>();
        for (int x = 0; x < arrow.getWidth(); x++) {
            for (int y = 0; y < arrow.getHeight(); y++) {
                colours.add(arrow.getPixel(x, y));
            }
        }
        assertEquals(2, colours.size());
    }

    @Test
    public void anEmptyPasswordShowsTheFormatMessage() throws Exception {
        // The login button must still be enabled with an empty password, since submit asserts that
        // before clicking.
        Activity activity = login("yuefan", "");
        TextView error = (TextView) activity.findViewById(R.id.error_text);

        waitUntil(activity, error);
        assertEquals(activity.getString(R.string.sapi_password_format_error), error.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongPasswordsLeadToAVerifyCode() throws Exception {
        // One successful sign-in with this name is made first and then signed out, so the wrong
        // passwords that follow are for an account the service has already accepted.
        waitUntil(login("yuefan", "secret1"), null);
        BDAccountManager.getInstance().logout();

        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView error = (TextView) activity.findViewById(R.id.error_text);
        // Each of three wrong passwords gets the wrong-password message. The fourth attempt, even
        // with the right password, gets the verify-code hint and shows its input instead of
        // closing.
        for (int i = 0; i < 3; i++) {
            // Clearing the previous message makes waitUntil wait for this attempt's answer.
            error.setText(null);
            submit(activity, "yuefan", "wrong");
            waitUntil(activity, error);
            assertEquals(activity.getString(R.string.sapi_password_wrong), error.getText().toString());
        }
        error.setText(null);
        submit(activity, "yuefan", "secret1");
        waitUntil(activity, error);
        assertEquals(activity.getString(R.string.sapi_verifycode_hint), error.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verifycode_layout).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aBadEmailIsRejectedOnTheSpot() {
        Activity activity = login("fan@", "secret1");
        // A single idle with no polling is enough, because the format error is expected before any
        // server answer.
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = (TextView) activity.findViewById(R.id.error_text);
        assertEquals(activity.getString(R.string.sapi_username_format_error), error.getText().toString());
    }

    private static Activity login(String username, String password) {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(activity, username, password);
        return activity;
    }

    private static void submit(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // An empty username would fail here, before any click.
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        activity.findViewById(R.id.login).performClick();
    }

    /** Until the activity finishes, or the text view shows something. */
    private static void waitUntil(Activity activity, TextView text) throws InterruptedException {
        // Up to 500 rounds of 10 ms. Each round sleeps, runs posted main-looper work, then checks
        // both exit conditions.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.isFinishing() || (text != null && text.getText().length() > 0)) {
                return;
            }
        }
    }
}
