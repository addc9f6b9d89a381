/*
 * Drives the Online tab's good-voice entry from the service's answer to the installer. It starts
 * the main activity and asks the recommend controller for the good-voice phase through a listener
 * that keeps only that one callback. It then hands the returned plugin to a newly built entrance
 * view and taps the entry. Tapping the entry raises a dialog whose save button starts the
 * download. The test polls the application's started activities until an install intent appears,
 * then checks that it points at a non-empty package file.
 */
package com.baidu.music.ui.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.OnlineGedanHotList;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.online.OnlineRecommendController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.goodvoice.model.GoodVoiceListModel;
import com.baidu.music.ui.online.view.GoodVoiceEntranceView;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The good-voice entry of the Online tab, with the phase the service sends: its plugin is not
 * installed, so a tap asks to download it, and the downloaded package goes to the system installer.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodVoiceEntranceFlowTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void theEntryDownloadsThePluginAndOpensTheInstaller() throws Exception {
        // setup() runs the activity through its start-up callbacks, and the idle then lets any
        // work it posted to the main looper run before the controller is used.
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        // the entry as the Online tab's recommend page makes it, with the phase the service sends
        final AtomicReference<GoodVoiceListModel> phase = new AtomicReference<GoodVoiceListModel>();
        // The anonymous subclass overrides only the good-voice callback and stores the model for
        // the polling loop below.
        OnlineRecommendController.getInstance(main).getGoodVoiceEntrance(new RecommendAdapter() {
            @Override
            public void onGetGoodVoiceEntrance(GoodVoiceListModel model) {
                phase.set(model);
            }
        });
        // Waits up to 150 × 20 ms, about 3 s; the loop only sleeps and never idles the main
        // looper, so the callback has to arrive without that.
        for (int i = 0; i < 150 && phase.get() == null; i++) {
            Thread.sleep(20);
        }
        // Checked before isActive so that a timeout fails here rather than with a
        // NullPointerException on the next line.
        assertNotNull(phase.get());
        assertTrue(phase.get().isActive);
        // The view is built directly and set as the content view so that findViewById and
        // performClick reach it without going through the tab.
        GoodVoiceEntranceView view = new GoodVoiceEntranceView(main);
        main.setContentView(view);
        // The plugin has to be set before the visibility check, since the entry's visibility is
        // what it drives.
        view.setPlugin(phase.get().mPlugin);
        View entry = view.findViewById(R.id.voice_entrance_imgae);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // Lets the click's posted work show the dialog before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();

        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        ask.findViewById(R.id.dialog_text_save).performClick();

        Intent install = null;
        // Up to 150 rounds of 30 ms, about 4.5 s; each round idles the looper and pops one intent
        // started from the application context, so a start from the app, not just the activity, is
        // caught.
        for (int i = 0; i < 150 && install == null; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The path is the failure message; length() is also 0 when the file is missing.
        assertTrue(apk.getPath(), apk.length() > 0);
    }

    /** Takes only the good-voice phase. */
    private static class RecommendAdapter implements OnlineRecommendController.RecommendDataListener {
        /**
         * Empty bodies, including onError, so a failed request only shows up as the timeout at the
         * null check.
         */
        public void onGetDailyRecommendList(List<OnlineRecmdDaily> list) { }
        public void onGetAlbumRecommendList(AlbumList list) { }
        public void onGetGoodVoiceEntrance(GoodVoiceListModel model) { }
        public void onGetTopicRecommendList(OnlineGedanHotList list) { }
        public void onError(int error) { }
    }
}
