/*
 * Checks the rules behind the settings screens against the app's own code under Robolectric. The
 * traffic tests switch the active network through network(), which sets the shadow
 * ConnectivityManager and then has FlowRateManagement read it again, so every count they make
 * follows a network() call. Each test reads and changes the shared PreferencesController, and the
 * equaliser and scan rules depend on the values set just before them. The test-section test
 * changes the static WebConfig.URL_PRE and puts it back in a finally block. The download test
 * serves a body through a local HttpServer that sends no Content-Length.
 */
package com.baidu.music.ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.utils.FlowRateManagement;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.qatest.TestEnvironmentUtil;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.equalizer.EqualizerController;
import com.baidu.music.ui.setting.recommend.MusicDownloadContinuousRunnable;
import com.baidu.music.ui.setting.recommend.MusicDownloadListener;
import com.sun.net.httpserver.HttpServer;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rules the settings rest on: traffic counting against the limit, the scan's size and folder
 * filters, the equaliser levels handed to the player, the locked test section's switch, and the
 * end of a plugin or update download whose server gives no length.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {

    private Application mApp;
    private PreferencesController mSp;

    @Before
    public void setUp() {
        // setUp runs before every test, so each one starts with mounted external storage. The scan
        // test copies its files under that storage root.
        mApp = RuntimeEnvironment.getApplication();
        mSp = PreferencesController.getPreferences(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void mobileTrafficIsCountedAndAlertsOncePastTheLimit() {
        Robolectric.buildService(MusicPlayService.class).create();
        FlowRateManagement.getInstance(mApp).start();
        // as the traffic screen sets it: 1 MB
        FlowRateManagement.setFlowrateLimit(1);
        network(ConnectivityManager.TYPE_MOBILE);
        // clears a count carried from an earlier start: a total below zero counts as 0
        FlowRateManagement.addFlowRate(-FlowRateManagement.getTrafficByKB() * 1024 - 1024);

        // 512 KB is under the 1 MB (1024 KB) limit, so there is no alert yet.
        assertFalse(FlowRateManagement.addFlowRate(512 * 1024));
        assertEquals(512, FlowRateManagement.getTrafficByKB());
        // 512 + 600 = 1112 KB passes 1024 KB, so this call returns true to signal the alert.
        assertTrue(FlowRateManagement.addFlowRate(600 * 1024));
        // 1112 / 1024 = 1.0859..., shown with two decimals as "1.09".
        assertEquals("1.09", FlowRateManagement.getTrafficByMB());
        // Running the main looper lets any work posted there finish before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent alert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(FlowAlertActivity.class.getName(), alert.getComponent().getClassName());
        // the alert comes once, not at every later chunk
        assertFalse(FlowRateManagement.addFlowRate(1024));

        network(ConnectivityManager.TYPE_WIFI);
        // The megabyte added on Wi-Fi is not counted, so the total stays at 1112 + 1 = 1113 KB
        // from the mobile chunks alone.
        FlowRateManagement.addFlowRate(1024 * 1024);
        assertEquals(1113, FlowRateManagement.getTrafficByKB());
    }

    @Test
    public void limitOffMeansNoAlert() {
        FlowRateManagement.getInstance(mApp).start();
        // A limit of 0 switches the alert off, so even 50 MB on mobile returns false.
        FlowRateManagement.setFlowrateLimit(0);
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(FlowRateManagement.addFlowRate(50L * 1024 * 1024));
    }

    @Test
    public void startChecksTheReminderInACommaLocale() {
        Locale before = Locale.getDefault();
        // In the German locale numbers are formatted with a comma as the decimal separator. The
        // test passes as long as start() with the reminder on (30) throws nothing.
        Locale.setDefault(Locale.GERMANY);
        try {
            mSp.setTraficRemindCkeck(true);
            mSp.setTraficRemind(30);
            network(ConnectivityManager.TYPE_MOBILE);
            FlowRateManagement.getInstance(mApp).start();
        } finally {
            // Restoring the default locale keeps later tests in the same JVM formatting numbers as
            // before.
            Locale.setDefault(before);
        }
    }

    @Test
    public void scanLeavesOutFilteredFoldersAndSmallFiles() throws Exception {
        mSp.setFilterSize(5);
        File root = Environment.getExternalStorageDirectory();
        File skipped = new File(root, "ringtones");
        // Any file under this folder is left out of the scan, whatever its size.
        mSp.setFilterPaths(new ArrayList<String>(Arrays.asList(skipped.getAbsolutePath())));
        SettingJobsTest.copyAudio("morning_tone.mp3", new File(root, "music"));
        SettingJobsTest.copyAudio("untagged.mp3", new File(root, "music"));
        SettingJobsTest.copyAudio("evening_tone.mp3", skipped);
        // Of the three copied files, the one in the filtered folder is skipped and only one of the
        // two in music passes the size filter. The scan therefore reports a single new song.
        assertEquals("新增1", SettingJobsTest.scan());
    }

    @Test
    public void equaliserLevels() {
        // a preset under automatic matching passes, anything else becomes the default 99
        mSp.enaleEqualizerAutoSet(true);
        assertEquals(3, EqualizerController.getEqualizerType(3));
        assertEquals(99, EqualizerController.getEqualizerType(0));
        assertEquals(99, EqualizerController.getEqualizerType(12));
        assertEquals(99, EqualizerController.getEqualizerType(-1));
        // a preset chosen by hand stands whatever the song asks
        mSp.enaleEqualizerAutoSet(false);
        mSp.setEqulaizerLevel(2);
        assertEquals(2, EqualizerController.getEqualizerType(7));

        // surround: 19 steps over the player's range (1000 when it tells none)
        assertEquals(1000, EqualizerController.getSurroundLevel(19));
        // 10 of 19 steps over 1000 gives 10 * 1000 / 19 = 526.3, truncated to 526.
        assertEquals(526, EqualizerController.getSurroundLevel(10));
        assertEquals(0, EqualizerController.getSurroundLevel(0));

        // replay gain in hundredths, 177 when the song has none
        assertEquals(150, EqualizerController.getReplayGainLevel(1.5));
        assertEquals(177, EqualizerController.getReplayGainLevel(-1));

        // custom levels: always ten bands, missing or bad ones flat
        mSp.setCustomEQList(new ArrayList<String>(Arrays.asList("300", "x", "-1200")));
        // "x" cannot be parsed, so it becomes 0. Bands 4 to 10 are missing, so the result is still
        // padded to ten entries with 0.
        assertArrayEquals(new int[] {300, 0, -1200, 0, 0, 0, 0, 0, 0, 0},
                EqualizerController.getCustomLevels());
    }

    @Test
    public void testSectionStaysLockedAndSwitchesTheServerBase() {
        String before = WebConfig.URL_PRE;
        try {
            // A wrong answer leaves the lock set, so the settings screen keeps the test layout
            // hidden.
            TestEnvironmentUtil.unLockTestLock("a guess");
            assertTrue(TestEnvironmentUtil.QATEST_LOCK);
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            assertEquals(View.GONE, settings.findViewById(R.id.test_layout).getVisibility());

            // the switch itself, called as the section's rows call it
            TestEnvironmentUtil.tryQaTest(TestEnvironmentUtil.QA_TEST);
            assertEquals(WebConfig.QA_URL_PRE, WebConfig.URL_PRE);
            TestEnvironmentUtil.tryRDTest("8088");
            assertEquals(WebConfig.RD_URL_PRE, WebConfig.URL_PRE);
            TestEnvironmentUtil.tryQaTest(TestEnvironmentUtil.ONLINE);
            assertEquals(WebConfig.ONLINE_URL_PRE, WebConfig.URL_PRE);
        } finally {
            // URL_PRE is a static field, so it is put back here. Otherwise later tests would reach
            // whichever server base this test switched to last.
            WebConfig.URL_PRE = before;
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The shadow network is only read again here. Without this call FlowRateManagement would
        // go on counting under the previous network type.
        FlowRateManagement.refreshNetwork();
    }

    @Test
    public void aDownloadWithoutALengthEndsCompletedWithAllItsBytes() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plugin.apk", exchange -> {
            // a length of 0 sends the body in chunks, without a Content-Length
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[3000]);
            out.close();
        });
        server.start();
        File file = new File(mApp.getCacheDir(), "plugin.apk.tmp");
        final List<Integer> statuses = new ArrayList<Integer>();
        MusicDownloadContinuousRunnable download = new MusicDownloadContinuousRunnable(mApp,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/plugin.apk", file.getPath(), 0L);
        download.addListener(new MusicDownloadListener() {
            @Override
            public void notifyProgress(long curProgress, long maxProgress) {
            }

            @Override
            public void notifyStatus(int status) {
                statuses.add(status);
            }
        });
        // run() is called on the test thread, so every status has been reported by the time it
        // returns.
        download.run();
        server.stop(0);
        // Only the last status is checked: the download must end as completed even though the
        // server never gave a length. All 3000 bytes must also be on disk.
        assertEquals(MusicDownloadContinuousRunnable.STATUS_COMPLETED, (int) statuses.get(statuses.size() - 1));
        assertEquals(3000, file.length());
    }
}
