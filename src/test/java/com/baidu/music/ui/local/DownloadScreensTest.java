/*
 * Runs the download page of the home activity, the batch download screen and the download
 * controller together under the music service and Phone rules. setUp resets the controllers
 * through DownloadJobsTest.freshControllers, creates the app's folders, and signs in with a
 * numeric user id taken from System.nanoTime, below one billion and different on each run. Tests
 * open the page with UIController.showDownloadMusicFragment, then call settle in bounded loops
 * until files exist or statuses change, tapping tabs, rows and the control button. Some tests sign
 * out and queue songs themselves with batchInsertToDownloadList. onMobileData switches the active
 * network to mobile before the page is built.
 */
package com.baidu.music.ui.local;

import static com.baidu.music.ui.OnScreen.settle;
import static com.baidu.music.ui.OnScreen.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.logic.download.DownloadJobsTest;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.download.BatchDownloadActivity;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The downloads page against the stand-in music service: songs pushed from the web to the signed-in
 * account are downloaded when the page opens, and the Downloaded tab plays a downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {

    @Rule
    public final MusicServiceRule musicService = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    /**
     * Application from Robolectric, set in setUp and used for controllers, sign-in and system
     * services.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Runs first, before folders are created or anyone signs in.
        DownloadJobsTest.freshControllers();
        // the folders the app makes at start
        LocalController.checkSdcardFolder();
        // signed in through the sign-in stand-in, as a user the web has not pushed songs to yet
        LoginHelper.getInstance(mApp).handleLoginInfo("bduss-push", "ptoken", "stoken", "listener",
                String.valueOf(System.nanoTime() % 1000000000L));
    }

    @Test
    public void pushedSongsAreDownloadedAndTheDownloadedTabPlaysOne() throws Exception {
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        // The page is opened only after the first settle of the home screen.
        UIController.showDownloadMusicFragment(ui);
        DownloadController2 dc = DownloadController2.getInstance(mApp);
        // Up to 60 settle rounds, stopping as soon as song 3008 is a file.
        for (int i = 0; i < 60 && !LocalController.isDownloaded(mApp, 3008); i++) {
            settle(ui);
        }
        // the free song is a file now; the one for sale stops with the charge error
        assertTrue(LocalController.isDownloaded(mApp, 3008));
        // The info object is read once, and the loop reads mStatus on that same object. The wait
        // therefore sees a change only if the controller updates this instance. A null skips the
        // loop and fails at assertNotNull.
        DownloadInfo sale = dc.getDownloadInfo(3012);
        for (int i = 0; i < 20 && sale != null && sale.mStatus != 22465; i++) {
            settle(ui);
        }
        assertNotNull(sale);
        assertEquals(22465, sale.mStatus);

        // Switches to the Downloaded tab, then waits for the file's row by title.
        ui.findViewById(R.id.tab_downloaed).performClick();
        View row = waitForRow(ui, "River Song");
        assertNotNull(row);
        row.findViewById(R.id.local_list_item_name_container).performClick();
        // Takes the play service from the Phone rule, then gives it up to 10 settle rounds to
        // start playing.
        MusicPlayService service = phone.service(MusicPlayService.class);
        for (int i = 0; i < 10 && !service.isPlaying(); i++) {
            settle(ui);
        }
        assertTrue(service.isPlaying());
        // The service must be playing the tapped song, not some other file.
        assertEquals("River Song", service.getAudioName());
    }

    @Test
    public void offWifiPushedSongsWaitPaused() throws Exception {
        // The network must be mobile before UIMain is built, so the page sees it from the start.
        onMobileData();
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        UIController.showDownloadMusicFragment(ui);
        DownloadController2 dc = DownloadController2.getInstance(mApp);
        // Waits until both pushed songs are in the list, at most 40 settle rounds.
        for (int i = 0; i < 40 && dc.getDownloadList().size() < 2; i++) {
            settle(ui);
        }
        assertEquals(2, dc.getDownloadList().size());
        // Both entries are expected at status 193, and song 3008 must not have become a file.
        assertEquals(193, dc.getDownloadInfo(3008).mStatus);
        assertEquals(193, dc.getDownloadInfo(3012).mStatus);
        assertTrue(!LocalController.isDownloaded(mApp, 3008));
    }

    @Test
    public void aPausedSongResumesFromItsRowAndTheRestFromResumeAll() throws Exception {
        // Signs out first. The test then queues its own two songs.
        LoginHelper.getInstance(mApp).logout(false);
        DownloadController2 dc = DownloadController2.getInstance(mApp);
        ArrayList<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        list.add(DownloadJobsTest.song(3001, "Morning Light", "Lena Hart", "First Light"));
        list.add(DownloadJobsTest.song(3002, "Sunrise Avenue", "Lena Hart", "First Light"));
        // The tests that pass true as the last argument tap a row or the control button before
        // expecting a download. theDownloadedTabCountsTheSongsItLists passes false and expects
        // files without any tap.
        dc.batchInsertToDownloadList(list, false, true);

        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        UIController.showDownloadMusicFragment(ui);
        settle(ui);
        ui.findViewById(R.id.tab_downloaing).performClick();
        // Rows on this tab show the title, then "- ", then the artist.
        View row = waitForRow(ui, "Sunrise Avenue- Lena Hart");
        assertNotNull(row);
        // Tapping one row is expected to download only that song. Song 3001 must still be at 193
        // afterwards.
        row.findViewById(R.id.container).performClick();
        for (int i = 0; i < 60 && !LocalController.isDownloaded(mApp, 3002); i++) {
            settle(ui);
        }
        assertTrue(LocalController.isDownloaded(mApp, 3002));
        assertEquals(193, dc.getDownloadInfo(3001).mStatus);

        // The control button then starts the rest, here song 3001.
        ui.findViewById(R.id.downloadcontrol).performClick();
        for (int i = 0; i < 60 && !LocalController.isDownloaded(mApp, 3001); i++) {
            settle(ui);
        }
        assertTrue(LocalController.isDownloaded(mApp, 3001));
        // Finished songs leave the download list, so it is empty once both are files.
        assertTrue(dc.getDownloadList().isEmpty());
        // with nothing left the tab shows its message in place of the list and its buttons
        for (int i = 0; i < 20 && ui.findViewById(R.id.downloadcontrol).isShown(); i++) {
            // Up to 20 settle rounds for the control button to stop being shown.
            settle(ui);
        }
        assertFalse(ui.findViewById(R.id.downloadcontrol).isShown());
    }

    @Test
    public void onMobileDataResumeAllAsksFirstThenOffersPauseAll() throws Exception {
        LoginHelper.getInstance(mApp).logout(false);
        ArrayList<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        list.add(DownloadJobsTest.song(3003, "Golden Window", "Lena Hart", "First Light"));
        DownloadController2.getInstance(mApp).batchInsertToDownloadList(list, false, true);
        onMobileData();
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        UIController.showDownloadMusicFragment(ui);
        settle(ui);
        ui.findViewById(R.id.tab_downloaing).performClick();
        waitForRow(ui, "Golden Window- Lena Hart");
        TextView control = (TextView) ui.findViewById(R.id.downloadcontrol);
        // The control's label before the tap is checked as literal text, as are the labels in the
        // tests below.
        assertEquals("全部开始", control.getText().toString());
        control.performClick();
        // 继续下载 in the dialog: the song downloads, and the button offers to pause it
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        // After the dialog is confirmed, the same TextView must carry the other label.
        assertEquals("全部暂停", control.getText().toString());
    }

    @Test
    public void theDownloadedTabCountsTheSongsItLists() throws Exception {
        LoginHelper.getInstance(mApp).logout(false);
        ArrayList<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        list.add(DownloadJobsTest.song(3005, "Harbour Lights", "Lena Hart", "Harbour"));
        list.add(DownloadJobsTest.song(3006, "Slow Tide", "Lena Hart", "Harbour"));
        // Last argument false. The loop below waits for both files before the page is opened.
        DownloadController2.getInstance(mApp).batchInsertToDownloadList(list, false, false);
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        for (int i = 0; i < 60 && !(LocalController.isDownloaded(mApp, 3005) && LocalController.isDownloaded(mApp, 3006)); i++) {
            settle(ui);
        }
        // the page opened on songs downloaded before counts them once their rows arrive
        UIController.showDownloadMusicFragment(ui);
        // The tab label is read only once a row is shown. It must carry the count 2.
        waitForRow(ui, "Slow Tide");
        assertEquals("已下载(2首)", ((TextView) ui.findViewById(R.id.tab_downloaed)).getText().toString());
    }

    @Test
    public void theBatchScreenDownloadsAWholeOnlineList() throws Exception {
        // the songs of an online list, as its page hands them to the batch download screen
        ArrayList<BaiduMp3MusicFile> list = new ArrayList<BaiduMp3MusicFile>();
        list.add(DownloadJobsTest.song(3005, "Harbour Lights", "Lena Hart", "Harbour"));
        list.add(DownloadJobsTest.song(3006, "Slow Tide", "Lena Hart", "Harbour"));
        for (BaiduMp3MusicFile bmmf : list) {
            // Each song gets an mAllRates of "128" before the list goes into the intent under
            // BatchDownloadActivity.DOWNLOAD_LIST.
            bmmf.mAllRates = "128";
        }
        Intent intent = new Intent(mApp, BatchDownloadActivity.class).putExtra(BatchDownloadActivity.DOWNLOAD_LIST, list);
        BatchDownloadActivity batch = Robolectric.buildActivity(BatchDownloadActivity.class, intent).setup().get();
        settle(batch);
        batch.findViewById(R.id.select_all).performClick();
        // Confirming is expected to finish the screen at once. The downloads are checked
        // afterwards, without the screen.
        batch.findViewById(R.id.batch_download_confirm_layout).performClick();
        assertTrue(batch.isFinishing());
        // At most 60 rounds. Each round sleeps 50 ms, then runs main-looper work due within 100
        // ms.
        for (int i = 0; i < 60 && !(LocalController.isDownloaded(mApp, 3005) && LocalController.isDownloaded(mApp, 3006)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(LocalController.isDownloaded(mApp, 3005));
        assertTrue(LocalController.isDownloaded(mApp, 3006));
        // The file is found by artist, album and title through DownloadJobsTest.fileOf, which
        // checks the path on disk as well as the controller's view.
        assertTrue(DownloadJobsTest.fileOf("Lena Hart", "Harbour", "Slow Tide").exists());
    }

    /** The phone is on a mobile network, not Wi-Fi. */
    private void onMobileData() {
        // Sets the shadow ConnectivityManager's active network to a connected TYPE_MOBILE
        // NetworkInfo with subtype 0 and isAvailable true. Later getActiveNetworkInfo calls in the
        // same test return it.
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
