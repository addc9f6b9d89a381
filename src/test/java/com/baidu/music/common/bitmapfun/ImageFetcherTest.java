/*
 * Tests ImageFetcher end to end against a local HTTP server that answers every path with one 40×20
 * PNG and counts its requests. The test loads the image into a view and runs the main looper until
 * a bitmap appears there. It then checks the bitmap's size and the file at the param's local path.
 * Last, it loads the same URL into a second view and expects it to be filled at once, with the
 * request count still one.
 */
package com.baidu.music.common.bitmapfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    private HttpServer mServer;
    private final AtomicInteger mRequests = new AtomicInteger();

    @Before
    public void startServer() throws IOException {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system choose a free port, which the test reads back to build the URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted on each request, so the final assertion can show that the second load
                // made none.
                mRequests.incrementAndGet();
                // The exact body length is sent as the content length before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mServer.stop(0);
    }

    private static Bitmap shownBitmap(ImageView view) {
        Drawable d = view.getDrawable();
        // When the view holds a TransitionDrawable, its last layer is taken as the image shown.
        if (d instanceof TransitionDrawable) {
            TransitionDrawable t = (TransitionDrawable) d;
            d = t.getDrawable(t.getNumberOfLayers() - 1);
        }
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void imageIsDownloadedCachedAndShown() throws InterruptedException {
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/cover.png";
        ImageFetcher fetcher = ImageFetcher.getInstance(RuntimeEnvironment.getApplication());
        ImageParam param = new ImageParam(url, 0);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.loadImage(param, view);

        Bitmap shown = null;
        // Polls up to 100 times at 50 ms, about five seconds; idle runs the tasks queued on the
        // main looper. If no bitmap appears, shown stays null and the next line fails.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = shownBitmap(view);
        }
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
        assertTrue(new File(param.getLocalPath()).isFile());

        // The second view is served from memory at once, without a request.
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        fetcher.loadImage(new ImageParam(url, 0), again);
        assertTrue(ImageUtils.isTheBitmapInImageView(shown, again));
        assertEquals(1, mRequests.get());
    }
}
