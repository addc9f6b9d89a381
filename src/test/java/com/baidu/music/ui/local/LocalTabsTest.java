/*
 * Tests the local library screens by writing song rows straight into the app's music info provider
 * and then reading the texts the screens show. setUp inserts three songs and builds a bare
 * FragmentActivity. show swaps a fragment into that activity's content view and waits for its list
 * rows. Other tests build UIMain or EditActivity and wait with settle, waitForRow or waitForRows.
 * Deletes and playlist changes are checked by reading the provider back through songIds and
 * memberTitles. The later tests call adapter methods directly for sort order, index sections and
 * pager tabs.
 */
package com.baidu.music.ui.local;

import static com.baidu.music.ui.OnScreen.rowShowing;
import static com.baidu.music.ui.OnScreen.settle;
import static com.baidu.music.ui.OnScreen.showsArt;
import static com.baidu.music.ui.OnScreen.tapMenuItem;
import static com.baidu.music.ui.OnScreen.texts;
import static com.baidu.music.ui.OnScreen.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.local.adapter.LocalAllSongsCursorAdapter;
import com.baidu.music.ui.local.list.LocalListFragment;
import com.baidu.music.ui.local.adapter.LocalMainPagerAdapter;
import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The local music screens over a library of three songs: the scan page finds tagged files and the
 * tabs list songs by title, artists, albums and folders; the local pane of the home screen shows
 * them, a tap plays through the service and an artist row opens the artist's songs; a playlist
 * page shows its songs, the add-songs screen fills a playlist and a drag in the edit screen moves
 * a member. Then the rules: the songs sort orders, the index bar sections and the order of the
 * pager's tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTabsTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Bare host activity for show and for the adapters. It is built in setUp after the songs are
     * inserted.
     */
    private FragmentActivity mActivity;

    @Before
    public void setUp() {
        // Inserted as b, a, c, which is not the title order the tests expect (Autumn, Blue Moon,
        // Cold Rain). Two songs by Anna on Nights sit in the pop folder, and one by Ben on Storms
        // sits in rock.
        addSong("/sdcard/music/pop/b.mp3", "Blue Moon", "Anna", "Nights");
        addSong("/sdcard/music/pop/a.mp3", "Autumn", "Anna", "Nights");
        addSong("/sdcard/music/rock/c.mp3", "Cold Rain", "Ben", "Storms");
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void tabsListTheLibrary() {
        // Titles must appear in ascending title order. indexOf returns -1 for a missing title, so
        // the first term rules out a missing Autumn.
        List<String> songs = texts(show(new LocalAllSongsFragment(null)));
        assertTrue(songs.toString(), songs.indexOf("Autumn") >= 0
                && songs.indexOf("Autumn") < songs.indexOf("Blue Moon")
                && songs.indexOf("Blue Moon") < songs.indexOf("Cold Rain"));

        List<String> artists = texts(show(new LocalArtistFragment(null)));
        // Besides both artist names, the list must hold the count label built from 2, which only
        // Anna's two songs produce.
        assertTrue(artists.toString(), artists.contains("Anna") && artists.contains("Ben")
                && artists.contains("2首"));

        List<String> albums = texts(show(new LocalAlbumFragment(null)));
        assertTrue(albums.toString(), albums.contains("Nights") && albums.contains("Storms"));

        List<String> folders = texts(show(new LocalFolderFragment(null)));
        // Folders are listed by the last part of save_path: pop and rock.
        assertTrue(folders.toString(), folders.contains("pop") && folders.contains("rock"));
    }

    @Test
    public void scanPageFindsTheTaggedFilesAndTheTabsListThem() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Waits up to 100 rounds, each running 100 ms of looper work and sleeping 20 ms, until the
        // finished view shows.
        scan.findViewById(R.id.start).performClick();
        for (int i = 0; i < 100 && !scan.findViewById(R.id.scan_finished).isShown(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The count label is compared as literal text and must carry 3.
        assertEquals("新增3", ((TextView) scan.findViewById(R.id.scanedcount)).getText().toString());

        // the library is rewritten after the page shows the count
        List<String> songs = texts(show(new LocalAllSongsFragment(null)));
        // The list is rebuilt each round because the library can change after the count is shown.
        // At most 100 rounds of 50 ms.
        for (int i = 0; i < 100 && !songs.contains("Morning Tone"); i++) {
            Thread.sleep(50);
            songs = texts(show(new LocalAllSongsFragment(null)));
        }
        assertTrue(songs.toString(), songs.contains("Morning Tone") && songs.contains("Evening Tone"));
        List<String> artists = texts(show(new LocalArtistFragment(null)));
        assertTrue(artists.toString(), artists.contains("Test Artist A")
                && artists.contains("Test Artist B"));
        List<String> albums = texts(show(new LocalAlbumFragment(null)));
        assertTrue(albums.toString(), albums.contains("Test Album"));
        List<String> folders = texts(show(new LocalFolderFragment(null)));
        assertTrue(folders.toString(), folders.contains("Music"));
    }

    @Test
    public void localPaneOfTheHomeScreenListsTheSongs() {
        UIMain ui = Robolectric.buildActivity(UIMain.class)
                .setup().get();
        settle(ui);
        // Taps the local music tab, then rereads the whole window's texts for up to 40 settle
        // rounds until the last title, Cold Rain, appears.
        ui.findViewById(R.id.tab_local_music).performClick();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 40 && !shown.contains("Cold Rain"); i++) {
            settle(ui);
            shown = texts(ui.getWindow().getDecorView());
        }
        // The total label is literal text built from 3, the number of setUp songs.
        assertTrue(shown.toString(), shown.contains("Autumn") && shown.contains("Blue Moon")
                && shown.contains("Cold Rain") && shown.contains("3首歌曲"));
    }

    @Test
    public void tappingASongOfTheSongsTabPlaysItThroughTheService() throws Exception {
        // Adds a fourth library row whose path is under external storage's Music folder.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/evening_tone.mp3");
        addSong(file.getAbsolutePath(), "Evening Tone", "Ben", "Tones");

        UIMain ui = Robolectric.buildActivity(UIMain.class)
                .setup().get();
        settle(ui);
        ui.findViewById(R.id.tab_local_music).performClick();
        View row = waitForRow(ui, "Evening Tone");
        // what a person taps holds the title, and the arrow with the row arrow's art
        assertNotNull(row.findViewById(R.id.local_list_item_name_container).findViewById(R.id.local_line1));
        // showsArt must find ic_playlist_hint on the arrow image inside the arrow container.
        assertTrue(showsArt((ImageView) row.findViewById(R.id.local_list_item_arrow_container)
                .findViewById(R.id.local_list_item_5_arrow), R.drawable.ic_playlist_hint));
        // The tap goes to the name container. The service is then given up to 10 settle rounds to
        // start.
        row.findViewById(R.id.local_list_item_name_container).performClick();
        MusicPlayService service = phone.service(MusicPlayService.class);
        for (int i = 0; i < 10 && !service.isPlaying(); i++) {
            settle(ui);
        }
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getAudioName());
    }

    @Test
    public void aSongSetAsRingtoneFromItsMenuIsThePhonesRingtone() {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/evening_tone.mp3");
        addSong(file.getAbsolutePath(), "Evening Tone", "Ben", "Tones");
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        ui.findViewById(R.id.tab_local_music).performClick();
        // Opens the song row's menu from its arrow, then taps the item whose text is
        // popup_item_set_ringtone.
        waitForRow(ui, "Evening Tone").findViewById(R.id.local_list_item_arrow_container).performClick();
        tapMenuItem(ui, ui.getString(R.string.popup_item_set_ringtone));
        // The song is looked up in MediaStore's external audio table by its _data path, not in the
        // app's provider. moveToFirst asserts that such a row exists by now.
        Cursor song = ui.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {file.getAbsolutePath()}, null);
        assertTrue(song.moveToFirst());
        // The default ringtone must be exactly the external audio content URI with that row's id
        // appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                song.getLong(0)),
                RingtoneManager.getActualDefaultRingtoneUri(ui, RingtoneManager.TYPE_RINGTONE));
        song.close();
    }

    @Test
    public void artistRowOpensTheSongsOfTheArtist() {
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        ui.findViewById(R.id.tab_local_music).performClick();
        settle(ui);
        // Switches to the artist tab, then waits for the row that shows both Ben and the one-song
        // label.
        ui.findViewById(R.id.local_artist).performClick();
        View row = waitForRow(ui, "Ben", "1首");
        // Tapping the file name opens the artist's page. Its texts are reread for up to 40 settle
        // rounds until the page's count label appears.
        row.findViewById(R.id.local_list_filename).performClick();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 40 && !shown.contains("1首歌曲"); i++) {
            settle(ui);
            shown = texts(ui.getWindow().getDecorView());
        }
        assertTrue(shown.toString(), shown.contains("Cold Rain") && shown.contains("1首歌曲"));
        // the song's row shows its title and artist, its menu stays closed
        View song = rowShowing(ui.getWindow().getDecorView(), "Cold Rain", "Ben");
        assertNotNull(song.findViewById(R.id.local_list_item_name_container).findViewById(R.id.local_list_item_2_line1));
        assertNotNull(song.findViewById(R.id.local_list_item_arrow_container).findViewById(R.id.local_list_item_2_arrow));
    }

    @Test
    public void artistPageThatOpenedEmptyShowsASongAddedLater() {
        // The page is shown for an artist, Dora, who has no songs yet. Its list starts with no
        // rows.
        LocalSongListFragment page = LocalSongListFragment.newInstance(
                LocalSongListFragment.TYPE_ARTIST, "Dora");
        ListView list = show(page);
        addSong("/sdcard/music/jazz/d.mp3", "Dawn", "Dora", "Days");
        // The test calls the page's onPlayStateChange with this action and a null second argument.
        // It expects the list to pick up the row added just before.
        page.onPlayStateChange("com.ixderex.mp3.playinfo_changed", null);
        waitForRows(list);
        // The list must be visible again, not left hidden from its empty start.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(texts(list).toString(), texts(list).contains("Dawn"));
    }

    @Test
    public void playlistPageShowsItsSongs() {
        ContentResolver res = RuntimeEnvironment.getApplication().getContentResolver();
        // The new playlist's id is the last path segment of the URI returned by the insert.
        long playlistId = Long.parseLong(res.insert(TingMp3DB.PlaylistColumns.getContentUri(),
                playlistValues("Morning")).getLastPathSegment());
        // Adds all three setUp songs to the playlist.
        new LocalPlaylistController(RuntimeEnvironment.getApplication())
                .addToPlaylist(RuntimeEnvironment.getApplication(), songIds(), playlistId);
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        // The page is shown through the home activity's onShow, not the bare host, so the test
        // sees it inside UIMain.
        ui.onShow(LocalListFragment.newInstance((int) playlistId,
                "Morning"), false, null);
        View row = waitForRow(ui, "Blue Moon");
        List<String> shown = texts(ui.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Autumn") && shown.contains("Cold Rain")
                && shown.contains("Morning"));
    }

    @Test
    public void playingAPlaylistFromItsPageShowsThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), "Music/evening_tone.mp3");
        addSong(file.getAbsolutePath(), "Evening Tone", "Ben", "Tones");
        long playlistId = Long.parseLong(app.getContentResolver().insert(
                TingMp3DB.PlaylistColumns.getContentUri(), playlistValues("Tones")).getLastPathSegment());
        // songIds is sorted by title_key: autumn, blue moon, cold rain, evening tone. Index 3 is
        // therefore Evening Tone, the only member of this playlist.
        new LocalPlaylistController(app).addToPlaylist(app, new long[] {songIds()[3]}, playlistId);
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        settle(ui);
        LocalListFragment page = LocalListFragment.newInstance((int) playlistId, "Tones");
        ui.onShow(page, false, null);
        waitForRow(ui, "Evening Tone");
        // the list's shuffle play: the songs play from a worker thread, then the player slides up
        page.getView().findViewById(R.id.header_random_play_text).performClick();
        // Up to 20 settle rounds for the player to show.
        for (int i = 0; i < 20 && !ui.isPlayerShowing(); i++) {
            settle(ui);
        }
        assertTrue(ui.isPlayerShowing());
        assertEquals("Evening Tone", phone.service(MusicPlayService.class).getAudioName());
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the bitmap read below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deleteDialogTextStandsOutFromItsPanel() {
        Intent intent = new Intent().putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ListView rows = (ListView) edit.findViewById(R.id.local_edit_list);
        waitForRows(rows);
        // Checks the first row, so that delete has something to ask about.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        edit.findViewById(R.id.local_edit_delete).performClick();
        // Idling the main looper lets the delete dialog show before it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup panel = (ViewGroup) dialog.getWindow().getDecorView();
        // Draws the dialog's whole decor view into a bitmap the same size as the panel.
        Bitmap shot = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(shot));
        TextView message = (TextView) dialog.findViewById(R.id.dialog_text_message);
        Rect at = new Rect();
        message.getDrawingRect(at);
        // Moves the message's drawing rect into the panel's coordinates, so it can index pixels of
        // the panel bitmap.
        panel.offsetDescendantRectToMyCoords(message, at);
        // the panel beside the words, at the message's right end
        int ground = shot.getPixel(at.right - 2, at.centerY());
        // Text colour and the sampled background are compared on a 0–255 grey scale and must
        // differ by more than 100.
        assertTrue(Math.abs(grey(message.getCurrentTextColor()) - grey(ground)) > 100);
    }

    @Test
    public void bulkDeleteRemovesEveryCheckedSongAndCloses() {
        Intent intent = new Intent().putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ListView rows = (ListView) edit.findViewById(R.id.local_edit_list);
        waitForRows(rows);
        // rows are in title order: Autumn, Blue Moon, Cold Rain
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The second click is row 2, Cold Rain, which leaves Blue Moon unchecked.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        edit.findViewById(R.id.local_edit_delete).performClick();
        // Confirms in the dialog. The test then waits up to 100 settle rounds for the screen to
        // finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        for (int i = 0; i < 100 && !edit.isFinishing(); i++) {
            settle(edit);
        }
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.delete_sucess), ShadowToast.getTextOfLatestToast());
        // Of the three setUp songs, only the unchecked one remains.
        assertEquals(1, songIds().length);
    }

    @Test
    public void deletingTheUnknownAlbumDeletesItsSongs() throws Exception {
        // A fourth song whose album is stored as "<unknown>".
        addSong("/sdcard/music/pop/d.mp3", "Dawn", "Anna", "<unknown>");
        LocalAlbumFragment albums = new LocalAlbumFragment(null);
        // The album tab must show that album under a fixed label, checked as literal text.
        assertTrue(texts(show(albums)).contains("未知专辑"));
        // the row's menu hands the album's shown name to the delete
        Method delete = LocalAlbumFragment.class.getDeclaredMethod("deleteAllSongOfAlbum", String.class);
        delete.setAccessible(true);
        delete.invoke(albums, "未知专辑");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_save).performClick();
        // Three rows left means the fourth song was deleted. The shown label therefore led back to
        // the "<unknown>" album.
        assertEquals(3, songIds().length);
    }

    @Test
    public void songsSortByLetterOrByDateAdded() {
        ContentResolver res = RuntimeEnvironment.getApplication().getContentResolver();
        // date_added becomes 1000, 999 and 998 in this order. Blue Moon is newest, then Cold Rain,
        // then Autumn.
        String[] newestFirst = {"Blue Moon", "Cold Rain", "Autumn"};
        for (int i = 0; i < newestFirst.length; i++) {
            ContentValues v = new ContentValues();
            v.put("date_added", 1000 - i);
            res.update(TingMp3DB.MusicInfoColumns.getContentUri(), v, "title=?",
                    new String[] {newestFirst[i]});
        }
        // Sort type 1 under "allsongs_sort" is expected to give newest first. Type 0, set below,
        // is expected to give title order.
        PreferencesController.getPreferences(RuntimeEnvironment.getApplication())
                .setLocalSortType("allsongs_sort", 1);
        List<String> byDate = texts(show(new LocalAllSongsFragment(null)));
        assertTrue(byDate.toString(), byDate.indexOf("Blue Moon") < byDate.indexOf("Cold Rain")
                && byDate.indexOf("Cold Rain") < byDate.indexOf("Autumn"));

        PreferencesController.getPreferences(RuntimeEnvironment.getApplication())
                .setLocalSortType("allsongs_sort", 0);
        List<String> byLetter = texts(show(new LocalAllSongsFragment(null)));
        assertTrue(byLetter.toString(), byLetter.indexOf("Autumn") < byLetter.indexOf("Blue Moon")
                && byLetter.indexOf("Blue Moon") < byLetter.indexOf("Cold Rain"));
    }

    @Test
    public void indexBarSectionsFollowTheTitleLetters() {
        // The five rows have title_letter a, A, b, 1, c. The expected sections [A, B, #, C] show
        // that case is folded, that a and A share section A, and that the digit gets # in the
        // place it holds in cursor order.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "title_letter"});
        String[] letters = {"a", "A", "b", "1", "c"};
        for (int i = 0; i < letters.length; i++) {
            c.addRow(new Object[] {i, letters[i]});
        }
        LocalAllSongsCursorAdapter adapter = new LocalAllSongsCursorAdapter(mActivity, c, 0);
        adapter.updateSections(c);
        assertEquals("[A, B, #, C]", adapter.getSectionList().toString());
        // C starts at row 4. Row 1 (A) is in section 0, and row 3 (the digit) is in section 2,
        // which is #.
        assertEquals(4, adapter.getPositionForSection(adapter.getSectionNumber("C")));
        assertEquals(0, adapter.getSectionForPosition(1));
        assertEquals(2, adapter.getSectionForPosition(3));
    }

    @Test
    public void pagerHoldsTheFiveTabsInTabBarOrder() {
        // Built with the activity's fragment manager and a null second argument. clearFragment is
        // expected to bring the count from 5 down to 0.
        LocalMainPagerAdapter adapter = new LocalMainPagerAdapter(
                mActivity.getSupportFragmentManager(), null);
        assertEquals(5, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof LocalFavSongsFragment);
        assertTrue(adapter.getItem(1) instanceof LocalAllSongsFragment);
        assertTrue(adapter.getItem(2) instanceof LocalArtistFragment);
        assertTrue(adapter.getItem(3) instanceof LocalAlbumFragment);
        assertTrue(adapter.getItem(4) instanceof LocalFolderFragment);
        adapter.clearFragment();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void addSongsScreenPutsTheCheckedSongsIntoThePlaylist() {
        Uri list = RuntimeEnvironment.getApplication().getContentResolver().insert(
                TingMp3DB.PlaylistColumns.getContentUri(), playlistValues("Evening"));
        long playlistId = Long.parseLong(list.getLastPathSegment());
        // The add-songs screen takes the playlist id under "playlist_id" and starts with an empty
        // select_ids array, so no row begins checked.
        Intent intent = new Intent()
                .putExtra("local_edit_level", EditActivity.EDIT_SEARCH_SONGS)
                .putExtra("playlist_id", playlistId)
                .putExtra("playlist_name", "Evening")
                .putExtra("select_ids", new long[0]);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ListView songs = (ListView) edit.findViewById(R.id.add_to_playlist_list);
        waitForRows(songs);
        // Footer views are subtracted, so exactly the three setUp songs are listed.
        assertEquals(3, songs.getAdapter().getCount() - songs.getFooterViewsCount());
        // rows are in title order: Autumn, Blue Moon, Cold Rain
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        // Checks row 2, Cold Rain, in addition to row 0, Autumn.
        songs.performItemClick(songs.getChildAt(2), 2, 0);
        edit.findViewById(R.id.add_to_playlist_confirm).performClick();

        // Members are read in play_order, and only the two checked songs must be present.
        assertEquals("[Autumn, Cold Rain]", memberTitles(playlistId).toString());
    }

    @Test
    public void dragInTheEditScreenMovesThePlaylistMember() throws Exception {
        ContentResolver res = RuntimeEnvironment.getApplication().getContentResolver();
        long playlistId = Long.parseLong(res.insert(TingMp3DB.PlaylistColumns.getContentUri(),
                playlistValues("Night")).getLastPathSegment());
        // ids come in title order.
        long[] ids = songIds();
        new LocalPlaylistController(RuntimeEnvironment.getApplication())
                .addToPlaylist(RuntimeEnvironment.getApplication(), ids, playlistId);
        // Member order taken before the edit screen opens, read in play_order.
        List<String> before = memberTitles(playlistId);

        // The edit screen takes the playlist id under "playlist", not under "playlist_id" as the
        // add-songs screen does, together with edit_from 1.
        Intent intent = new Intent()
                .putExtra("local_edit_level", EditActivity.EDIT_EDIT_LIST)
                .putExtra("edit_from", 1)
                .putExtra("playlist", playlistId)
                .putExtra("playlist_name", "Night");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ListView rows = (ListView) edit.findViewById(R.id.local_edit_list);
        waitForRows(rows);
        assertEquals(3, rows.getAdapter().getCount());
        EditFragment fragment = (EditFragment) edit.getSupportFragmentManager()
                .findFragmentById(R.id.edit_container);
        // onDrop is private, so it is reached by reflection with the from and to rows.
        Method drop = EditFragment.class.getDeclaredMethod("onDrop", int.class, int.class);
        drop.setAccessible(true);
        // the edit list shows the members last added first; the first row goes to the bottom
        drop.invoke(fragment, 0, 2);

        List<String> after = memberTitles(playlistId);
        List<String> expected = new ArrayList<String>(before);
        // The member in play_order position 2 is expected to move to the front. For before = [X,
        // Y, Z], the expected list is [Z, X, Y].
        expected.add(0, expected.remove(2));
        assertEquals(expected, after);
    }

    /**
     * Weights red, green and blue 3, 6 and 1 in tenths, with integer division. White gives 255,
     * and pure red gives 765 / 10 = 76.
     */
    private static int grey(int colour) {
        return (Color.red(colour) * 3 + Color.green(colour) * 6 + Color.blue(colour)) / 10;
    }

    /**
     * Ids of all library rows ordered by title_key. The array is sized from getCount and filled by
     * moveToNext, and the cursor is closed before returning.
     */
    private static long[] songIds() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TingMp3DB.MusicInfoColumns.getContentUri(), new String[] {"_id"}, null, null,
                "title_key");
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
        }
        c.close();
        return ids;
    }

    /**
     * Titles of one playlist's members, read from that playlist's member URI in play_order.
     */
    private static List<String> memberTitles(long playlistId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TingMp3DB.PlaylistMemberColumns.getContentUri(playlistId),
                new String[] {"title"}, null, null, "play_order");
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }

    /**
     * Playlist row values: the name, and the current time in seconds as date_added.
     */
    private static ContentValues playlistValues(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("date_added", System.currentTimeMillis() / 1000);
        return v;
    }

    /**
     * Loops while the adapter is missing or holds nothing beyond headers and footers. It runs at
     * most 100 rounds of 50 ms of looper work plus a 20 ms sleep.
     */
    private static void waitForRows(ListView list) {
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount()
                <= list.getHeaderViewsCount() + list.getFooterViewsCount()); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        // Measures and lays the list out at exactly 480 by 4000 so that child rows exist for
        // getChildAt and texts. This runs even when the wait above ran out, and the caller's
        // assertions then fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /**
     * The key columns are lowercase copies, and title_letter is the title's first character.
     * save_path is the path up to its last '/', so "/sdcard/music/pop/b.mp3" gives
     * "/sdcard/music/pop". An empty title or a path without '/' makes substring throw.
     */
    private void addSong(String path, String title, String artist, String album) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("title", title);
        v.put("title_key", title.toLowerCase());
        v.put("title_letter", title.substring(0, 1));
        v.put("artist", artist);
        v.put("artist_key", artist.toLowerCase());
        v.put("album", album);
        v.put("album_key", album.toLowerCase());
        v.put("save_path", path.substring(0, path.lastIndexOf('/')));
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("data_from", 0);
        v.put("duration", 180000);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(TingMp3DB.MusicInfoColumns.getContentUri(), v);
    }

    /**
     * executePendingTransactions runs the replace at once, so getView is non-null on the next
     * line. waitForRows then waits for the list's rows and lays the list out.
     */
    private ListView show(Fragment fragment) {
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
        mActivity.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        waitForRows(list);
        return list;
    }
}
