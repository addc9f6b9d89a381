/*
 * Tests Song's identity rules, its filling from a local media cursor and from a BaiduMp3MusicFile,
 * the reverse conversion, and Java serialization of a song list. Equality depends on type: type 2
 * songs compare by dbId and type 1 songs by songId. A type 1 and a type 2 song with the same ids
 * differ.
 */
package com.baidu.music.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.baidu.music.logic.model.BaiduMp3MusicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTest {

    /**
     * Sets only the three fields that equality looks at.
     */
    private static Song song(int type, long songId, long dbId) {
        Song s = new Song();
        s.type = type;
        s.songId = songId;
        s.dbId = dbId;
        return s;
    }

    @Test
    public void localSongsMatchByRowOnlineSongsById() {
        // Type 2 ignores songId: the same row 7 means equal even with songIds 1 and 2.
        assertEquals(song(2, 1, 7), song(2, 2, 7));
        assertNotEquals(song(2, 1, 7), song(2, 1, 8));
        // Type 1 ignores dbId: the same songId 5 means equal across rows 7 and 8.
        assertEquals(song(1, 5, 7), song(1, 5, 8));
        assertNotEquals(song(1, 5, 7), song(1, 6, 7));
        assertNotEquals(song(1, 5, 7), song(2, 5, 7));
        // hashCode must follow the same rule as equals, or hashed collections would treat equal
        // songs as different.
        assertEquals(song(2, 1, 7).hashCode(), song(2, 2, 7).hashCode());
        // List equality compares element by element with Song.equals, so the type rule carries
        // over to whole lists.
        assertTrue(new ArrayList<Song>(Arrays.asList(song(1, 5, 0), song(2, 0, 3)))
                .equals(Arrays.asList(song(1, 5, 9), song(2, 4, 3))));
    }

    @Test
    public void localCursorRowMakesALocalSongAndKeepsItsList() {
        // Column names the local-cursor reader looks up.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "duration", "artist",
                "album", "_size", "have_high", "all_rates", "song_id", "_data",
                "replay_gain_level"});
        // replay_gain_level is an empty string here, and the assertion below expects the level
        // Song uses when that column is empty.
        c.addRow(new Object[] {12L, "Moonlight", 215L, "Singer", "Album", 4000L, 2, "128,320",
                777L, "/sdcard/music/moonlight.mp3", ""});
        c.moveToFirst();
        Song s = new Song();
        // Set before reading to show that the cursor does not overwrite from.
        s.from = "la";
        s.updateSongInfoFromLoaclCursor(c);
        c.close();
        // A local row makes the song type 2, with dbId taken from _id and songId from song_id.
        assertEquals(2, s.type);
        assertEquals(12, s.dbId);
        assertEquals(777, s.songId);
        assertEquals("Moonlight", s.songName);
        assertEquals("/sdcard/music/moonlight.mp3", s.path);
        assertEquals(215, s.duration);
        assertEquals(2, s.haveHigh);
        assertEquals("128,320", s.allRates);
        assertEquals(1.77, s.replayGainLevel, 0.0001);
        assertEquals("la", s.from);
    }

    @Test
    public void musicFileRoundTripAndSavedPlaylist() throws Exception {
        BaiduMp3MusicFile f = new BaiduMp3MusicFile();
        f.mId_1 = 88;
        f.mTrackName = "Track";
        f.mArtistName = "Artist";
        f.mAlbumName = "Album";
        f.mHaveHigh = 2;
        f.mAllRates = "128,320";
        f.mFrom = "top";
        Song s = new Song();
        // type, from and path are set first to see which ones updateInfoFrom keeps: from is
        // replaced by the file's mFrom while path stays.
        s.type = 1;
        s.from = "kept";
        s.path = "/cache/88.mp3";
        s.updateInfoFrom(f);
        assertEquals(88, s.songId);
        assertEquals("top", s.from);
        assertEquals("/cache/88.mp3", s.path);
        BaiduMp3MusicFile back = s.generateBaiduMp3MusicFile();
        assertEquals(88, back.mId_1);
        assertEquals("Track", back.mTrackName);
        assertEquals(2, back.mHaveHigh);

        // Writing the whole ArrayList needs Song and its fields to be Serializable; the copy read
        // back is a new object equal by songId.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new ArrayList<Song>(Arrays.asList(s)));
        out.close();
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                .readObject();
        Song copy = ((ArrayList<Song>) read).get(0);
        assertEquals(s, copy);
        assertEquals("Artist", copy.artistName);
        assertFalse(copy == s);
    }
}
