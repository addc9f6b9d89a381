package com.baidu.music.logic.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.Phone;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading online songs to files through the download strategy and controller, against the
 * stand-in music service.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    /**
     * The app's controllers live as long as its process and keep the context of their first use;
     * each test is a new start, so it gets new ones (and a signed-out user).
     */
    public static void freshControllers() throws Exception {
        String[][] singletons = { { "com.baidu.music.logic.download.DownloadController2", "mInstance" },
                { "com.baidu.music.logic.download.SongWebPushController", "mInstance" },
                { "com.baidu.music.logic.offlinecaching.OfflineCachingController", "mInstance" },
                { "com.baidu.music.ui.cloud.controller.CloudCacheController", "sInstance" },
                { "com.baidu.music.common.sapi.LoginHelper", "mInstance" } };
        for (String[] field : singletons) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void mountStorage() throws Exception {
        freshControllers();
        // the folders the app makes at start
        LocalController.checkSdcardFolder();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // the clock moves on too, so that delayed messages of the controller thread come due
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static BaiduMp3MusicFile song(long id, String title, String artist, String album) {
        BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
        bmmf.mId_1 = id;
        bmmf.mTrackName = title;
        bmmf.mArtistName = artist;
        bmmf.mAlbumName = album;
        return bmmf;
    }

    @Test
    public void anOnlineSongIsDownloadedToAFileAndListed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DownloadHighQualityStrategy(activity).insertToDownloadList(
                song(3001, "Morning Light", "Lena Hart", "First Light"), 0, false);

        final File file = new File(DownloadHelper.generateFullPath(
                DownloadHelper.generateFileName("Lena Hart", "First Light", "Morning Light", 0)));
        await(() -> file.exists() && DownloadController2.getInstance(activity).getDownloadList().isEmpty());
        // the song's bytes with the track number tagged in
        assertTrue(file.length() >= new File("stubs/resources/audio/morning_tone.mp3").length());
        assertTrue(LocalController.isDownloaded(activity, 3001));
        assertFalse(new File(file.getPath() + DownloadController2.EXT_TEMP).exists());
        assertTrue(file.getPath().startsWith(EnvironmentUtilities.getTingDownloadPath()));
    }

    public static File fileOf(String artist, String album, String title) {
        return new File(DownloadHelper.generateFullPath(DownloadHelper.generateFileName(artist, album, title, 0)));
    }

    @Test
    public void aWholeListWaitsPausedThenOneResumesAndOneIsDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadController2 dc = DownloadController2.getInstance(app);
        ArrayList<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        list.add(song(3003, "Golden Window", "Lena Hart", "Evenings"));
        list.add(song(3004, "Paper Boats", "Lena Hart", "Evenings"));
        dc.batchInsertToDownloadList(list, false, true);
        await(() -> dc.getDownloadList().size() == 2);
        // on Wi-Fi with every song queued the toast says so, and takes no count
        assertEquals("已全部加入下载列表", ShadowToast.getTextOfLatestToast());
        // the list keeps its order, each song paused before it starts
        assertEquals(3003, dc.getDownloadList().get(0).mSongId);
        assertEquals(193, dc.getDownloadInfo(3004).mStatus);

        dc.resumeFromDownloadList(3003);
        File first = fileOf("Lena Hart", "Evenings", "Golden Window");
        await(() -> first.exists() && dc.getDownloadInfo(3003) == null);
        assertTrue(LocalController.isDownloaded(app, 3003));
        assertEquals(193, dc.getDownloadInfo(3004).mStatus);

        dc.deleteFromDownloadList(3004);
        await(() -> dc.getDownloadList().isEmpty());
        assertFalse(fileOf("Lena Hart", "Evenings", "Paper Boats").exists());
        assertFalse(LocalController.isDownloaded(app, 3004));
    }

    @Test
    public void aResumedSongWhoseTempFileIsWholeIsWrittenOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadController2 dc = DownloadController2.getInstance(app);
        ArrayList<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        list.add(song(3001, "Morning Light", "Lena Hart", "First Light"));
        dc.batchInsertToDownloadList(list, false, true);
        await(() -> dc.getDownloadList().size() == 1);
        // every byte already in the temp file, so the server answers the resume with 416
        File audio = new File("stubs/resources/audio/morning_tone.mp3");
        File file = fileOf("Lena Hart", "First Light", "Morning Light");
        java.nio.file.Files.copy(audio.toPath(), new File(file.getPath() + DownloadController2.EXT_TEMP).toPath());

        dc.resumeFromDownloadList(3001);
        await(() -> file.exists() && dc.getDownloadInfo(3001) == null);
        // the song's bytes once, with the track number tagged in
        assertTrue(file.length() >= audio.length());
        assertTrue(file.length() < 2 * audio.length());
    }
}
