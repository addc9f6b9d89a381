/*
 * Drives the sound settings screens under Robolectric and checks that each choice reaches both the
 * preferences store and the audio player held by the music play service. setUp creates and binds
 * the service, hands its binder to the controller singleton, and then reaches through private
 * fields to the player object. Each test clicks or drags views and reads the player's equalizer,
 * surround or replay gain state back from that object. The field helper does the reflection by
 * walking up the class chain, and tearDown sets the singleton's service back to null after every
 * test.
 */
package com.baidu.music.ui.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.OnScreen;
import com.baidu.util.audiocore.AudioPlayer;
import com.ixderex.mp3.oemc.android.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sound settings chosen on their screens reach the play service's player.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerJobsTest {

    private Application mApp;
    private PreferencesController mSp;
    /**
     * Player object found in setUp by following service.mPlayer, then mCurrentPlayer, then
     * mAudioPlayer. The assertions read preset, band, surround and replay gain values from it.
     */
    private AudioPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mSp = PreferencesController.getPreferences(mApp);
        MusicPlayService service = Robolectric.buildService(MusicPlayService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        // The bound service is registered with the controller singleton before any screen of the
        // test is built. IMusicPlayService.Stub.asInterface wraps the raw binder for it.
        MusicPlayServiceController.getInstance().setService(IMusicPlayService.Stub.asInterface(binder));
        // The field names here must match the private fields of the service classes. If any is
        // renamed, field throws NoSuchFieldException and every test fails in setUp.
        Object musicPlayer = field(service, "mPlayer");
        mPlayer = (AudioPlayer) field(field(musicPlayer, "mCurrentPlayer"), "mAudioPlayer");
    }

    @After
    public void tearDown() {
        MusicPlayServiceController.getInstance().setService(null);
    }

    @Test
    public void presetReachesThePlayer() {
        SoundOptimizationActivity screen = Robolectric.buildActivity(SoundOptimizationActivity.class).setup().get();
        screen.findViewById(R.id.rock).performClick();
        // One click is expected to change three things: the stored level, the player's current
        // preset, and the equalizer enabled flag.
        assertEquals(EqualizerConfig.ROCK, mSp.getEqulaizerLevel());
        assertEquals(EqualizerConfig.ROCK, mPlayer.getEQCurrentPreset());
        assertTrue(mSp.isEqualizerEnabled());

        // A second preset replaces the first on the player without leaving the screen.
        screen.findViewById(R.id.jazz).performClick();
        assertEquals(EqualizerConfig.JAZZ, mPlayer.getEQCurrentPreset());
    }

    @Test
    public void customBandsReachThePlayerAndAreKept() throws Exception {
        SoundOptimizationActivity screen = Robolectric.buildActivity(SoundOptimizationActivity.class).setup().get();
        screen.findViewById(R.id.custom).performClick();
        assertEquals(EqualizerConfig.CUSTOM, mSp.getEqulaizerLevel());
        // The intent that the custom button started is used below to build the custom screen, so
        // that screen gets the same extras the app would pass it.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomSoundEffectActivity.class.getName(), next.getComponent().getClassName());

        CustomSoundEffectActivity custom = Robolectric.buildActivity(CustomSoundEffectActivity.class, next).setup().get();
        ((SeekBar) field(custom, "mBar_3")).setProgress(255);
        // Bar and band numbering differ. Progress 255 on mBar_3 is expected to put band 2 at 1200,
        // and progress 0 on mBar_0 is expected to put band 9 at -1200.
        assertEquals(1200, mPlayer.getEQBandLevel((short) 2));
        ((SeekBar) field(custom, "mBar_0")).setProgress(0);
        assertEquals(-1200, mPlayer.getEQBandLevel((short) 9));
        // the curve board shows only while opened
        assertFalse(custom.findViewById(R.id.paint_view).isShown());
        custom.findViewById(R.id.fling_setting).performClick();
        assertTrue(custom.findViewById(R.id.paint_view).isShown());
        custom.findViewById(R.id.fling_close).performClick();
        assertFalse(custom.findViewById(R.id.paint_view).isShown());
        // The kept levels are read only after finish, so the check covers what the screen leaves
        // stored once it closes.
        custom.finish();

        int[] kept = EqualizerController.getCustomLevels();
        assertEquals(1200, kept[2]);
        assertEquals(-1200, kept[9]);
    }

    @Test
    public void customScreenGivesRoomToTheBandsButtonsAndCurveBoard() {
        CustomSoundEffectActivity custom = Robolectric.buildActivity(CustomSoundEffectActivity.class).setup().get();
        // Sizes are compared only after settle. The curve board is settled again after it opens,
        // before its height is read.
        OnScreen.settle(custom);
        // The pager must be at least as tall as one band bar, so a whole bar fits in it.
        assertTrue(custom.findViewById(R.id.viewpager).getHeight() >= custom.findViewById(R.id.bar_3).getHeight());
        View ok = custom.findViewById(R.id.eq_ok);
        // The OK button's bottom edge must lie within its parent's height, so it is not pushed
        // below the visible area.
        assertTrue(ok.getBottom() <= ((View) ok.getParent()).getHeight());
        custom.findViewById(R.id.fling_setting).performClick();
        OnScreen.settle(custom);
        assertTrue(custom.findViewById(R.id.paint_view).getHeight() > 0);
    }

    @Test
    public void replayGainAndSurroundFollowTheScreen() {
        // Replay gain starts enabled so that the sound_effect click can be seen turning it off.
        mSp.enaleReplayGainEffect(true);
        SoundOptimizationActivity screen = Robolectric.buildActivity(SoundOptimizationActivity.class).setup().get();
        screen.findViewById(R.id.sound_effect).performClick();
        assertFalse(mSp.isReplayGainEnabled());

        // Reset is expected to turn replay gain back on and set surround to 19. The player should
        // then hold EqualizerController.getSurroundLevel(19) and a replay gain of 177.
        screen.findViewById(R.id.reset_button).performClick();
        assertTrue(mSp.isReplayGainEnabled());
        assertEquals(19, mSp.getSurroundEffectLevel());
        assertEquals(EqualizerController.getSurroundLevel(19), mPlayer.getSurroundLevel());
        assertEquals(177, mPlayer.getReplayGain());
    }

    @Test
    public void surroundDialReachesThePlayerWithHeadphones() {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The wired headset flag is set on AudioManager before the screen is built, which matches
        // the headphones case in the test's name.
        audio.setWiredHeadsetOn(true);
        SoundOptimizationActivity screen = Robolectric.buildActivity(SoundOptimizationActivity.class).setup().get();
        View wheel = screen.findViewById(R.id.wheel);
        // Idling the main looper lets the pending layout run, so the wheel has a size before it is
        // touched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(wheel.getHeight() > 0);
        // the top of the dial is its middle: level 10 of 19
        float x = wheel.getWidth() / 2f;
        // Down and up come at the same point, x at half the width and y at 0, which is the top
        // centre. The up arrives 10 ms after the down.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 0, 0));
        assertEquals(10, mSp.getSurroundEffectLevel());
        assertEquals(0, mSp.getSurroundEffectAngle());
        assertEquals(EqualizerController.getSurroundLevel(10), mPlayer.getSurroundLevel());
    }

    @Test
    public void switchTurnsAllEffectsOff() {
        // The equalizer starts enabled so that unchecking the toggle is a real change.
        mSp.enaleEqualizer(true);
        SoundOptimizationActivity screen = Robolectric.buildActivity(SoundOptimizationActivity.class).setup().get();
        ((android.widget.ToggleButton) screen.findViewById(R.id.equalizer_toggle_button)).setChecked(false);
        // Unchecking alone is expected to clear the stored flag and make off_view visible.
        assertFalse(mSp.isEqualizerEnabled());
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.off_view).getVisibility());
    }

    /**
     * Looks up the field on the runtime class first, then on each superclass up to Object, so a
     * subclass field hides a same-named superclass field. setAccessible opens private fields. If
     * no class declares the name, NoSuchFieldException carries that name.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
