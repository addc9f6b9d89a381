/*
 * Checks two rules under Robolectric without any screen: how a play position maps to a lyric line,
 * both through Lyric and LyricDecodingInfo with an [offset:] tag and through LRC's own stamp
 * lookup, and how the sleep-timer preference schedules, replaces, cancels and fires an alarm that
 * stops the play service. The lyric test writes its own .lrc into a temporary folder and sets
 * LRC's stamps directly; the timer test reads the alarms from Robolectric's shadow AlarmManager.
 */
package com.baidu.music.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.baidu.music.common.widget.desklyric.lrc.LRC;
import com.baidu.music.logic.loader.lyric.LyricGetRequest;
import com.baidu.music.logic.model.Lyric;
import com.baidu.music.logic.model.LyricDecodingInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.MusicPlayService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules the player screens rest on: which lyric line a position shows, the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * Each test gets an empty folder that is removed afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void lyricLineAtAPosition() throws Exception {
        File lrc = mFolder.newFile("song.lrc");
        try (FileOutputStream out = new FileOutputStream(lrc)) {
            // Stamps at 1000, 3000 and 5500 ms; with the 500 ms offset they take effect at 500,
            // 2500 and 5000 ms, and the [ti:] tag yields no line.
            out.write(("[ti:Song]\n[offset:500]\n[00:01.00]one\n[00:03.00]two\n[00:05.50]three\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Lyric lyric = new Lyric(new LyricGetRequest());
        assertTrue(lyric.init(lrc));
        LyricDecodingInfo info = new LyricDecodingInfo();
        assertTrue(info.setInfo(lyric));
        // [offset:500] shows every line half a second sooner
        assertEquals(-1, info.seekTime(0));
        // 499 is still before the shifted first stamp, so there is no line yet and seekTime
        // returns -1.
        assertEquals(-1, info.seekTime(499));
        // Exactly at a shifted stamp the new line already counts.
        assertEquals(0, info.seekTime(500));
        assertEquals(0, info.seekTime(2499));
        // 2500 is 3000 minus the offset, so line index 1 starts here.
        assertEquals(1, info.seekTime(2500));
        assertEquals(2, info.seekTime(5000));
        // Far past the last stamp the last line stays current.
        assertEquals(2, info.seekTime(600000));
        // 3000 lies between 2500 and 5000, so index 1, whose text is "two".
        assertEquals("two", info.getSentence(info.seekTime(3000)));

        // the desk lyric counts a line from just after its stamp to its successor's stamp
        LRC desk = new LRC();
        // Four stamps assigned directly, with no file parsing involved.
        desk.LRC_time = new long[] {1000, 3000, 5000, 7000};
        assertEquals(0, desk.getLine(0));
        // At 3000 the earlier line still holds; one millisecond later, index 1 begins.
        assertEquals(0, desk.getLine(3000));
        assertEquals(1, desk.getLine(3001));
        assertEquals(2, desk.getLine(7000));
        assertEquals(3, desk.getLine(7001));
        assertEquals(250, desk.getOffset(3500, 1, 0));
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created first, so a running service exists for the fired alarm to stop.
        MusicPlayService service = Robolectric.buildService(MusicPlayService.class).create().get();
        ShadowAlarmManager alarms = Shadows.shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferencesController prefs = PreferencesController.getPreferences(app);

        // Taken before the call, so the trigger time can be bounded on both sides.
        long before = System.currentTimeMillis();
        // 30 minutes, so the trigger must be 1,800,000 ms after a moment between `before` and the
        // check.
        prefs.setAutoClosetime(30);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long at = alarm.getTriggerAtMs();
        assertTrue(at >= before + 30 * 60000L && at <= System.currentTimeMillis() + 30 * 60000L);

        // a new time replaces the countdown; turning it off drops it
        prefs.setAutoClosetime(10);
        // Still only one alarm: setting 10 minutes replaced the 30-minute one instead of adding a
        // second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The upper bound is now plus 600,000 ms, which the 30-minute alarm would exceed.
        assertTrue(alarms.getNextScheduledAlarm().getTriggerAtMs() <= System.currentTimeMillis() + 10 * 60000L);
        // -1 turns the timer off, and no alarm remains.
        prefs.setAutoClosetime(-1);
        assertNull(alarms.getNextScheduledAlarm());

        prefs.setAutoClosetime(20);
        // the countdown ends: the alarm goes off
        alarms.getNextScheduledAlarm().operation.send();
        // The broadcast it sends is handled only when the main looper runs.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Once fired, the preference goes back to -1, the off value.
        assertEquals(-1, prefs.getAutoClosetime());
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertFalse(service.isPlaying());
    }
}
