package com.baidu.music.logic.pcsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixderex.mp3.oemc.android.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PC sync server: a PC logs in with the code shown on the phone, and the music files that
 * arrive in the sync folder (or that the PC sends once logged in) are reported, other files not.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceTest {

    /**
     * Gives each test a new temporary folder to serve as the sync folder.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A Phone rule wraps each test in this class.
     */
    @Rule
    public final Phone phone = new Phone();

    /**
     * Events in arrival order, each written as "<kind> <device> [path] [ok]", so that the
     * assertions can check both the order and the content.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private ConnectDevice mDevice;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // ConnectDevice is a singleton, so it is configured here, with a context, extensions and
        // listener, before start is called in the test.
        mDevice = ConnectDevice.getInstance();
        mDevice.setContext(app);
        // Extensions are separated by ';'. A dropped file whose extension is missing from this
        // list, such as .txt, produces no event.
        mDevice.setSupportedExtensions("mp3;aac;flac;m4a;wma;wav;ape");
        mDevice.setDevicesConnectListenerListener(new ConnectDevice.OnConnectDevicesInfoListener() {
            @Override
            public void OnDeviceLogin(ConnectDevice d, String deviceName, String deviceInfo) {
                mEvents.add("login " + deviceName);
            }

            @Override
            public void OnDeviceLogout(ConnectDevice d, String deviceName, String deviceInfo) {
                mEvents.add("logout " + deviceName);
            }

            @Override
            public void OnDeviceUploadStart(ConnectDevice d, String deviceName, String name, String path) {
                mEvents.add("start " + deviceName + " " + path);
            }

            @Override
            public void OnDeviceUploadEnd(ConnectDevice d, String deviceName, String name, String path, boolean ok) {
                mEvents.add("end " + deviceName + " " + path + " " + ok);
            }

            @Override
            public void OnServiceInterrupt(ConnectDevice d, int code) {
                mEvents.add("interrupt");
            }
        });
    }

    @After
    public void tearDown() {
        // Stops the server so that port 8888 and the singleton's state are not held over into the
        // next test.
        mDevice.stop();
    }

    @Test
    public void pcLogsInWithTheCodeAndDroppedMusicFilesAreReported() throws Exception {
        File share = mFolder.newFolder("pcsync");
        // Starting the server shares the new folder with ShareType.APP, and the verify code
        // becomes available afterwards.
        assertTrue(mDevice.start(share.getAbsolutePath(), null, ConnectDevice.ShareType.APP));
        String code = mDevice.getVerifyCode();
        assertNotNull(code);

        // A login with a wrong code is refused with 403 and produces no login event.
        assertEquals(403, get("/internal_api?method=login&code=wrong&name=Desk"));
        // no file is taken before a PC has logged in
        assertEquals(403, send("early.mp3"));
        // check_connect answers 200 even though no PC is logged in yet.
        assertEquals(200, get("/internal_api?method=check_connect"));
        assertEquals(200, get("/internal_api?method=login&code=" + code + "&name=Desk"));
        waitForEvents(1);
        assertEquals("login Desk", mEvents.get(0));

        // notes.txt is written first and must not cause an event, so the next events at indexes 1
        // and 2 belong to song.MP3.
        write(new File(share, "notes.txt"));
        write(new File(share, "song.MP3"));
        waitForEvents(3);
        // The upper-case .MP3 is still reported, so the extension check does not depend on case.
        assertEquals("start Desk song.MP3", mEvents.get(1));
        assertEquals("end Desk song.MP3 true", mEvents.get(2));

        // a file the PC sends lands in the folder and is reported the same way
        assertEquals(200, send("sent.mp3"));
        waitForEvents(5);
        assertEquals("start Desk sent.mp3", mEvents.get(3));
        assertEquals("end Desk sent.mp3 true", mEvents.get(4));
        // The three bytes that send posted were written into the folder under the name the PC
        // gave.
        assertEquals(3, new File(share, "sent.mp3").length());
        // The upload refused before login left no file behind.
        assertFalse(new File(share, "early.mp3").exists());

        assertEquals(200, get("/internal_api?method=logout"));
        waitForEvents(6);
        assertEquals("logout Desk", mEvents.get(5));
        // Exactly six events means that notes.txt and the refused early upload were never
        // reported.
        assertEquals(6, mEvents.size());
    }

    /**
     * Sends a plain GET to the server's port and returns only the HTTP status code; the connection
     * is closed either way.
     */
    private static int get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Posts three bytes as the named file, as a PC sends one. */
    private static int send(String name) throws IOException {
        // The name goes into the query string without any encoding, so it must be a plain file
        // name.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8888/internal_api?method=upload&name="
                + name).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the body written below.
        c.setDoOutput(true);
        c.getOutputStream().write(new byte[] { 1, 2, 3 });
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Writes three bytes into the folder directly, like a file that appears there without going
     * through HTTP.
     */
    private static void write(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
    }

    /**
     * Polls for up to 5 s, idling the main looper every 20 ms, until the list holds count events.
     * It does not fail on its own when time runs out; the index-based assertions after it do.
     */
    private void waitForEvents(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (mEvents.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // a little longer, so that an event that should not come would be seen
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
