/*
 * Shares a song to Renren from ShareActivity and checks the outcome for each HTTP status the site
 * answers with. setUp starts a local HttpServer and points the Renren site's private URL_API field
 * at it through reflection. It also gives the site OAuth details and selects it, and tearDown
 * undoes all of this. The server's handler records the decoded request body in mBody and answers
 * with mStatus. Each test sets mStatus before calling share(), which taps the share button and
 * polls the main looper until the screen finishes, a toast shows or a non-progress dialog appears.
 */
package com.baidu.music.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.baidu.music.common.share.RenrenSite;
import com.baidu.music.common.share.WebsiteManager;
import com.ixderex.mp3.oemc.android.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a song to a bound Renren account from the share screen, and the messages it gives for
 * the site's answers. Renren's API is played by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    private static final String LINK = "http://music.baidu.com/song/7313983";

    private HttpServer mServer;
    /**
     * Volatile because the server thread reads mStatus and writes mBody while the test thread does
     * the opposite.
     */
    private volatile int mStatus;
    private volatile String mBody;
    private RenrenSite mRenren;
    private String mOriginalUrl;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/restserver.do", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body is URL-decoded so the tests can look for the Chinese title and the
                // plain link in it.
                mBody = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
                byte[] answer = "{}".getBytes("UTF-8");
                exchange.sendResponseHeaders(mStatus, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();

        WebsiteManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Index 1 is the same site index the intents pass as "websit_index".
        mRenren = (RenrenSite) WebsiteManager.getInstance().getWebsite(1);
        Field url = RenrenSite.class.getDeclaredField("URL_API");
        url.setAccessible(true);
        mOriginalUrl = (String) url.get(mRenren);
        // The Renren site's API address is replaced by the local server's. tearDown puts the saved
        // address back so later tests reach the original one.
        url.set(mRenren, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/restserver.do");
        // Giving the site OAuth details and selecting it lets the share go straight to the API
        // without a login step.
        mRenren.setOAuthInfo("歌迷", "t0ken1", "secret");
        mRenren.setSelected(true);
    }

    @After
    public void tearDown() throws Exception {
        Field url = RenrenSite.class.getDeclaredField("URL_API");
        url.setAccessible(true);
        url.set(mRenren, mOriginalUrl);
        mRenren.setOAuthInfo("", "", "");
        mRenren.setSelected(false);
        mServer.stop(0);
    }

    @Test
    public void aSongIsSharedWithItsLink() throws Exception {
        mStatus = 200;
        Activity activity = share();

        // A 200 answer finishes the screen and shows the success message with the site name.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.share_success, "人人网"), ShadowToast.getTextOfLatestToast());
        assertTrue(mBody, mBody.contains("月光"));
        assertTrue(mBody, mBody.contains(LINK));
    }

    @Test
    public void theSiteAnswersHaveTheirMessages() throws Exception {
        mStatus = 400;
        Activity activity = share();
        assertFalse(activity.isFinishing());
        // A 400 answer keeps the screen open with the repeat message, while 500 gives the general
        // failure message.
        assertEquals(activity.getString(R.string.share_faile_repeat, "人人网"), ShadowToast.getTextOfLatestToast());

        mStatus = 500;
        activity = share();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.share_faile, "人人网"), ShadowToast.getTextOfLatestToast());

        // An expired authorization offers to bind again instead of a toast.
        mStatus = 401;
        activity = share();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The toast count is zero because share() resets the toasts before each tap.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aLocalSongIsSharedAsPlainTextWithItsSearchLink() throws Exception {
        mStatus = 200;
        Activity activity = share(false);

        assertTrue(activity.isFinishing());
        assertTrue(mBody, mBody.contains("月光"));
        // Without a share link, the body carries a search link and the "#百度音乐#" tag instead.
        assertTrue(mBody, mBody.contains("http://music.baidu.com/search?key="));
        assertTrue(mBody, mBody.contains("#百度音乐#"));
    }

    @Test
    public void aListSongWhosePictureCantBeLookedUpIsSharedAsText() throws Exception {
        mStatus = 200;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("audoi_name", "月光");
        intent.putExtra("artist_name", "胡彦斌");
        intent.putExtra("from_list", true);
        // This intent gives a song id but neither "is_online" nor "share_link_url". The share must
        // still succeed as text when the picture lookup fails.
        intent.putExtra("online_url", 7313983L);
        intent.putExtra("websit_index", 1);
        Activity activity = share(intent);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.share_success, "人人网"), ShadowToast.getTextOfLatestToast());
    }

    private Activity share() throws InterruptedException {
        return share(true);
    }

    /**
     * Opens the share screen for a song of a list, online with its link or local, and taps share;
     * waits for the site's answer.
     */
    private Activity share(boolean online) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ShareActivity.class);
        intent.putExtra("audoi_name", "月光");
        intent.putExtra("artist_name", "胡彦斌");
        intent.putExtra("from_list", true);
        intent.putExtra("is_online", online);
        intent.putExtra("online_url", 0L);
        intent.putExtra("websit_index", 1);
        if (online) {
            intent.putExtra("share_link_url", LINK);
        }
        return share(intent);
    }

    /** Opens the share screen with intent and taps share; waits for the site's answer. */
    private Activity share(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Clearing the body and the toasts before the tap keeps a previous share's results from
        // ending this wait early.
        mBody = null;
        ShadowToast.reset();
        activity.findViewById(R.id.share_button_left).performClick();
        // Polls for up to 1000 rounds of 10 ms, about 10 seconds in all. Each round runs the main
        // looper so the answer posted from the share's background work is handled.
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // A dialog only counts once the server has received a body and the dialog is not a
            // ProgressDialog. This means the progress dialog shown during the request does not end
            // the wait.
            if (activity.isFinishing() || ShadowToast.shownToastCount() > 0
                    || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                            && mBody != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog))) {
                break;
            }
        }
        return activity;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until read() returns -1 at the end of the stream, then decodes all the bytes as
        // UTF-8.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
