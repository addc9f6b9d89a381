/*
 * Drives the player's screens against a single real MusicPlayService: the player page and mini bar
 * in UIMain, the home-screen widgets, the lock screen, the status-bar notification and the
 * floating desk lyric. setUp resets per-process singletons, creates the service and registers its
 * binder, so every bindService of the app reaches that instance, then copies two tones and one
 * .lrc into the card's music folder and builds Song objects for them. Each test starts playback
 * through MusicPlayServiceController.playAllLocal and lets the main looper run, either with
 * OnScreen.idle or, for background work, with waitFor, before checking the service and the views.
 * Widget clicks start service intents, which deliverStartedCommands passes to the same instance by
 * hand.
 */
package com.baidu.music.ui.player;

import static com.baidu.music.ui.OnScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.widget.LyricView;
import com.baidu.music.common.widget.desklyric.lrc.DeskLyricController;
import com.baidu.music.common.widget.desklyric.lrc.DeskLyricView;
import com.baidu.music.common.widget.desklyric.lrc.LRC;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.LockScreenService;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.appwidget.WidgetProviderFourToFour;
import com.baidu.music.ui.appwidget.WidgetProviderFourToOne;
import com.baidu.music.ui.splash.LockScreenActivity;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player screens against the running play service: the service is created as the system
 * would and its binder handed to every bindService of the app, then a song is played the way the
 * local lists play it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    private Application mApp;
    private MusicPlayService mService;
    /**
     * Static copy of the service, so the static waitFor can report its lyric state when it times
     * out.
     */
    private static MusicPlayService sService;
    /**
     * Index 0 is "Morning Tone" by Anna and index 1 is "Evening Tone" by Ben; several tests rely
     * on this order.
     */
    private ArrayList<Song> mSongs = new ArrayList<Song>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before the service is built, so the service cannot load a queue left by an earlier
        // test.
        freshProcess();
        // Mounted storage is needed for the external music folder below to be usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the tones last under two seconds: one song repeats until the user skips
        MusicUtils.setIntPref(mApp, "play_default_mode", PlayerFragmentNew.PLAY_MODE_REPEAT_ONE);
        mService = Robolectric.buildService(MusicPlayService.class).create().get();
        sService = mService;
        // The binder is taken from this instance, so any bind to MusicPlayService talks to
        // mService and not to a second service.
        IBinder binder = mService.onBind(new Intent());
        Shadows.shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MusicPlayService.class), binder);
        File dir = new File(Environment.getExternalStorageDirectory(), "music");
        dir.mkdirs();
        mSongs.add(song(copy("morning_tone.mp3", dir), "Morning Tone", "Anna"));
        mSongs.add(song(copy("evening_tone.mp3", dir), "Evening Tone", "Ben"));
        // Only the morning tone gets a lyric; its three stamps at 0, 0.5 and 1 s all fall inside a
        // tone under two seconds long.
        write(new File(dir, "morning_tone.lrc"), "[ti:Morning Tone]\n[00:00.00]first line\n"
                + "[00:00.50]second line\n[00:01.00]third line\n");
    }

    @Test
    public void playerPageControlsTheService() throws Exception {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        idle(300);
        // the page exists before the song starts: it learns of a lyric only by broadcast, and a
        // .lrc beside the song can be read before a page made by this first play is attached
        main.showPlayer();
        idle(400);
        // Closes the empty player page again before anything is played.
        main.onBackPressed();
        idle(400);
        // Plays the list from index 0, the morning tone.
        MusicPlayServiceController.playAllLocal(main, mSongs, 0, false);
        idle(100);
        // Back hides the player page; the mini bar is then the only way to reopen it.
        main.onBackPressed();
        idle(400);
        assertFalse(main.isPlayerShowing());
        // With a song queued, the mini bar reopens the player page in place rather than starting
        // another activity.
        main.findViewById(R.id.mb_container).performClick();
        idle(400);
        assertTrue(main.isPlayerShowing());
        final PlayerFragmentNew player = (PlayerFragmentNew) main.getPlayerFragment();
        View page = player.getView();
        assertEquals("Morning Tone", text(page, R.id.title_new));
        assertTrue(mService.isPlaying());

        // The same button pauses and, clicked again further down, resumes.
        page.findViewById(R.id.play_or_pause_new).performClick();
        idle(50);
        assertFalse(mService.isPlaying());
        // the .lrc beside the song is read in the background
        waitFor(new Check() {
            public boolean ok() {
                return mService.getLyricState() == 4
                        && !player.mPlayerView.mLyricView.isDecInfoEmpty();
            }
        });

        page.findViewById(R.id.play_or_pause_new).performClick();
        idle(50);
        assertTrue(mService.isPlaying());
        // a drag of the bar to 70% seeks, and the lyric moves to the line sung there
        player.onPlaySeekBarStartTouch();
        // 7000 is the progress value the seek bar gets for a 70% drag; the `true` marks it as a
        // change made by the user.
        player.onPlaySeekProgressChanged(7000, true);
        player.onPlaySeekBarStopTouch();
        idle(100);
        // At least 1000 ms in, where the .lrc's third line begins, so the lyric view's current
        // line must be index 2.
        assertTrue(mService.position() >= 1000);
        assertEquals(2, currentLyricLine(player));
        // Next moves on to the evening tone even in repeat-one mode, and the page title follows.
        page.findViewById(R.id.play_next_new).performClick();
        idle(100);
        assertEquals("Evening Tone", mService.getAudioName());
        assertEquals("Evening Tone", text(page, R.id.title_new));

        // The mode button steps from repeat-one, set in setUp, to repeat-all.
        page.findViewById(R.id.play_mode_new).performClick();
        assertEquals(PlayerFragmentNew.PLAY_MODE_REPEAT_ALL, mService.getPlayMode());
    }

    @Test
    public void miniBarWithAnEmptyQueueOpensTheNoSongPage() {
        // No song is queued in this test, so the mini bar has nothing to show in the player page.
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        idle(300);
        // the queue button says what it opens
        assertTrue(OnScreen.wordArt((ImageView) main.findViewById(R.id.mb_list)) != 0);
        // With an empty queue the click starts MusicPlayingNoSongActivity instead of showing the
        // player.
        main.findViewById(R.id.mb_container).performClick();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayingNoSongActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(main.isPlayerShowing());

        // Built from the intent the mini bar started, as the system would launch it.
        MusicPlayingNoSongActivity page = Robolectric.buildActivity(MusicPlayingNoSongActivity.class,
                started).setup().get();
        // The no-song picture must have an image loaded.
        assertTrue(((ImageView) page.findViewById(R.id.no_song_playing)).getDrawable() != null);
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    /** The service updates every widget of a provider by its component (Phone.Widgets hands it on). */
    @Test
    public void widgetsShowTheNewSongAndTheirButtonsReachTheService() throws Exception {
        // the app has run before: the widgets show songs, not the first-start slogan
        MusicUtils.setIntPref(mApp, "first_start_app", 1);
        // Two widgets, one of each provider, each inflated from its own layout so its views can be
        // read back.
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(mApp));
        int big = widgets.createWidget(WidgetProviderFourToFour.class, R.layout.music_widget_4_4_layout);
        int bar = widgets.createWidget(WidgetProviderFourToOne.class, R.layout.music_widget_4_1_layout);
        // The controller is initialized here because no activity in this test does it.
        MusicPlayServiceController.getInstance().init(mApp);
        idle(50);

        // Starts at index 1, so the widgets should show the evening tone and Ben.
        MusicPlayServiceController.playAllLocal(mApp, mSongs, 1, false);
        idle(100);
        View bigView = widgets.getViewFor(big);
        assertEquals("Evening Tone", text(bigView, R.id.player_music_tracktitle));
        assertEquals("Ben", text(bigView, R.id.player_music_artist));
        // The one-row widget joins title and artist with a hyphen.
        assertEquals("Evening Tone-Ben", text(widgets.getViewFor(bar), R.id.player_music_tracktitle));
        assertTrue(mService.isPlaying());

        // The widget's button starts a service intent; nothing delivers it until
        // deliverStartedCommands runs.
        bigView.findViewById(R.id.player_music_play_control).performClick();
        deliverStartedCommands();
        assertFalse(mService.isPlaying());

        // From the evening tone, the last of two songs, next wraps round to the morning tone.
        widgets.getViewFor(bar).findViewById(R.id.player_music_next).performClick();
        deliverStartedCommands();
        assertEquals("Morning Tone", mService.getAudioName());
        assertEquals("Morning Tone", text(widgets.getViewFor(big), R.id.player_music_tracktitle));
    }

    @Test
    public void lockScreenOpensWithTheScreenOffAndControlsPlayback() throws Exception {
        // The lock-screen service is created before screen-off is sent, since that broadcast is
        // what should bring up the lock screen.
        Robolectric.buildService(LockScreenService.class).create();
        MusicPlayServiceController.getInstance().init(mApp);
        idle(50);
        MusicPlayServiceController.playAllLocal(mApp, mSongs, 0, false);
        idle(100);

        // the system sends screen-off as an ordered broadcast
        mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_SCREEN_OFF), null);
        idle(10);
        // Other activities may have been started as well; this loop skips them until it finds the
        // lock screen's intent or runs out.
        Intent started = Shadows.shadowOf(mApp).getNextStartedActivity();
        while (started != null && !LockScreenActivity.class.getName().equals(
                started.getComponent().getClassName())) {
            started = Shadows.shadowOf(mApp).getNextStartedActivity();
        }
        assertTrue(started != null);
        // Built from the started intent, so the lock screen receives the same extras the system
        // would pass.
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started)
                .setup().get();
        idle(50);
        assertEquals("Morning Tone", text(lock.getWindow().getDecorView(), R.id.song));
        assertEquals("Anna", text(lock.getWindow().getDecorView(), R.id.singer));

        lock.findViewById(R.id.play).performClick();
        idle(20);
        assertFalse(mService.isPlaying());
        // Next from the morning tone moves to the evening tone, and the lock screen's song text
        // updates.
        lock.findViewById(R.id.next).performClick();
        idle(100);
        assertEquals("Evening Tone", mService.getAudioName());
        assertEquals("Evening Tone", text(lock.getWindow().getDecorView(), R.id.song));

        // sliding the knob to the end of the bar unlocks
        View knob = lock.findViewById(R.id.unlock_button);
        View bar = lock.findViewById(R.id.unlock_bar);
        // No layout pass runs, so sizes are set by hand: a 400 px bar and an 80 px knob at its
        // left end.
        bar.layout(0, 0, 400, 80);
        knob.layout(0, 0, 80, 80);
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Dragging to x=200 is not far enough to unlock.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 10, 0));
        assertFalse(lock.isFinishing());
        // Dragging to x=340 is enough, so the unlock point lies between 200 and 340 on a 400 px
        // bar.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 340, 10, 0));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void statusbarNotificationShowsTheSongAndControlsPlayback() throws Exception {
        MusicPlayServiceController.getInstance().init(mApp);
        idle(50);
        MusicPlayServiceController.playAllLocal(mApp, mSongs, 0, false);
        idle(700);
        // The player's notification is the one the service last passed as its foreground
        // notification.
        Notification n = Shadows.shadowOf(mService).getLastForegroundNotification();
        assertTrue(n != null);
        ViewGroup host = new FrameLayout(mApp);
        // Applying the RemoteViews inflates real views, so their text can be read and their
        // buttons clicked.
        View small = n.contentView.apply(mApp, host);
        View big = n.bigContentView.apply(mApp, host);
        assertEquals("Morning Tone", text(small, R.id.trackname));
        assertEquals("Anna", text(small, R.id.artistalbum));
        assertEquals("Morning Tone", text(big, R.id.trackname));

        // The expanded view's play/pause button pauses the service just as the small view's
        // buttons control it.
        big.findViewById(R.id.playpause).performClick();
        idle(50);
        assertFalse(mService.isPlaying());
        small.findViewById(R.id.next).performClick();
        idle(700);
        assertEquals("Evening Tone", mService.getAudioName());
        // Applied again because a new notification is posted for the next song; the views made
        // earlier still show the old one.
        View now = Shadows.shadowOf(mService).getLastForegroundNotification().contentView.apply(mApp, host);
        assertEquals("Evening Tone", text(now, R.id.trackname));
    }

    @Test
    public void deskLyricFloatsOverOtherAppsWithTheSongsLyric() throws Exception {
        MusicPlayServiceController.getInstance().init(mApp);
        idle(50);

        // the floating lyric made by the service's start bound before the system had the service;
        // a fresh one binds to it
        ReflectionHelpers.setStaticField(DeskLyricController.class, "dmDeskLyricView", null);
        // switched on in the settings, and another app is in front
        PreferencesController.getPreferences(mApp).setOpenDeskLyric(true);
        // A task whose top activity belongs to another package, so the app counts as being in the
        // background.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        Shadows.shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(other));
        // Adding the view after those conditions are set is meant to put the lyric on the screen
        // through the WindowManager.
        DeskLyricController.getInstance().addView();
        idle(10);
        MusicPlayServiceController.playAllLocal(mApp, mSongs, 0, false);
        idle(50);
        final WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        final DeskLyricView lyric = findDeskLyric(wm);
        assertTrue(lyric != null);
        // Waits for the .lrc to be loaded in the background until its three lines reach the
        // floating view.
        waitFor(new Check() {
            public boolean ok() {
                LRC lrc = lyric.getLrc();
                return lrc != null && lrc.LRC_word.length >= 3;
            }
        });
        assertEquals("first line", lyric.getLrc().LRC_word[0].trim());
        assertEquals("third line", lyric.getLrc().LRC_word[2].trim());
        // the shown line follows the song: the tone repeats, so its third line comes round
        waitFor(new Check() {
            public boolean ok() {
                // Reads the view's private "text" field, which holds the line being shown.
                return "third line".equals(ReflectionHelpers.<String>getField(lyric, "text").trim());
            }
        });

        // switched off, it leaves the screen
        PreferencesController.getPreferences(mApp).setOpenDeskLyric(false);
        // With the setting off, close must remove the view from the window manager, so the search
        // finds nothing.
        DeskLyricController.getInstance().close();
        assertTrue(findDeskLyric(wm) == null);
    }

    /**
     * Searches every root view held by Robolectric's window manager shadow for a DeskLyricView
     * with the desklyric id, and returns null when none is attached.
     */
    private static DeskLyricView findDeskLyric(WindowManager wm) {
        ShadowWindowManagerImpl host = Shadow.extract(wm);
        for (View v : host.getViews()) {
            View found = v.findViewById(R.id.desklyric);
            if (found instanceof DeskLyricView) {
                return (DeskLyricView) found;
            }
        }
        return null;
    }

    /** Hands the commands started for the play service to it, as the system would. */
    private void deliverStartedCommands() {
        // Idles first so that work posted by the click runs before the started intents are
        // collected.
        idle(20);
        Intent i;
        // Drains every started service intent; intents addressed to other components are dropped
        // without being delivered.
        while ((i = Shadows.shadowOf(mApp).getNextStartedService()) != null) {
            if (i.getComponent() != null
                    && MusicPlayService.class.getName().equals(i.getComponent().getClassName())) {
                // Flags 0 and start id 1, as for a first start by the system.
                mService.onStartCommand(i, 0, 1);
            }
        }
        // Lets the service's updates to the widgets reach their views before the checks run.
        idle(100);
    }

    /**
     * The per-process singletons start afresh as in a new process (the test JVM keeps them from
     * test to test), and no queue is left from an earlier run.
     */
    private static void freshProcess() throws Exception {
        // PLAYLIST_SER holds the path of the saved queue; deleting it keeps an earlier queue from
        // being restored.
        new File(ReflectionHelpers.<String>getStaticField(PlayingListManager.class, "PLAYLIST_SER")).delete();
        // Clearing the instance makes the next getInstance build a new manager.
        ReflectionHelpers.setStaticField(PlayingListManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DeskLyricController.class, "dmDeskLyricView", null);
        // Also marks the desk lyric as hidden, so addView does not treat an old view as already
        // shown.
        ReflectionHelpers.setStaticField(DeskLyricController.class, "isShow", false);
    }

    /**
     * A condition that waitFor polls until it holds.
     */
    interface Check {
        boolean ok();
    }

    /** Runs the main looper without moving the clock until check holds (5 s at most). */
    private static void waitFor(Check check) throws Exception {
        // A timeout fails the test with the service's lyric state in the message, or -1 when no
        // service was made.
        long end = System.currentTimeMillis() + 5000;
        while (!check.ok()) {
            assertTrue("timed out, lyric state " + (sService == null ? -1 : sService.getLyricState()),
                    System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The player view holds a wrapper whose inner LyricView keeps the highlighted line index in
     * its private mCurrentLine field.
     */
    private static int currentLyricLine(PlayerFragmentNew player) throws Exception {
        LyricView view = player.mPlayerView.mLyricView.mLyricView;
        return ReflectionHelpers.<Integer>getField(view, "mCurrentLine");
    }

    /**
     * A local song pointing at the copied file; every song gets the album name "Tones".
     */
    private static Song song(File file, String title, String artist) {
        Song s = new Song();
        s.type = Song.TYPE_LOCAL;
        s.path = file.getAbsolutePath();
        s.songName = title;
        s.artistName = artist;
        s.albumName = "Tones";
        return s;
    }

    private static File copy(String name, File dir) throws Exception {
        File out = new File(dir, name);
        // Tones are read from the /audio/ folder on the test classpath.
        try (InputStream in = PlayerScreensTest.class.getResourceAsStream("/audio/" + name);
                FileOutputStream o = new FileOutputStream(out)) {
            in.transferTo(o);
        }
        return out;
    }

    private static void write(File f, String text) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) {
            // UTF-8, so lyric text is written the same way on every platform.
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
