/*
 * Checks the favourites parts of the My music tab of the home activity, with the music service
 * rule and the Phone rule active for every test. Before each test, a FavoriteJobsTest instance
 * signs the account in. The songs passed to its favour method are the ones the tests then expect
 * to see listed. Each test builds UIMain, opens the tab through favouriteSongsRow, and reads the
 * texts on screen: the favourite songs count line and its fav page, the manage button of the
 * created lists, and the count line after a song's cache completes.
 */
package com.baidu.music.ui.favorites;

import static com.baidu.music.ui.OnScreen.rowShowing;
import static com.baidu.music.ui.OnScreen.settle;
import static com.baidu.music.ui.OnScreen.texts;
import static com.baidu.music.ui.OnScreen.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;

import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.favorites.FavoriteJobsTest;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.ViewManager;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * My music's favourite lists against the stand-in music service: the favourite songs row counts
 * the account's cloud songs and opens the fav page that lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavScreensTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    /**
     * A plain instance of another test class, used only for its sign-in and favour helpers. JUnit
     * does not run it as a test here.
     */
    private final FavoriteJobsTest mJobs = new FavoriteJobsTest();

    @Before
    public void signIn() throws Exception {
        mJobs.signIn();
    }

    @Test
    public void theFavouriteSongsRowCountsTheCloudSongsAndOpensThem() throws Exception {
        mJobs.favour(3007, "Moonlight");
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        View row = favouriteSongsRow(ui);
        // one song on the cloud, none of it cached yet
        List<String> shown = texts(row);
        // The expected line formats my_fav_total_cache with 1 and 0: one song, none cached.
        // Passing shown.toString() as the message prints every text on the row if the check fails.
        assertTrue(shown.toString(), shown.contains(String.format(ui.getString(R.string.my_fav_total_cache), 1, 0)));

        row.findViewById(R.id.mm_item_content).performClick();
        List<String> page = new ArrayList<String>();
        // The page loads after the click, so the decor view's texts are read again on each of up
        // to 40 settle rounds, stopping early once Moonlight appears.
        for (int i = 0; i < 40 && !page.contains("Moonlight"); i++) {
            settle(ui);
            page = texts(ui.getWindow().getDecorView());
        }
        assertTrue(ViewManager.getInstance().getCurrentFragment() instanceof FavFragment);
        assertTrue(page.toString(), page.contains("Moonlight"));
        // the title bar, down to its play button, is above the songs
        View fav = ViewManager.getInstance().getCurrentFragment().getView();
        // The play-all button must end at or above the top of the song list, so the two do not
        // overlap.
        assertTrue(fav.findViewById(R.id.btn_play_all).getBottom() <= fav.findViewById(R.id.song_list).getTop());
        // a song's arrow has a size and opens its menu
        View arrow = rowShowing(fav, "Moonlight").findViewById(R.id.action_container);
        assertTrue(arrow.getWidth() > 0 && arrow.getHeight() > 0);
        arrow.performClick();
        // Robolectric's shadow application keeps the most recent popup window. Its content must
        // include the download item.
        assertTrue(texts(shadowOf(ui.getApplication()).getLatestPopupWindow().getContentView())
                .contains(ui.getString(R.string.popup_item_download)));
    }

    @Test
    public void theFirstTapOnManageEditsTheCreatedLists() {
        // The playlist row goes straight into the provider, with date_added in seconds.
        ContentValues list = new ContentValues();
        list.put("name", "Morning");
        list.put("date_added", System.currentTimeMillis() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(TingMp3DB.PlaylistColumns.getContentUri(), list);
        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        // Called only to open the My music tab. The returned row is not used.
        favouriteSongsRow(ui);
        waitForRow(ui, "Morning");
        // Finds the manage button on the created-lists row. After the first tap, its text must
        // read my_fav_allready.
        Button manage = (Button) rowShowing(ui.getWindow().getDecorView(), ui.getString(R.string.my_create_list))
                .findViewById(R.id.mm_item_manager);
        manage.performClick();
        assertEquals(ui.getString(R.string.my_fav_allready), manage.getText().toString());
    }

    @Test
    public void aFullyCachedFavouriteListShowsItsCountOnMyMusic() throws Exception {
        mJobs.favour(3006, "Slow Tide");
        final AtomicReference<String> cached = new AtomicReference<String>();
        // Starts a cache of song 3006. The callback records the path only for STATUS_SUCCESS, so
        // cached stays null on any other status.
        CloudCacheController.getInstance(RuntimeEnvironment.getApplication()).insertFavCache(new long[] { 3006 }, 1,
                -1L, new CloudCacheController.CloudCacheStatusCallback() {
                    public void onStatusUpdate(long songId, String path, int status) {
                        if (status == CloudCacheController.STATUS_SUCCESS) {
                            cached.set(path);
                        }
                    }
                });
        // At most 250 rounds. Each round runs main-looper work due within 20 ms, then sleeps 20 ms
        // so work on other threads can go on, which gives about 5 s of sleep in all.
        for (int i = 0; i < 250 && cached.get() == null; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertNotNull(cached.get());

        UIMain ui = Robolectric.buildActivity(UIMain.class).setup().get();
        View row = favouriteSongsRow(ui);
        // the one song, all of it cached
        List<String> shown = texts(row);
        // The expected line is fixed text around the count 1, and must appear among the row's
        // texts.
        assertTrue(shown.toString(), shown.contains("\u5171" + 1 + "\u9996\uff0c\u5df2\u5168\u90e8\u7f13\u5b58"));
    }

    /** My music's favourite songs row, once the tab shows it. */
    private static View favouriteSongsRow(UIMain ui) {
        // Settles the home screen, taps the My music tab, and waits for the row with the fixed
        // favourite-songs title. assertNotNull makes a missing row fail here rather than later in
        // the caller.
        settle(ui);
        ui.findViewById(R.id.tab_my_music_lay).performClick();
        View row = waitForRow(ui, "\u6211\u6536\u85cf\u7684\u5355\u66f2");
        assertNotNull(row);
        return row;
    }
}
