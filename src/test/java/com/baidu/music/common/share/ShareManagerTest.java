/*
 * Runs ShareManager's queue against a local HTTP server whose address replaces Renren's API URL.
 * setUp starts the server, points the site's URL_API at it and gives the site OAuth info; tearDown
 * puts both back. Each test queues a ShareItem addressed to Renren, starts sharing with a
 * main-looper Handler and waits for the single result message. That message carries the share code
 * in arg1 and the success bits in obj. The server records each request body so the tests can check
 * the method, token, signature and retry count.
 */
package com.baidu.music.common.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The share queue sends an item to the chosen site on a worker thread and reports the site's
 * answer; Renren's API is played by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {
    /**
     * The what value used to start the share and expected back in the result.
     */
    private static final int SHARE = 2;

    private HttpServer mServer;
    /**
     * The HTTP status every request gets, set by each test before it shares.
     */
    private int mStatus;
    /**
     * Guarded by its own lock because the server thread appends while the test thread clears and
     * reads.
     */
    private final List<String> mBodies = new ArrayList<String>();
    private RenrenSite mRenren;
    /**
     * Kept so tearDown can restore the site's own API address, since the site object comes from
     * the shared WebsiteManager.
     */
    private String mOriginalUrl;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/restserver.do", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (mBodies) {
                    mBodies.add(read(exchange.getRequestBody()));
                }
                // Always answers with an empty JSON object, so only the status decides the share
                // code.
                byte[] answer = "{}".getBytes("UTF-8");
                exchange.sendResponseHeaders(mStatus, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();

        WebsiteManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        mRenren = (RenrenSite) WebsiteManager.getInstance().getWebsite(1);
        mOriginalUrl = mRenren.URL_API;
        // Changes the shared site object, so the change outlives the test unless tearDown restores
        // it.
        mRenren.URL_API = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/restserver.do";
        mRenren.setOAuthInfo("歌迷", "t0ken1", "secret");
    }

    @After
    public void tearDown() {
        mRenren.URL_API = mOriginalUrl;
        mRenren.setOAuthInfo("", "", "");
        mServer.stop(0);
    }

    @Test
    public void aSongIsPostedToRenrenWithItsText() throws Exception {
        mStatus = 200;
        ShareManager.ShareItem item = new ShareManager.ShareItem("分享歌曲 月光 http://music.example/song/1");
        item.addBlog(mRenren.getName());
        ShareManager.getInstance().addShareItem(item);

        Message result = share();

        assertEquals(Website.SHARE_OK, result.arg1);
        // SuccessTag holds the bits of the sites that succeeded, here only Renren's bit.
        assertEquals(WebsiteManager.mapWebsiteNameToBit(mRenren.getName()),
                ((ShareManager.CallbackMessageInfo) result.obj).SuccessTag);
        synchronized (mBodies) {
            assertEquals(1, mBodies.size());
            // The form body names the API method and carries the token.
            assertTrue(mBodies.get(0).contains("method=status.set"));
            assertTrue(mBodies.get(0).contains("access_token=t0ken1"));
            // signed last with the MD5 of the other parameters
            assertTrue(mBodies.get(0), mBodies.get(0).matches(".*&=[0-9a-f]{32}"));
        }
    }

    @Test
    public void anImageGoesAsAnUpload() throws Exception {
        mStatus = 200;
        // An 8x8 bitmap makes the item an image share.
        ShareManager.ShareItem item = new ShareManager.ShareItem("月光",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        item.addBlog(mRenren.getName());
        ShareManager.getInstance().addShareItem(item);

        Message result = share();

        assertEquals(Website.SHARE_OK, result.arg1);
        synchronized (mBodies) {
            assertTrue(mBodies.get(0).contains("photos.upload"));
            // The upload part uses the fixed file name share.jpg.
            assertTrue(mBodies.get(0).contains("filename=\"share.jpg\""));
        }
    }

    @Test
    public void theSiteAnswersBecomeTheShareCodes() throws Exception {
        // Pairs of server status and the share code it must produce: 401 and 403 give
        // unauthorized, 400 a repeat and 500 a plain failure.
        int[][] cases = { { 401, Website.SHARE_UNAUTHORIZED }, { 403, Website.SHARE_UNAUTHORIZED },
                { 400, Website.SHARE_REPEAT }, { 500, Website.SHARE_FAILED } };
        for (int[] c : cases) {
            mStatus = c[0];
            synchronized (mBodies) {
                // Cleared for each case so the count covers only this case's attempts.
                mBodies.clear();
            }
            ShareManager.ShareItem item = new ShareManager.ShareItem("月光");
            item.addBlog(mRenren.getName());
            ShareManager.getInstance().addShareItem(item);

            Message result = share();

            assertEquals("status " + c[0], c[1], result.arg1);
            // No site succeeded, so the success bits are 0.
            assertEquals(0, ((ShareManager.CallbackMessageInfo) result.obj).SuccessTag);
            // Only a plain failure is tried again, up to three times.
            synchronized (mBodies) {
                assertEquals("status " + c[0], c[1] == Website.SHARE_FAILED ? 3 : 1, mBodies.size());
            }
        }
    }

    private Message share() throws InterruptedException {
        final Message[] result = new Message[1];
        // The result is copied with Message.obtain because Android recycles the original after
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = Message.obtain(msg);
            }
        };
        ShareManager.getInstance().startShareTest(handler, SHARE, 1);
        // Waits up to 1000 rounds of 10 ms, about 10 s, idling the main looper so the worker's
        // posted result gets delivered.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no share result", result[0]);
        assertEquals(SHARE, result[0].what);
        return result[0];
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which the greater-than-zero check stops on.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }
}
