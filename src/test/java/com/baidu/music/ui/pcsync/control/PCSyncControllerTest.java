/*
 * Checks that a PC sync controller hands out a login code, accepts a PC login on its local HTTP
 * server, and picks up a music file written into its sync folder while ignoring a text file; a
 * second test checks the sync page's back control. setUp registers two listeners that record every
 * state change in mStates and every finished transfer in mFinished, and the assertions read those
 * lists. ready must run before the HTTP login, because the login URL carries the code it returns.
 * The listener callbacks arrive through the main looper, so waitFor keeps idling it while polling
 * mStates.
 */
package com.baidu.music.ui.pcsync.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.music.audiotag.MusicFile;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.pcsync.PCSyncActivity;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PC sync: the server starts with a code to type on the PC, the PC logs in with it, and a music
 * file that arrives in the sync folder is received and counted; other files are not. Its page
 * shows the back mark.
 */
@RunWith(RobolectricTestRunner.class)
public class PCSyncControllerTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * States in arrival order: index 0 is expected to be STATE_READY and index 1 STATE_CONNECTED
     * after the login.
     */
    private final List<Integer> mStates = new ArrayList<Integer>();
    /**
     * One entry per finished transfer: the file name, a space, then the fail reason, e.g.
     * "tone.mp3 " followed by FAIL_REASON_SUCCESS.
     */
    private final List<String> mFinished = new ArrayList<String>();
    private PCSyncController mController;

    @Before
    public void setUp() {
        // A new controller for each test, so listeners and counters never carry over from an
        // earlier test.
        mController = new PCSyncController();
        mController.addPCSyncStateChangeListener(new PCSyncController.PCSyncStateChangeListener() {
            @Override
            public void onSyncStateChange(PCSyncController.PCClientInfo pcInfo, int state) {
                mStates.add(state);
            }
        });
        mController.addMusicSyncListener(new PCSyncController.MusicSyncListener() {
            @Override
            public void onProgress(MusicFile musicFile, int bytesRead, int contentLength) {
            }

            @Override
            public void onMusicSyncStarted(MusicFile musicFile) {
            }

            @Override
            public void onMusicSyncFinish(MusicFile musicFile, int failReason) {
                // Only the name is kept, so the expected string does not depend on where the sync
                // folder lives.
                mFinished.add(new File(musicFile.path).getName() + " " + failReason);
            }
        });
    }

    @After
    public void tearDown() {
        // Runs after every test, even one that failed midway, so no controller is left ready when
        // the next test starts.
        mController.stop();
    }

    @Test
    public void codeIsShownAndAMusicFileDroppedIntoTheSyncFolderIsCounted() throws Exception {
        File dir = EnvironmentUtilities.getTingPcsyncDirectory();
        // isDirectory short-circuits, so mkdirs runs only when the folder is missing; the assert
        // fails if it still cannot be made.
        assertTrue(dir.isDirectory() || dir.mkdirs());

        // The returned code is what the PC must send; the login request below uses it.
        String code = mController.ready(RuntimeEnvironment.getApplication());
        assertNotNull(code);
        assertTrue(mController.isReady());
        assertEquals(Integer.valueOf(PCSyncController.STATE_READY), mStates.get(0));

        // Logs in as a PC would, over loopback on port 8888; the name parameter becomes the
        // client's device name, checked below as "Desk".
        HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:8888/internal_api?method=login&code="
                + code + "&name=Desk").openConnection();
        // Reading the response code sends the request and waits for the server's reply.
        assertEquals(200, login.getResponseCode());
        login.disconnect();
        // Waits until a second state has been recorded, which should be the connection.
        waitFor(2);
        assertEquals(Integer.valueOf(PCSyncController.STATE_CONNECTED), mStates.get(1));
        assertEquals("Desk", mController.getLastClientInfo().mDeviceName);

        // big enough for the scan's size filter
        copyPadded("/audio/morning_tone.mp3", new File(dir, "notes.txt"));
        // The same padded bytes under a .mp3 name; since notes.txt got identical content, the
        // counts below show that only the .mp3 file is received.
        copyPadded("/audio/morning_tone.mp3", new File(dir, "tone.mp3"));
        // Four states in all: two more after ready and connected, or the 5 s cap in waitFor.
        waitFor(4);
        // One received and zero pending tasks means the text file was never queued.
        assertEquals(1, mController.getReceivedCnt());
        assertEquals(0, mController.getTaskCnt());
        assertEquals(1, mFinished.size());
        assertEquals("tone.mp3 " + PCSyncController.MusicSyncListener.FAIL_REASON_SUCCESS, mFinished.get(0));

        // After stop, isReady must report false again.
        mController.stop();
        assertFalse(mController.isReady());
    }

    @Test
    public void thePageShowsItsBackMarkAndItGoesBack() {
        // setup drives the activity through create, start and resume, so its views exist.
        Activity page = Robolectric.buildActivity(PCSyncActivity.class).setup().get();
        OnScreen.settle(page);
        ViewGroup back = (ViewGroup) page.findViewById(R.id.title_return_layout);
        // The back layout's first child is expected to be the arrow image.
        assertTrue(OnScreen.showsArt((ImageView) back.getChildAt(0), R.drawable.sapi_login_left_arrow));
        // Clicking the layout itself, not the image, must finish the page.
        back.performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Copies a classpath resource to dest and then appends 600,000 zero bytes, so a 20,000-byte
     * resource yields a 620,000-byte file.
     */
    private static void copyPadded(String resource, File dest) throws IOException {
        InputStream in = PCSyncControllerTest.class.getResourceAsStream(resource);
        FileOutputStream out = new FileOutputStream(dest);
        byte[] buf = new byte[4096];
        int n;
        // The loop ends when read returns -1 at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        out.write(new byte[600 * 1000]);
        out.close();
    }

    /**
     * Polls every 20 ms until at least `states` states are recorded or 5 s pass; it never fails by
     * itself, so a timeout shows up in the assertions that follow.
     */
    private void waitFor(int states) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (mStates.size() < states && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A short pause and one more idle let callbacks posted just after the last state, such as
        // a transfer's finish, run before the checks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
