package com.baidu.music.ui.radio;

import static com.baidu.music.ui.OnScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.logic.service.RadioChannel;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The radio player against the running play service and the stand-in music service: a public
 * channel plays, the mini bar opens the radio page, which shows the channel and the song and
 * skips to the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerScreenTest {

    @Rule
    public final MusicServiceRule mMusic = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    private MusicPlayService mService;

    @Test
    public void radioPageShowsTheChannelAndSkips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        idle(300);
        mService = phone.service(MusicPlayService.class);

        playPop(app);
        String first = mService.getAudioName();

        main.findViewById(R.id.mb_container).performClick();
        idle(400);
        assertTrue(main.isPlayerShowing());
        assertFalse(main.isNomarlPlayerCurrent());
        FMPlaylingFragment radio = (FMPlaylingFragment) main.getPlayerFragment();
        final View page = radio.getView();
        assertEquals("Pop", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // a test song lasts about a second, so the page is checked against the song now playing
        waitFor(new Check() {
            public boolean ok() {
                return texts(page).contains(mService.getAudioName());
            }
        });

        page.findViewById(R.id.next).performClick();
        waitFor(new Check() {
            public boolean ok() {
                return mService.getAudioName().length() > 0 && !first.equals(mService.getAudioName());
            }
        });
        waitFor(new Check() {
            public boolean ok() {
                return texts(page).contains(mService.getAudioName());
            }
        });
    }

    @Test
    public void playingThePausedChannelAgainGoesOnWithItsSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UIMain.class).setup();
        idle(300);
        mService = phone.service(MusicPlayService.class);

        RadioChannel pop = playPop(app);
        final String first = mService.getAudioName();
        mService.playNext(1);
        waitFor(new Check() {
            public boolean ok() {
                return mService.getAudioName().length() > 0 && !first.equals(mService.getAudioName());
            }
        });
        mService.pause();
        waitFor(new Check() {
            public boolean ok() {
                return mService.isPaused();
            }
        });

        MusicPlayServiceController.playAllRadio(app, pop);
        idle(500);
        assertTrue(mService.isRequestPlaying());
        // it goes on from the paused song (or the one after, as a test song lasts about a
        // second) instead of starting the channel again at its first song
        assertFalse(first.equals(mService.getAudioName()));
    }

    /** Plays the Pop channel and waits for its first song. */
    private RadioChannel playPop(Application app) throws Exception {
        RadioChannel pop = new RadioChannel();
        pop.setChannelType(RadioChannel.TYPE_PUBLIC);
        pop.setChannelName("public_tuijian_pop");
        pop.setName("Pop");
        MusicPlayServiceController.playAllRadio(app, pop);
        waitFor(new Check() {
            public boolean ok() {
                return mService.isPlayRadio() && mService.getAudioName().length() > 0;
            }
        });
        return pop;
    }

    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    interface Check {
        boolean ok();
    }

    /** Lets the main looper and the clock run until check holds (10 s at most). */
    private static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(),
                    System.currentTimeMillis() < end);
            idle(20);
        }
    }
}
