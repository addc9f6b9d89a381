/*
 * Drives DataAcquirer and DataJsonAcquirer against a local JDK HttpServer whose status, body and
 * request count the tests change between calls. Each acquire call takes a URL, an empty model to
 * fill and a cache time in milliseconds. The request counter shows whether a call reached the
 * server or was answered from the cache. The cases cover parsing into FocusList and RankList,
 * reuse within the cache time, refetch after expiry, falling back to stale data on server errors,
 * and sending extra parameters in the query.
 */
package com.baidu.music.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.FocusList;
import com.baidu.music.logic.model.RankList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataAcquirerTest {

    /**
     * A two-picture focus reply; the first test reads its fields back as mImageUrl and
     * mImageDescription.
     */
    private static final String FOCUS_JSON = "{\"error_code\":22000,\"pic\":["
            + "{\"randpic\":\"http://img/1.jpg\",\"randpic_desc\":\"one\",\"type\":2,\"code\":\"7\"},"
            + "{\"randpic\":\"http://img/2.jpg\",\"randpic_desc\":\"two\",\"type\":2,\"code\":\"8\"}]}";

    private HttpServer mServer;
    /**
     * Atomic, and the fields below volatile, because the handler runs on the server's own thread
     * while the test thread sets and reads them.
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    private volatile int mStatus = 200;
    private volatile String mBody = FOCUS_JSON;
    /**
     * The last query string received, which the parameter test compares.
     */
    private volatile String mQuery;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port for each test; url() reads it back from the
        // server address.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.incrementAndGet();
                mQuery = exchange.getRequestURI().getQuery();
                byte[] body = mBody.getBytes("UTF-8");
                // The length passed is the byte length of the UTF-8 body, not its character count.
                exchange.sendResponseHeaders(mStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test's server starts fresh.
        mServer.stop(0);
    }

    private String url(String path) {
        // Every URL already carries format=json, so extra parameters must follow it with an
        // ampersand.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path + "?format=json";
    }

    @Test
    public void jsonReplyIsParsedAndThenServedFromCache() {
        String url = url("/focus");
        DataAcquirer<FocusList> acquirer = new DataAcquirer<FocusList>();
        // A cache time of 60000 ms keeps the entry valid for the second call.
        FocusList first = acquirer.acquire(RuntimeEnvironment.getApplication(), url, new FocusList(), 60000L);
        assertTrue(first.isAvailable());
        assertEquals(2, first.size());
        assertEquals("http://img/2.jpg", first.getItems().get(1).mImageUrl);
        assertEquals(1, mRequests.get());
        assertTrue(acquirer.hasCacheByUrl(url));

        // The request count staying at 1 shows this reply came from the cache and was filled into
        // the new FocusList.
        FocusList second = acquirer.acquire(RuntimeEnvironment.getApplication(), url, new FocusList(), 60000L);
        assertEquals(1, mRequests.get());
        assertTrue(second.isAvailable());
        assertEquals("one", second.getItems().get(0).mImageDescription);
    }

    @Test
    public void expiryServerErrorsAndTheNoCacheRule() throws InterruptedException {
        DataAcquirer<FocusList> acquirer = new DataAcquirer<FocusList>();

        // An expired entry is asked for again; when the server fails the stale data is returned.
        String url = url("/expiring");
        // A 1 ms cache time followed by a 20 ms sleep leaves the entry expired before the next
        // call.
        acquirer.acquire(RuntimeEnvironment.getApplication(), url, new FocusList(), 1L);
        Thread.sleep(20);
        mStatus = 500;
        FocusList stale = acquirer.acquire(RuntimeEnvironment.getApplication(), url, new FocusList(), 1L);
        // Two requests show the expired entry did go to the server, and the 500 made the acquirer
        // return the two cached pictures.
        assertEquals(2, mRequests.get());
        assertTrue(stale.isAvailable());
        assertEquals(2, stale.size());

        // An expired entry is replaced by a good answer.
        mStatus = 200;
        mBody = "{\"error_code\":22000,\"pic\":[{\"randpic\":\"http://img/3.jpg\"}]}";
        // The one-picture body replaces the cached two-picture reply.
        FocusList fresh = acquirer.acquire(RuntimeEnvironment.getApplication(), url, new FocusList(), 1L);
        assertEquals(3, mRequests.get());
        assertEquals(1, fresh.size());

        // A server error without a cache entry maps to -907 and is not cached.
        mStatus = 500;
        String failing = url("/failing");
        FocusList failed = acquirer.acquire(RuntimeEnvironment.getApplication(), failing, new FocusList(), 60000L);
        assertEquals(BaseObject.ERROR_HTTP_REQUEST_ERROR, failed.getErrorCode());
        assertFalse(acquirer.hasCacheByUrl(failing));

        // A cache time of zero or less always asks the server; a server error code is mapped.
        mStatus = 200;
        mBody = "{\"error_code\":22005}";
        String uncached = url("/uncached");
        BaseObject result = new DataAcquirer<BaseObject>().acquire(RuntimeEnvironment.getApplication(), uncached,
                new BaseObject(), -1L);
        assertEquals(BaseObject.ERROR_INVALID_PARAMETER, result.getErrorCode());
        assertFalse(acquirer.hasCacheByUrl(uncached));
    }

    @Test
    public void gsonModelOfDataJsonAcquirerComesBackAvailableFromTheCache() {
        // RankList is filled from the content array, and the cached copy must also come back
        // available, not just the first reply.
        mBody = "{\"error_code\":22000,\"content\":[{\"name\":\"Hot\",\"type\":1}]}";
        String url = url("/rank");
        DataJsonAcquirer<RankList> acquirer = new DataJsonAcquirer<RankList>();
        RankList first = acquirer.acquire(RuntimeEnvironment.getApplication(), url, new RankList(), 60000L);
        assertTrue(first.isAvailable());

        RankList cached = acquirer.acquire(RuntimeEnvironment.getApplication(), url, new RankList(), 60000L);
        assertEquals(1, mRequests.get());
        assertTrue(cached.isAvailable());
        // The item's name survives the cache round trip.
        assertEquals("Hot", cached.itemList.get(0).name);
    }

    @Test
    public void paramsOfDataJsonAcquirerAreSentWithTheRequest() {
        mBody = "{\"error_code\":22000,\"content\":[]}";
        HashMap<String, String> params = new HashMap<String, String>();
        // getQuery returns the decoded query, so the assertion compares plain text whatever
        // encoding the client used for the Chinese value.
        params.put("query", "月光");
        new DataJsonAcquirer<RankList>().acquire(RuntimeEnvironment.getApplication(), url("/rank"), params,
                new RankList(), null, 60000L);
        assertEquals("format=json&query=月光", mQuery);
    }
}
