/*
 * Checks song recognition at three levels: SongRecognitionParser reading the server's JSON,
 * SongRecognitionDao keeping one history record per song, and SongRecognitionActivity showing
 * records in its Gallery. The record() helper builds records with a fixed album, and the tests
 * store them through the DAO before opening the page. The page's first Gallery child is the live
 * recognition, followed by the stored records. The asynchronous tests poll the main looper in 20
 * ms rounds until the history or the view changes.
 */
package com.baidu.music.ui.songRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.database.MusicDbDaoLocator;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.songRecognition.activity.SongRecognitionActivity;
import com.baidu.music.ui.songRecognition.dao.SongRecognitionDao;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;
import com.baidu.music.ui.songRecognition.service.SongRecognitionParser;
import com.baidu.music.ui.songRecognition.vo.SongRecognitionResult;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the song recognition rests on: how the server's answer is read, and how the history
 * keeps one record per song; and a recognized song as its page shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SongRecognitionRulesTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void answerIsReadByItsJsonKeysAndTabsLeaveTheArtist() {
        SongRecognitionResult r = SongRecognitionParser.parse(
                "{\"musicID\":12,\"title\":\"Moon\",\"artist\":\"Sing\\ter\",\"album\":\"Night\",\"cur_time\":\"1:02:03\"}");
        assertEquals(Long.valueOf(12), r.songId);
        assertEquals("Singer", r.artist);
        // "1:02:03" is 1 hour, 2 minutes and 3 seconds: 3723 seconds, or 3723000 ms.
        assertEquals(3723000L, SongRecognitionParser.parseTimeStr(r.currTime));
    }

    @Test
    public void noSongIdZeroIdOrBadJsonIsNoMatch() {
        // A missing musicID, a musicID of 0, malformed JSON and a null string each give null
        // rather than a result.
        assertNull(SongRecognitionParser.parse("{\"title\":\"Moon\"}"));
        assertNull(SongRecognitionParser.parse("{\"musicID\":0,\"title\":\"Moon\"}"));
        assertNull(SongRecognitionParser.parse("{musicID"));
        assertNull(SongRecognitionParser.parse(null));
    }

    private static SongRecognitionRecordPo record(long songId, String title, String artist) {
        SongRecognitionRecordPo po = new SongRecognitionRecordPo();
        po.songId = songId;
        po.title = title;
        po.artist = artist;
        po.album = "album";
        return po;
    }

    @Test
    public void aSongRecognizedAgainIsRefreshedNotAdded() {
        SongRecognitionDao dao = new SongRecognitionDao(RuntimeEnvironment.getApplication());
        SongRecognitionRecordPo first = record(1, "Moon", "Singer");
        first.modifyTime = new Date(1000);
        dao.saveOrUpdate(first);
        SongRecognitionRecordPo other = record(2, "Sun", "Band");
        other.modifyTime = new Date(2000);
        dao.saveOrUpdate(other);

        // same song id
        SongRecognitionRecordPo again = dao.saveOrUpdate(record(1, "Moon", "Singer"));
        // Song id 1 is already stored, so the existing row is returned with its id. Its modify
        // time is refreshed to now, which is past the other record's 2000.
        assertEquals(first.id, again.id);
        assertTrue(again.modifyTime.getTime() > 2000);
        // another id, but the same title and artist
        dao.saveOrUpdate(record(3, "Sun", "Band"));

        List<SongRecognitionRecordPo> history = dao.findAll("modifyTime");
        // The song-id-3 record matched the Sun row by title and artist, so no row was added: two
        // remain. The kept Sun row still has song id 2.
        assertEquals(2, history.size());
        // ordered by the time of the last recognition
        assertEquals("Moon", history.get(0).title);
        assertEquals("Sun", history.get(1).title);
        assertEquals(Long.valueOf(2), history.get(1).songId);
    }

    @Test
    public void aRecognizedSongShowsWholeAndIsDeletedByItsCloseButton() throws InterruptedException {
        SongRecognitionDao dao = new SongRecognitionDao(RuntimeEnvironment.getApplication());
        SongRecognitionRecordPo earlier = record(3001, "Morning Light", "Lena Hart");
        earlier.modifyTime = new Date(1000);
        dao.saveOrUpdate(earlier);
        // This record is saved without a modify time set, unlike the earlier one, and is expected
        // to appear first.
        dao.saveOrUpdate(record(3007, "Moonlight", "Chen Yu"));
        SongRecognitionActivity page = Robolectric.buildActivity(SongRecognitionActivity.class).setup().get();
        Gallery gallery = (Gallery) page.findViewById(R.id.scroll_container);
        // the live recognition first, then the records, the latest first
        View row = gallery.getChildAt(1);
        TextView title = (TextView) row.findViewById(R.id.song_title);
        assertEquals("Moonlight", title.getText().toString());
        // The title view must be at least as wide as the measured text, so the title is shown
        // whole and not cut off.
        assertTrue(title.getWidth() >= title.getPaint().measureText("Moonlight"));

        // its close button shows the close art, as the live row's does
        assertTrue(OnScreen.showsArt((ImageView) row.findViewById(R.id.icon_close), R.drawable.bt_close));

        int records = dao.findAll("modifyTime").size();
        row.findViewById(R.id.icon_close).performClick();
        // The close button opens a confirmation dialog; the tap on its save button is what deletes
        // the record.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        // the record is deleted in the background
        List<SongRecognitionRecordPo> history = dao.findAll("modifyTime");
        // Polls up to 100 rounds, each running the main looper for 20 ms and sleeping 20 ms, until
        // the count of records changes.
        for (int i = 0; i < 100 && history.size() == records; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            history = dao.findAll("modifyTime");
        }
        assertEquals(records - 1, history.size());
        for (SongRecognitionRecordPo po : history) {
            // The removed record must be the Moonlight one with song id 3007.
            assertTrue(po.songId != 3007);
        }
    }

    @Test
    public void openedAgainThePageListensAtOnceAndShowsTheHistory() throws InterruptedException {
        MusicDbDaoLocator.getInstance(RuntimeEnvironment.getApplication()).getSongRecognitionDao()
                .saveOrUpdate(record(3007, "Moonlight", "Chen Yu"));
        // the first opening clears the first-launch flag
        Robolectric.buildActivity(SongRecognitionActivity.class).setup().pause().stop().destroy();
        ActivityController<SongRecognitionActivity> page =
                Robolectric.buildActivity(SongRecognitionActivity.class).setup();
        List<String> shown = OnScreen.waitFor(page.get(), "Moonlight");
        // leaving it stops the listening it started
        page.pause().stop().destroy();
        assertTrue(shown.toString(), shown.contains("Chen Yu"));
    }

    @Test
    public void theFavouriteButtonSaysWhetherTheSongIsAFavourite() throws InterruptedException {
        // the history the screen reads
        MusicDbDaoLocator.getInstance(RuntimeEnvironment.getApplication()).getSongRecognitionDao()
                .saveOrUpdate(record(3007, "Moonlight", "Chen Yu"));
        SongRecognitionActivity page = Robolectric.buildActivity(SongRecognitionActivity.class).setup().get();
        Gallery gallery = (Gallery) page.findViewById(R.id.scroll_container);
        // the live recognition, then the record once the history is read
        for (int i = 0; i < 100 && gallery.getCount() < 2; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Selects the stored record rather than the live recognition.
        gallery.setSelection(1);
        // the page learns of the selection after the layout
        OnScreen.idle(100);
        ImageView fav = (ImageView) page.findViewById(R.id.icon_cloud);
        int off = OnScreen.wordArt(fav);
        fav.performClick();
        for (int i = 0; i < 100 && OnScreen.wordArt(fav) == off; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The button's image must be set both before and after the click, and the click must
        // change it.
        assertTrue(off != 0 && OnScreen.wordArt(fav) != 0 && OnScreen.wordArt(fav) != off);
    }
}
