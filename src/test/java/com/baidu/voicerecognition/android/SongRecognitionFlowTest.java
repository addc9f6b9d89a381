/*
 * Drives song recognition end to end under Robolectric, with the Phone rule supplying storage,
 * network and the app's services. setUp starts a local HTTP server that records every request body
 * and answers each with the same JSON carrying SONG, and points DebugControl.sMockPcmFile at a
 * generated clip. tearDown clears that path, releases the client and stops the server. The first
 * test drives VoiceRecognitionClient directly, checks the multipart upload and stores the parsed
 * answer in the history. The other two open SongRecognitionActivity with tone files and wait for
 * text on screen.
 */
package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import com.baidu.music.common.database.MusicDbDaoLocator;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.songRecognition.activity.SongRecognitionActivity;
import com.baidu.music.ui.songRecognition.dao.SongRecognitionDao;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;
import com.baidu.music.ui.songRecognition.service.SongRecognitionParser;
import com.baidu.music.ui.songRecognition.vo.SongRecognitionResult;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceStandIn;
import com.ixderex.mp3.oemc.android.Phone;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A recorded clip goes through the recorder, the native front end and the uploader to a server
 * that answers with a catalogue song; the answer is parsed and kept in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class SongRecognitionFlowTest {

    /**
     * Before each test this mounts the card with songs, reports a connected Wi-Fi and runs the
     * app's own services on the main looper; after the test it destroys any that are still
     * running.
     */
    @Rule
    public final Phone phone = new Phone();

    /**
     * The artist unescapes to a tab before "Singer", and the first test expects plain "Singer"
     * from the parser, so the assertion checks that the tab is dropped.
     */
    private static final String SONG = "{\"musicID\":877578,\"title\":\"Moon\",\"artist\":\"\\tSinger\","
            + "\"album\":\"Night\",\"cur_time\":\"0:42\"}";

    private HttpServer mServer;
    /**
     * Filled on the server's handler thread and read on the test thread, so both sides lock on the
     * list itself.
     */
    private final List<String> mBodies = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress();
        // a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // ISO-8859-1 turns every byte into exactly one char, so binary data in the
                // multipart body survives and index differences in this string equal byte counts.
                String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
                synchronized (mBodies) {
                    mBodies.add(body);
                }
                byte[] reply = ("{\"result\":{\"err_no\":0,\"corpus_no\":5},\"content\":" + SONG + "}")
                        .getBytes("UTF-8");
                // The declared length is the UTF-8 byte count of the reply and must be sent before
                // the body is written.
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        mServer.start();
        // Every test starts with the 3 s clip; the two screen tests replace this path with their
        // own tone file.
        DebugControl.sMockPcmFile = writeClip().getAbsolutePath();
    }

    @After
    public void tearDown() {
        // The path is static, so leaving it set would carry this test's audio into later tests.
        DebugControl.sMockPcmFile = null;
        VoiceRecognitionClient.releaseInstance();
        mServer.stop(0);
    }

    @Test
    public void recordedClipIsRecognizedAndKeptInHistory() throws Exception {
        final List<Integer> statuses = new ArrayList<Integer>();
        final Object[] result = new Object[1];
        // Product 1283 and prop 250 come back as the "product" and "prop" form fields checked
        // below. A 3 s limit matches the 3 s clip, and the feature data type is why the audio part
        // is checked in 4-byte frames.
        VoiceRecognitionConfig config = new VoiceRecognitionConfig(1283);
        config.setServerUrl("http://127.0.0.1:" + mServer.getAddress().getPort() + "/echo.fcgi");
        config.setProp(250);
        config.setMaxRecordTime(3);
        config.setDataType(VoiceRecognitionConfig.DATA_TYPE_FEATURE);

        VoiceRecognitionClient client = VoiceRecognitionClient.getInstance(RuntimeEnvironment.getApplication());
        // Statuses and error codes share one list so the failure message shows what happened; only
        // FINISH carries the server's answer as its object.
        int code = client.startVoiceRecognition(new VoiceRecognitionClient.VoiceClientStatusChangeListener() {
            @Override
            public void onClientStatusChange(int status, Object obj) {
                statuses.add(status);
                if (status == VoiceRecognitionClient.CLIENT_STATUS_FINISH) {
                    result[0] = obj;
                }
            }

            @Override
            public void onError(int errorType, int errorCode) {
                statuses.add(errorCode);
            }

            @Override
            public void onNetworkStatusChange(int status, Object obj) {
            }
        }, config);
        // Any code other than WORKING fails here, before the wait starts.
        assertEquals(VoiceRecognitionClient.START_WORK_RESULT_WORKING, code);

        // Up to 20 s of wall time: each round runs what the client posted to the main looper, then
        // sleeps 20 ms so its background threads can progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no answer, statuses " + statuses, result[0]);
        assertEquals(Integer.valueOf(VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING), statuses.get(0));

        // uploads run in parallel, so the first package is found by its idx
        String first = null;
        synchronized (mBodies) {
            for (String body : mBodies) {
                // A multipart field reads name="idx", a blank line, then the value and CRLF, so
                // this matches idx 1 exactly and not 10 or 11.
                if (body.contains("name=\"idx\"\r\n\r\n1\r\n")) {
                    first = body;
                }
            }
        }
        assertNotNull(first);
        assertTrue(first.contains("name=\"product\"\r\n\r\n1283"));
        assertTrue(first.contains("name=\"prop\"\r\n\r\n250"));
        // the front end sends features of the tone: 4 bytes a frame
        int content = first.indexOf("audio/x-wav\r\n\r\n") + "audio/x-wav\r\n\r\n".length();
        // The audio part runs from after the audio/x-wav header's blank line to the CRLF before
        // the closing boundary; with one char per byte, 200 chars there would be 50 frames.
        int featureBytes = first.indexOf("\r\n----BD**VR++LIB--") - content;
        assertTrue(featureBytes > 0 && featureBytes % 4 == 0);

        // The FINISH object's string form is the server reply; its content object supplies song id
        // 877578 and the artist.
        SongRecognitionResult song = SongRecognitionParser.parse(result[0].toString());
        assertEquals(Long.valueOf(877578), song.songId);
        assertEquals("Singer", song.artist);

        // A record built from the parsed fields is saved and read back ordered by modifyTime; a
        // count of exactly one shows this test's database held no earlier history.
        SongRecognitionDao dao = new SongRecognitionDao(RuntimeEnvironment.getApplication());
        SongRecognitionRecordPo po = new SongRecognitionRecordPo();
        po.songId = song.songId;
        po.title = song.title;
        po.artist = song.artist;
        po.album = song.album;
        dao.saveOrUpdate(po);
        List<SongRecognitionRecordPo> history = dao.findAll("modifyTime");
        assertEquals(1, history.size());
        assertEquals("Moon", history.get(0).title);
    }

    @Test
    public void theRecognitionScreenShowsTheLyricOfTheSongHeard() throws Exception {
        MusicServiceStandIn.ensureStarted();
        // the stand-in server reads a tone of 400 + 100 k Hz as the digit k: song 3001
        DebugControl.sMockPcmFile = writeTones(3, 0, 0, 1).getAbsolutePath();
        Activity screen = Robolectric.buildActivity(SongRecognitionActivity.class).setup().get();
        // Clicking the action button starts a recognition; "Lena Hart" is awaited first, then the
        // lyric line, each for up to about 10 s.
        screen.findViewById(R.id.recognition_action).performClick();
        waitFor(screen, "Lena Hart");
        List<String> shown = waitFor(screen, "Morning Light again");
        // waitFor returns the last texts even on timeout, so the message shows what the screen
        // held instead.
        assertTrue(shown.toString(), shown.toString().contains("Morning Light again"));
    }

    @Test
    public void aPastRecordDeletedFromItsRowLeavesTheGallery() throws Exception {
        MusicServiceStandIn.ensureStarted();
        SongRecognitionRecordPo past = new SongRecognitionRecordPo();
        // Id 3005 differs from 3002, the song these tones give, so the past record and the new one
        // are told apart.
        past.songId = 3005L;
        past.title = "Harbour Lights";
        // the history the screen reads
        MusicDbDaoLocator.getInstance(RuntimeEnvironment.getApplication()).getSongRecognitionDao().saveOrUpdate(past);
        DebugControl.sMockPcmFile = writeTones(3, 0, 0, 2).getAbsolutePath();
        Activity screen = Robolectric.buildActivity(SongRecognitionActivity.class).setup().get();
        OnScreen.settle(screen);
        screen.findViewById(R.id.recognition_action).performClick();
        waitFor(screen, "Sunrise Avenue");
        // the history is read again with the new record; the past one is deleted from its row
        Gallery gallery = (Gallery) screen.findViewById(R.id.scroll_container);
        // The count is taken after the new record has appeared, so the deletion must lower it by
        // exactly one.
        int records = gallery.getCount();
        View row = null;
        // Only laid-out children are searched; if several show the title, the last one is kept.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            row = OnScreen.texts(gallery.getChildAt(i)).contains("Harbour Lights") ? gallery.getChildAt(i) : row;
        }
        row.findViewById(R.id.icon_close).performClick();
        // The close icon raises a dialog, and the click on its dialog_text_save view carries the
        // delete through.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        // The delete lands later, so up to 100 rounds of OnScreen.idle(20) wait for the adapter
        // count to change.
        for (int i = 0; i < 100 && gallery.getCount() == records; i++) {
            OnScreen.idle(20);
        }
        assertEquals(records - 1, gallery.getCount());
        // None of the remaining items may carry the deleted song id 3005.
        for (int i = 0; i < gallery.getCount(); i++) {
            assertFalse(past.songId.equals(((SongRecognitionRecordPo) gallery.getItemAtPosition(i)).songId));
        }
    }

    /**
     * Up to 500 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real time, so
     * about 10 s before giving up. The text is matched in the joined string form of the list.
     */
    private static List<String> waitFor(Activity screen, String text) throws InterruptedException {
        List<String> shown = OnScreen.texts(screen);
        for (int i = 0; i < 500 && !shown.toString().contains(text); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            shown = OnScreen.texts(screen);
        }
        return shown;
    }

    /** For each digit k 0.2 s of silence and 0.3 s of a 400 + 100 k Hz tone, then 1 s of silence. */
    private static File writeTones(int... digits) throws IOException {
        File file = File.createTempFile("tones", ".pcm");
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int d : digits) {
            // Each digit takes 4000 samples at 8000 Hz, the first 1600 silent. Samples are 16-bit
            // and written low byte first, and an amplitude of 6000 stays well inside the short
            // range.
            for (int i = 0; i < 8000 / 2; i++) {
                short s = i < 1600 ? 0 : (short) (6000 * Math.sin(2 * Math.PI * (400 + 100 * d) * i / 8000.0));
                pcm.write(s & 0xff);
                pcm.write((s >> 8) & 0xff);
            }
        }
        // 8000 silent samples at two bytes each.
        pcm.write(new byte[8000 * 2]);
        FileOutputStream out = new FileOutputStream(file);
        out.write(pcm.toByteArray());
        out.close();
        file.deleteOnExit();
        return file;
    }

    /** 0.3 s of silence, 2 s of a 440 Hz tone, then silence: mono 16-bit PCM at 8000 Hz. */
    private static File writeClip() throws IOException {
        File file = File.createTempFile("clip", ".pcm");
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 24000 samples make 3 s. The tone spans samples 2400 to 18399, that is 0.3 s to 2.3 s.
        // Each sample is written low byte first, 48000 bytes in all.
        for (int i = 0; i < 8000 * 3; i++) {
            short s = 0;
            if (i >= 2400 && i < 2400 + 16000) {
                s = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            }
            pcm.write(s & 0xff);
            pcm.write((s >> 8) & 0xff);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(pcm.toByteArray());
        out.close();
        file.deleteOnExit();
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1 at the end of the request body.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
