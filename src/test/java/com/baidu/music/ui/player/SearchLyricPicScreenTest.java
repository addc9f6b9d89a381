package com.baidu.music.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.service.MusicPlayService;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Picking a lyric and a cover for the playing song: the page asks the stand-in music service
 * for the names typed, lists the lyrics and pictures found, and saves the chosen lyric under the
 * playing song's name before asking the player to load it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchLyricPicScreenTest {

    @Rule
    public final MusicServiceRule mMusic = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void chosenLyricIsSavedForThePlayingSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's folders on the card, made by the splash screen at start
        LocalController.checkSdcardFolder();
        Intent it = new Intent(app, SearchLyricPicActivity.class)
                .putExtra("NewSongName", "Moonlight")
                .putExtra("NewArtistName", "Chen Yu")
                .putExtra("AlbumName", "Nights")
                .putExtra("SongName", "moon")
                .putExtra("ArtistName", "chen")
                .putExtra("SongPath", new File(Environment.getExternalStorageDirectory(),
                        "music/moon.mp3").getPath());
        SearchLyricPicActivity page = Robolectric.buildActivity(SearchLyricPicActivity.class, it)
                .setup().get();
        final ViewGroup lyrics = (ViewGroup) page.findViewById(R.id.lyric_container);
        long end = System.currentTimeMillis() + 10000;
        while (lyrics.getChildCount() == 0) {
            assertTrue("no lyric listed", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // "no lyric" first, then the one found; the cover and the singer's picture
        assertEquals(2, lyrics.getChildCount());
        assertEquals("共1首歌词", ((TextView) page.findViewById(R.id.lyric_count)).getText().toString());
        assertEquals("共2张图片", ((TextView) page.findViewById(R.id.pic_count)).getText().toString());
        assertEquals(3, ((GridView) page.findViewById(R.id.pic_grid)).getAdapter().getCount());
        // with lyrics and pictures found, neither "none found" text shows
        assertFalse(page.findViewById(R.id.no_lrc).isShown());
        assertFalse(page.findViewById(R.id.no_pic).isShown());

        lyrics.getChildAt(1).findViewById(R.id.tv).performClick();
        page.findViewById(R.id.dialog_text_save).performClick();
        assertTrue(page.isFinishing());
        File saved = new File(EnvironmentUtilities.getTingLyricPath(),
                LocalController.buildLyricName("moon", "chen") + ".lrc");
        assertTrue(saved.getPath(), saved.exists());
        boolean asked = false;
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            asked |= MusicPlayService.REFRESH_SEARCH_LRC.equals(sent.getAction());
        }
        assertTrue(asked);
    }
}
