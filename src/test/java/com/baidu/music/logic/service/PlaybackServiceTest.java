package com.baidu.music.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.baidu.music.common.player.Song;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.scan.ScanController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.IPlayPostionGenerator;
import com.baidu.music.logic.playlist.PlayAllPositionGenerator;
import com.baidu.music.logic.playlist.PlayRandomPositionGenerator;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.playlist.RepeatAllPostionGenerator;
import com.baidu.music.logic.playlist.RepeatSinglePostionGenerator;
import com.baidu.music.logic.preference.PreferencesController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The play service over three scanned songs, driven the way the screens drive it: the controller
 * plays the list and steps per play mode, the list outlives a restart of the service, and the
 * headset button toggles play and pause. Then the rules: the play-mode position generators and
 * the scan's minimum size and left-out folders.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private static final String[] TONES = {"morning_tone.mp3", "evening_tone.mp3", "yueguang.mp3"};

    private Application mApp;
    private File mMusicDir;
    private ServiceController<MusicPlayService> mController;
    private MusicPlayService mService;
    private IMusicPlayService mBinder;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the list manager lives as long as the process; each test is a new one
        setStatic(PlayingListManager.class, "mInstance", null);
        new File(playlistFile()).delete();
        mMusicDir = new File(Environment.getExternalStorageDirectory(), "music");
    }

    @After
    public void tearDown() {
        MusicPlayServiceController.getInstance().setService(null);
    }

    @Test
    public void controllerPlaysScannedSongsAndStepsPerPlayMode() throws Exception {
        ArrayList<Song> songs = scanTones();
        String a = songs.get(0).songName, b = songs.get(1).songName, c = songs.get(2).songName;
        startService();

        // repeat all (the default mode): the list wraps at both ends. (The service's start took
        // the library as its list already, so this only starts it.)
        MusicPlayServiceController.playAllLocal(mApp, songs, 0, false);
        untilPlaying();
        assertEquals(a, mService.getAudioName());
        assertEquals(PlayingListManager.PLAY_MODE_ALL_REPEAT, mBinder.getPlayMode());
        assertEquals(b, step(true));
        assertEquals(c, step(true));
        assertEquals(a, step(true));
        assertEquals(c, step(false));
        // a finished song (1.5 s) hands on to the next one
        idle(1600);
        assertEquals(a, mService.getAudioName());
        assertTrue(mService.isPlaying());

        // repeat one: the song starts again when it ends; a press of next still moves on
        mBinder.setRepeatOneMode();
        mBinder.setDefaultPlayMode(PlayingListManager.PLAY_MODE_SINGLE_REPEAT);
        idle(2000);
        assertEquals(a, mService.getAudioName());
        assertTrue(mService.isPlaying());
        assertEquals(b, step(true));

        // in order: playback stops after the last song and there is nothing before the first
        // (the player page keeps the mode as the default too, which a new list then takes)
        mBinder.setNormalMode();
        mBinder.setDefaultPlayMode(PlayingListManager.PLAY_MODE_SEQU);
        assertEquals(c, step(true));
        step(true);
        assertFalse(mService.isPlaying());
        assertEquals(c, mService.getAudioName());
        MusicPlayServiceController.playAllLocal(mApp, songs, 0, false);
        idle(100);
        assertEquals(a, step(false));
        assertEquals(0, mBinder.getPlayListPosition());

        // shuffle: three presses play each song once, and previous goes back the way it came
        mBinder.setShuffleMode();
        mBinder.setDefaultPlayMode(PlayingListManager.PLAY_MODE_RANDOM);
        String[] drawn = {step(true), step(true), step(true)};
        assertEquals(new HashSet<String>(Arrays.asList(a, b, c)),
                new HashSet<String>(Arrays.asList(drawn)));
        assertEquals(drawn[1], step(false));
    }

    @Test
    public void playingListSurvivesAServiceRestart() throws Exception {
        ArrayList<Song> songs = scanTones();
        startService();
        MusicPlayServiceController.playAllLocal(mApp, songs, 1, false);
        untilPlaying();
        assertEquals(songs.get(1).songName, mService.getAudioName());

        // the system stops the service, and it comes back in a new process
        mController.destroy();
        assertTrue(new File(playlistFile()).exists());
        setStatic(PlayingListManager.class, "mInstance", null);
        startService();
        assertEquals(songs.get(1).songName, mService.getAudioName());
        assertEquals(songs, PlayingListManager.getInstance(mApp).getPlayList());
        assertFalse(mService.isPlaying());

        mBinder.play();
        untilPlaying();
        assertEquals(songs.get(2).songName, step(true));
    }

    @Test
    public void headsetButtonTogglesPlayAndPause() throws Exception {
        ArrayList<Song> songs = scanTones();
        startService();
        MusicPlayServiceController.playAllLocal(mApp, songs, 0, false);
        untilPlaying();
        // the tones are short: one repeats until the user skips
        mBinder.setRepeatOneMode();

        pressHeadsetButton();
        assertFalse(mService.isPlaying());
        assertTrue(mService.isPaused());
        // a second press a while later is a new click, not a double click; the receiver times
        // presses by the wall clock
        idle(1200);
        Thread.sleep(1000);
        pressHeadsetButton();
        assertTrue(mService.isPlaying());
        assertEquals(songs.get(0).songName, mService.getAudioName());
    }

    @Test
    public void sleepTimerKeepsCountingWhileSongsChange() throws Exception {
        ArrayList<Song> songs = scanTones();
        startService();
        PreferencesController.getPreferences(mApp).setAutoClosetime(20);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        // each song the player prepares reads the sound settings again
        MusicPlayServiceController.playAllLocal(mApp, songs, 0, false);
        untilPlaying();
        step(true);
        assertEquals(15, PreferencesController.SLEEP_TIME_LEFT);
    }

    @Test
    public void playModeGeneratorsPickTheNextAndPreviousPositions() {
        IPlayPostionGenerator inOrder = new PlayAllPositionGenerator();
        assertEquals(1, inOrder.getNextSongPosition(3, 0, false));
        assertEquals(IPlayPostionGenerator.ERROR_REACH_END, inOrder.getNextSongPosition(3, 2, true));
        assertEquals(IPlayPostionGenerator.ERROR_START_POSITION, inOrder.getPreSongPosition(3, 0));
        assertEquals(IPlayPostionGenerator.ERROR_ILLEGAL_POSITION, inOrder.getNextSongPosition(3, 3, false));
        assertEquals(IPlayPostionGenerator.ERROR_ILLEGAL_POSITION, inOrder.getPreSongPosition(0, 0));

        IPlayPostionGenerator all = new RepeatAllPostionGenerator();
        assertEquals(0, all.getNextSongPosition(3, 2, false));
        assertEquals(2, all.getPreSongPosition(3, 0));
        assertEquals(-1, all.getNextSongPosition(0, 0, false));

        // repeat one stays unless forced (a press of next), then it wraps like repeat all
        IPlayPostionGenerator one = new RepeatSinglePostionGenerator();
        assertEquals(1, one.getNextSongPosition(3, 1, false));
        assertEquals(2, one.getNextSongPosition(3, 1, true));
        assertEquals(0, one.getNextSongPosition(3, 2, true));
        assertEquals(2, one.getPreSongPosition(3, 0));
        assertEquals(-1, one.getNextSongPosition(3, -1, false));

        // shuffle draws every position once per pass; previous pops the positions left behind
        PlayRandomPositionGenerator shuffle = new PlayRandomPositionGenerator();
        shuffle.init(4);
        int[] drawn = new int[4];
        int current = 0;
        for (int i = 0; i < 4; i++) {
            drawn[i] = shuffle.getNextSongPosition(4, current, false);
            current = drawn[i];
        }
        int[] sorted = drawn.clone();
        Arrays.sort(sorted);
        assertEquals("[0, 1, 2, 3]", Arrays.toString(sorted));
        assertEquals(drawn[2], shuffle.getPreSongPosition(4, drawn[3]));
        assertEquals(drawn[1], shuffle.getPreSongPosition(4, drawn[2]));
        assertEquals(IPlayPostionGenerator.ERROR_ILLEGAL_POSITION,
                shuffle.getNextSongPosition(0, 0, false));
        assertEquals(0, new PlayRandomPositionGenerator().getPreSongPosition(4, 2));

        // the list manager: modes pick the generator, the ends give its marker songs
        PlayingListManager list = PlayingListManager.getInstance(mApp);
        ArrayList<Song> songs = new ArrayList<Song>();
        for (int i = 0; i < 3; i++) {
            Song s = new Song();
            s.type = Song.TYPE_LOCAL;
            s.dbId = i + 1;
            songs.add(s);
        }
        list.setPlayList(songs);
        list.setPlayMode(PlayingListManager.PLAY_MODE_SEQU);
        list.setStartPosition(2);
        assertSame(PlayingListManager.END_SONG, list.getNextSongSource(0));
        list.setStartPosition(0);
        assertSame(PlayingListManager.START_SONG, list.getPreSongSource());
        // an unknown mode plays as repeat all
        list.setPlayMode(9);
        list.setStartPosition(2);
        assertSame(songs.get(0), list.getNextSongSource(0));
        list.setStartPosition(5);
        assertSame(PlayingListManager.ILLEGAL_SONG, list.getCurrentSongSource());
    }

    @Test
    public void scanLeavesOutSmallFilesAndChosenFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        copy("morning_tone.mp3", new File(root, "music"));
        copy("evening_tone.mp3", new File(root, "music/live"));
        copy("yueguang.mp3", new File(root, "ringtones"));
        File hidden = new File(root, "voice");
        copy("untagged.mp3", hidden);
        new File(hidden, ".nomedia").createNewFile();
        PreferencesController prefs = PreferencesController.getPreferences(mApp);

        // by default a file under 500 KB is counted but not taken
        assertEquals("[3, 3, 0]", Arrays.toString(scan()));
        assertEquals(0, libraryTitles().size());

        prefs.setFilterSize(0);
        prefs.setFilterPaths(Arrays.asList(new File(root, "ringtones").getAbsolutePath()));
        assertEquals("[2, 0, 2]", Arrays.toString(scan()));
        ArrayList<String> titles = libraryTitles();
        assertTrue(titles.toString(), titles.contains("Morning Tone")
                && titles.contains("Evening Tone") && titles.size() == 2);

        // the size is in KB: the 6.5 KB files pass 5 KB (unchanged, so none is new) and fail 7 KB,
        // which drops them from the library
        prefs.setFilterSize(5);
        assertEquals("[2, 0, 0]", Arrays.toString(scan()));
        assertEquals(2, libraryTitles().size());
        prefs.setFilterSize(7);
        assertEquals("[2, 2, 0]", Arrays.toString(scan()));
        assertEquals(0, libraryTitles().size());
        prefs.setFilterPaths(new ArrayList<String>());
        prefs.setFilterSize(0);
        assertEquals("[3, 0, 3]", Arrays.toString(scan()));
    }

    @Test
    public void aFolderTakenOffTheFilterComesBackOnTheNextScan() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        copy("morning_tone.mp3", new File(root, "music"));
        copy("yueguang.mp3", new File(root, "ringtones"));
        PreferencesController prefs = PreferencesController.getPreferences(mApp);
        prefs.setFilterSize(0);
        prefs.setFilterPaths(Arrays.asList(new File(root, "ringtones").getAbsolutePath()));
        ScanController scan = new ScanController(mApp);
        scan(scan);
        assertEquals(1, libraryTitles().size());

        // the scan page keeps one controller for all its scans
        prefs.setFilterPaths(new ArrayList<String>());
        scan(scan);
        assertEquals(2, libraryTitles().size());
    }

    /** Runs a scan to its end; gives the files seen, the files too small and the songs taken. */
    private int[] scan() throws Exception {
        return scan(new ScanController(mApp));
    }

    private int[] scan(ScanController scan) throws Exception {
        final int[] counts = {-1, -1, -1};
        final boolean[] failed = {false};
        scan.setOnScanListener(new ScanController.OnScanListener() {
            public void onScanProgressUpdate(int progress, int scanedNum, String filePath) {
            }

            public void onScanCompleted(int totalsize, int filedFileSize, int totalMusicSize) {
                counts[0] = totalsize;
                counts[1] = filedFileSize;
                counts[2] = totalMusicSize;
            }

            public void onScanError(int error) {
                failed[0] = true;
            }
        });
        scan.scan();
        // the scan is idle again once the library is written
        for (int i = 0; i < 250 && !scan.isCancled() && !failed[0]; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(failed[0]);
        assertTrue(scan.isCancled());
        return counts;
    }

    /** Scans the three tones into the library; their songs in title order, as the lists give them. */
    private ArrayList<Song> scanTones() throws Exception {
        for (String name : TONES) {
            copy(name, mMusicDir);
        }
        PreferencesController.getPreferences(mApp).setFilterSize(0);
        assertEquals(3, scan()[2]);
        ArrayList<Song> songs = new ArrayList<Song>();
        Cursor c = mApp.getContentResolver().query(TingMp3DB.MusicInfoColumns.getContentUri(),
                null, null, null, "title_key");
        while (c.moveToNext()) {
            Song s = new Song();
            s.updateSongInfoFromLoaclCursor(c);
            songs.add(s);
        }
        c.close();
        assertEquals(3, songs.size());
        assertNotEquals(songs.get(0).songName, songs.get(1).songName);
        return songs;
    }

    private ArrayList<String> libraryTitles() {
        ArrayList<String> titles = new ArrayList<String>();
        Cursor c = mApp.getContentResolver().query(TingMp3DB.MusicInfoColumns.getContentUri(),
                new String[] {"title"}, null, null, null);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        return titles;
    }

    /**
     * Creates the service as the system does, hands its binder to every bindService of the app,
     * lets its start-up (which reloads the last list) finish and connects the controller.
     */
    private void startService() throws Exception {
        mController = Robolectric.buildService(MusicPlayService.class).create();
        mService = mController.get();
        IBinder binder = mService.onBind(new Intent());
        mBinder = IMusicPlayService.Stub.asInterface(binder);
        Shadows.shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MusicPlayService.class), binder);
        idle(50);
        MusicPlayServiceController.getInstance().init(mApp);
        idle(50);
    }

    /** Next or previous as the player page asks for it; gives the song then playing. */
    private String step(boolean next) throws Exception {
        MusicPlayServiceController.doPrevOrNextCheck(mApp, mBinder, next);
        idle(100);
        return mService.getAudioName();
    }

    /**
     * One click of the headset button: the system sends down and up to the receiver the service
     * registered; the service commands it starts are handed to the service as the system would.
     */
    private void pressHeadsetButton() throws Exception {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(mApp, MediaButtonIntentReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now + 50, action,
                            KeyEvent.KEYCODE_HEADSETHOOK, 0));
            mApp.sendOrderedBroadcast(i, null);
            idle(50);
        }
        // a click waits out the time of a double click
        idle(400);
        Intent started;
        while ((started = Shadows.shadowOf(mApp).getNextStartedService()) != null) {
            if (MusicPlayService.class.getName().equals(started.getComponent().getClassName())) {
                mService.onStartCommand(started, 0, 1);
            }
        }
        idle(100);
    }

    /** Waits (the clock standing) until the service's player is under way. */
    private void untilPlaying() throws Exception {
        for (int i = 0; i < 250 && !mService.isPlaying(); i++) {
            idle(0);
            Thread.sleep(20);
        }
        assertTrue(mService.isPlaying());
    }

    /**
     * Moves the clock by ms in small steps; at each the service's worker thread finishes what it
     * was asked, and the player's threads run.
     */
    private void idle(int ms) throws Exception {
        Field f = MusicPlayService.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Looper worker = mService == null ? null : ((Handler) f.get(mService)).getLooper();
        for (int t = 0; t <= ms; t += 10) {
            if (worker != null) {
                Shadows.shadowOf(worker).idle();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(t < ms ? 10 : 0, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String playlistFile() throws Exception {
        Field f = PlayingListManager.class.getDeclaredField("PLAYLIST_SER");
        f.setAccessible(true);
        String path = (String) f.get(null);
        new File(path).getParentFile().mkdirs();
        return path;
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static File copy(String name, File dir) throws Exception {
        dir.mkdirs();
        File out = new File(dir, name);
        try (InputStream in = PlaybackServiceTest.class.getResourceAsStream("/audio/" + name);
                FileOutputStream o = new FileOutputStream(out)) {
            in.transferTo(o);
        }
        return out;
    }
}
