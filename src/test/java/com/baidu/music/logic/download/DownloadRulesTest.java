/*
 * Checks the download layer's rules under Robolectric. It covers the DownloadHelper status
 * predicates and file naming, what a queued song that fails reports through the error listener and
 * its stored row, and how an unfinished queue is reloaded through checkDownloadList once the
 * controllers are rebuilt. It also covers the error FileDownloadRunnable gives when nothing
 * listens on the port. Each test starts from setUp's fresh controllers and folders, and the queue
 * tests wait on background work with DownloadJobsTest.await.
 */
package com.baidu.music.logic.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.ixderex.mp3.oemc.android.Phone;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules downloads rest on: what each status means, which reason an error carries, how the
 * file of a song is named, and that a file download whose connection fails reports an error.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * JUnit applies this rule around every test, so it is in place before setUp runs and is torn
     * down after the test ends.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * JUnit does not guarantee the order in which field rules are applied, so neither rule should
     * depend on the other having started.
     */
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, and the restart test calls it again partway through to model a
        // new start of the app, after which the download list reads back empty.
        DownloadJobsTest.freshControllers();
        // Creates the folders the app makes at start, so the downloads and file checks below have
        // their target directories.
        LocalController.checkSdcardFolder();
    }

    @Test
    public void statusesSortIntoWaitingRunningPausedDoneAndFailed() {
        // Each code is checked against one predicate at a time. 190 is pending and, three lines
        // on, explicitly not running, so the pending and running sets must stay apart at that
        // value.
        assertTrue(DownloadHelper.isStatusPending(190));
        assertTrue(DownloadHelper.isStatusRunning(192));
        assertTrue(DownloadHelper.isStatusRunning(301));
        assertFalse(DownloadHelper.isStatusRunning(190));
        // 191 and 193 are both suspended, and 193 is also informational while 301 is not, so one
        // code can satisfy several predicates.
        assertTrue(DownloadHelper.isStatusSuspended(191));
        assertTrue(DownloadHelper.isStatusSuspended(193));
        assertTrue(DownloadHelper.isStatusInformational(193));
        assertFalse(DownloadHelper.isStatusInformational(301));
        assertTrue(DownloadHelper.isStatusSuccess(200));
        assertTrue(DownloadHelper.isStatusCompleted(200));
        // a failed row, a broken transfer and no network are errors; only 495 is the HTTP one
        assertTrue(DownloadHelper.isStatusError(400));
        assertTrue(DownloadHelper.isStatusError(491));
        // 1000 is an error but not completed, so isStatusCompleted cannot simply mean success or
        // error.
        assertTrue(DownloadHelper.isStatusError(1000));
        assertFalse(DownloadHelper.isStatusCompleted(1000));
        assertTrue(DownloadHelper.isStatusHttpError(495));
        assertFalse(DownloadHelper.isStatusHttpError(491));
        assertFalse(DownloadHelper.isStatusError(201));
    }

    @Test
    public void aFailedDownloadCarriesItsReasonAndStaysQueuedAsFailed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadController2 dc = DownloadController2.getInstance(app);
        // A concurrent map, since the listener may fire off the test thread while await reads its
        // size.
        final Map<Long, int[]> errors = new ConcurrentHashMap<Long, int[]>();
        // Records each failure by song id as {error, reason}. It is registered before the inserts
        // so an early error is not missed.
        dc.addErrorListener((id, error, reason) -> errors.put(id, new int[] { error, reason }));
        // Both songs are queued with the same arguments and differ only by id, so each outcome
        // depends only on how the service answers that id.
        dc.insertToDownloadList(DownloadJobsTest.song(3012, "Last Train Home", "Lena Hart", "Night"), 0, false);
        dc.insertToDownloadList(DownloadJobsTest.song(9999, "Nowhere", "Nobody", "None"), 0, false);
        // Waits for one error per song; a repeated error for the same id would overwrite its
        // entry, not add one.
        DownloadJobsTest.await(() -> errors.size() == 2);

        // a song for sale: the pay code, and the reason the user has not paid
        assertEquals(22465, errors.get(3012L)[0]);
        assertEquals(DownloadTask.ERROR_REASON_DLUserNotPayError, errors.get(3012L)[1]);
        // The in-memory info keeps the raw pay code as its status, unlike the stored row checked
        // below.
        assertEquals(22465, dc.getDownloadInfo(3012).mStatus);
        // a song the service does not know: any other code is "other"
        assertEquals(DownloadTask.ERROR_REASON_DLOther, errors.get(9999L)[1]);
        // the row says failed (400), no file is left behind
        assertEquals(400, rowStatus(app, 3012));
        // fileOf builds the expected path from artist, album and title.
        assertFalse(DownloadJobsTest.fileOf("Lena Hart", "Night", "Last Train Home").exists());
    }

    @Test
    public void afterARestartUnfinishedDownloadsComeBackAndStartOnWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        java.util.ArrayList<com.baidu.music.logic.model.BaiduMp3MusicFile> list = new java.util.ArrayList<>();
        list.add(DownloadJobsTest.song(3009, "Lantern Night", "Lena Hart", "Night"));
        // With these flags the song is stored without being downloaded yet: its row is expected at
        // 193, a code the status test counts as suspended.
        DownloadController2.getInstance(app).batchInsertToDownloadList(list, false, true);
        // The info appears asynchronously, so the row is only read once the controller knows the
        // song.
        DownloadJobsTest.await(() -> DownloadController2.getInstance(app).getDownloadInfo(3009) != null);
        assertEquals(193, rowStatus(app, 3009));

        // a new start of the app: the queue is read back from its rows
        DownloadJobsTest.freshControllers();
        DownloadController2 dc = DownloadController2.getInstance(app);
        // A fresh controller starts with an empty in-memory list; only checkDownloadList reloads
        // the stored rows.
        assertTrue(dc.getDownloadList().isEmpty());
        dc.checkDownloadList();
        // Needs both the song recorded as downloaded and the list drained, so the job has finished
        // rather than merely started.
        DownloadJobsTest.await(() -> LocalController.isDownloaded(app, 3009) && dc.getDownloadList().isEmpty());
        assertTrue(DownloadJobsTest.fileOf("Lena Hart", "Night", "Lantern Night").exists());
    }

    /**
     * Reads the status column of a song's download row and fails the test if no row matches. If
     * several rows share the id only the first is read, and try-with-resources closes the cursor.
     */
    private static int rowStatus(Context context, long songId) {
        try (Cursor c = context.getContentResolver().query(TingMp3DB.DownloadItemColumns.getContentUri(),
                new String[] { "status" }, "song_id=?", new String[] { String.valueOf(songId) }, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void aSongsFileIsNamedArtistAlbumTitleAndQualityInTheDownloadFolder() {
        // generateFileName joins the three names in the order given and the bitrate of the quality
        // index with hyphens: index 0 gives 128 and index 2 gives 320.
        assertEquals("Lena Hart-First Light-Morning Light-128",
                DownloadHelper.generateFileName("Lena Hart", "First Light", "Morning Light", 0));
        assertEquals("Lena Hart-First Light-Morning Light-320",
                DownloadHelper.generateFileName("Lena Hart", "First Light", "Morning Light", 2));
        // generateFullPath appends .mp3 and places the name in the download folder. Comparing the
        // getPath of a File keeps the separators the same on both sides.
        assertEquals(new File(EnvironmentUtilities.getTingDownloadPath(), "a-b-c-128.mp3").getPath(),
                DownloadHelper.generateFullPath("a-b-c-128"));
        // the bitrate the service sends back picks the quality of the name
        assertEquals(0, DownloadHelper.getQualityNum("128"));
        assertEquals(1, DownloadHelper.getQualityNum("256"));
        assertEquals(2, DownloadHelper.getQualityNum("320"));
        assertEquals(3, DownloadHelper.getQualityNum("flac"));
        // An empty bitrate falls back to 0, the same index as 128.
        assertEquals(0, DownloadHelper.getQualityNum(""));
    }

    @Test
    public void aFileDownloadThatCannotConnectReportsAnError() throws Exception {
        // Binds an ephemeral port and closes it again, so the port is very likely free and a
        // connection to it is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // A one-element array, so the anonymous listener can write a value the test reads
        // afterwards.
        final int[] error = { 0 };
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "buffer").getPath();
        // run() is called directly on the test thread, so any listener call has happened by the
        // time it returns and no wait is needed.
        new FileDownloadRunnable("http://127.0.0.1:" + port + "/song.mp3", path, new FileDownloadRunnable.DownloadListener() {
            @Override
            public void onError(int errorCode) {
                error[0] = errorCode;
            }

            @Override
            public void onProgressUpdate(long downloadedSize, long totalSize) {
            }

            @Override
            public void preDownload() {
            }

            @Override
            public void onCompleted() {
            }
        }).run();
        assertEquals(FileDownloadRunnable.ERROR_HTTP_DATA, error[0]);
    }
}
