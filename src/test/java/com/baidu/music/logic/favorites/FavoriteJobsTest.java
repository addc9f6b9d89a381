/*
 * Exercises the favourites controller end to end under Robolectric. It covers favouring songs,
 * reading the fav list and online lists back after the local cache is cleared, and signing in from
 * the login screen. It also covers caching a favourite offline, clearing that cache from the
 * settings screen, and deleting caches. Each test starts signed in as a fresh account through
 * signIn, which FavoriteRulesTest also calls on an instance. The controllers answer through
 * listeners, so await polls a condition while idling the main looper, and favour, favourites and
 * lists each wrap one call and block until its listener has fired.
 */
package com.baidu.music.logic.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.logic.download.DownloadJobsTest;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.user.UserInfoController;
import com.baidu.music.ui.cloud.controller.CloudCacheController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.sapi.LoginActivity;
import com.baidu.music.ui.setting.OfflineCacheSettingActivity;
import com.ixderex.mp3.oemc.android.Phone;
import com.ixderex.mp3.oemc.android.R;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.baidu.music.ui.favorites.FavoritesList;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Favourite songs on the account's cloud, through the favourites controller, against the stand-in
 * music service.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {

    /**
     * JUnit applies both rules around each test, before signIn runs.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Rule
    public final Phone phone = new Phone();

    /**
     * Set in signIn and used by favour, so signIn must run first, including when another test
     * class drives this one.
     */
    private Context mApp;

    @Before
    public void signIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The controllers are reset before the sign-in below.
        DownloadJobsTest.freshControllers();
        // the folders the app makes at start
        LocalController.checkSdcardFolder();
        // The bduss is made unique with System.nanoTime, so each test signs in as a new account
        // with no favourites left by another test.
        LoginHelper.getInstance(mApp).handleLoginInfo("bduss-fav-" + System.nanoTime(), "ptoken", "stoken",
                "listener", "77");
    }

    /**
     * Polls up to 500 times, each time running main-looper tasks due within 20 ms and then
     * sleeping 20 ms, so the wait gives up after about 10 s of sleep. The final check fails the
     * test with "timed out" if the condition still does not hold.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling lets tasks posted to the main looper run, so listeners delivered on the main
            // thread can fire while the test thread waits.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The favourite songs as the fav list reads them: the cached rows, then the cloud's merge. */
    static ArrayList<FavoriteSong> favourites(Context context) throws InterruptedException {
        final AtomicReference<ArrayList<FavoriteSong>> got = new AtomicReference<>();
        // Counts deliveries. onError sets it to 99 so the wait also ends on failure, in which case
        // got stays null.
        final AtomicReference<Integer> calls = new AtomicReference<>(0);
        new FavoriteController(context).getFavoritesSongs(FavoriteController.TYPE_FAVORITES_SONGS,
                FavoriteController.FAVORITES_SONGS_LIST_ID, new FavoriteController.OnGetFavoritesSongsListener() {
                    public void onGetFavoritesSongs(int type, int listId, ArrayList<FavoriteSong> songs) {
                        got.set(songs);
                        calls.set(calls.get() + 1);
                    }

                    public void onError(int errorCode) {
                        calls.set(99);
                    }
                });
        // Waits for the first delivery, then sleeps 300 ms so a later delivery can replace got;
        // the last list seen is returned.
        await(() -> calls.get() > 0);
        Thread.sleep(300);
        return got.get();
    }

    /**
     * Favours one song with only id, title and artist set, and fails unless the listener reports
     * success. An error is stored as "error <code>" so the failed assertion shows the code.
     */
    public void favour(long id, String title) throws InterruptedException {
        BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
        bmmf.mId_1 = id;
        bmmf.mTrackName = title;
        bmmf.mArtistName = "Lena Hart";
        final AtomicReference<String> added = new AtomicReference<>();
        new FavoriteController(mApp).addSongToFavorites(bmmf, new FavoriteController.OnAddFavoriteListener() {
            public void onAddSuccess(int type, int listid) {
                added.set("ok");
            }

            public void onError(int errorCode) {
                added.set("error " + errorCode);
            }
        });
        await(() -> added.get() != null);
        assertEquals("ok", added.get());
    }

    @Test
    public void aFavouredSongIsOnTheCloudAfterARestart() throws Exception {
        favour(3005, "Harbour Lights");
        // Right after favour while signed in, the song is recorded as in the cloud.
        assertTrue(FavoriteController.isInCloud(mApp, 3005));

        // a restart on a phone that lost its cache: the list comes back from the cloud
        FavoriteController.clearUserFavoriteData(mApp);
        // The clear completes asynchronously, so the test waits for the record to go before
        // reading the list.
        await(() -> !FavoriteController.isInCloud(mApp, 3005));
        // Reading the favourites fetches the cloud songs, which restores the record checked on the
        // last line.
        ArrayList<FavoriteSong> songs = favourites(mApp);
        assertEquals(1, songs.size());
        assertEquals(3005, songs.get(0).songId);
        assertEquals("Harbour Lights", songs.get(0).title);
        assertTrue(FavoriteController.isInCloud(mApp, 3005));
    }

    @Test
    public void anAccountKeepsItsFavouritesAndItsNameAcrossSignIns() throws Exception {
        signInAs("yuefan");
        favour(3007, "Moonlight");
        // Logs out and signs in again under the same name, so the favourite must come back from
        // the account itself.
        LoginHelper.getInstance(mApp).logout(false);
        signInAs("yuefan");

        // With the local data cleared, the one song can only come from the account's cloud.
        FavoriteController.clearUserFavoriteData(mApp);
        ArrayList<FavoriteSong> songs = favourites(mApp);
        assertEquals(1, songs.size());
        assertEquals(3007, songs.get(0).songId);
        // the service's user info gives the account's own name, which the header shows
        assertEquals("yuefan", UserInfoController.getInstance().getUserInfo().mNickName);
        // The name is stored in preferences too, not only in the controller's user info.
        assertEquals("yuefan", PreferencesController.getPreferences(mApp).getUserName());
    }

    /** Signs in from the login screen. */
    private static void signInAs(String name) throws InterruptedException {
        // setup() takes the activity through create, start and resume so its views exist before
        // the fields are filled and login is clicked.
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.login).performClick();
        // The wait ends when the login screen finishes itself.
        await(() -> login.isFinishing());
    }

    @Test
    public void aFavouriteIsCachedOfflineAndTheCacheCleared() throws Exception {
        favour(3006, "Slow Tide");
        final AtomicReference<String> cached = new AtomicReference<>();
        // Only a STATUS_SUCCESS update records the path, so any earlier status updates are
        // ignored.
        CloudCacheController.getInstance(mApp).insertFavCache(new long[] { 3006 }, 1, -1L,
                new CloudCacheController.CloudCacheStatusCallback() {
                    public void onStatusUpdate(long songId, String path, int status) {
                        if (status == CloudCacheController.STATUS_SUCCESS) {
                            cached.set(path);
                        }
                    }
                });
        await(() -> cached.get() != null);
        File file = new File(cached.get());
        assertTrue(file.exists());
        // The cached file must lie under the offline caching folder; comparing File paths keeps
        // the separators consistent.
        assertTrue(file.getPath().startsWith(new File(com.baidu.music.common.utils.EnvironmentUtilities
                .getTingOfflineCachingPath()).getPath()));
        // The offline controller maps the song id to that same path and counts exactly one cached
        // song.
        assertEquals(file.getPath(), OfflineCachingController.getInstance(mApp).getCachePathById(3006));
        assertEquals(1, OfflineCachingController.getOfflineCachedNum());

        // the cache setting screen: tick the cloud favourites' cache, confirm, and confirm again
        OfflineCacheSettingActivity screen = Robolectric.buildActivity(OfflineCacheSettingActivity.class).setup().get();
        screen.findViewById(R.id.cache_cloud_fav_remove_layout).performClick();
        screen.findViewById(R.id.dialog_text_sure).performClick();
        // getLatestDialog returns the last dialog shown, so it must be read after the click that
        // opens the confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_text_save).performClick();
        // The screen finishing and the file going away are awaited separately, since the deletion
        // may end later.
        await(() -> screen.isFinishing());
        await(() -> !file.exists());
        assertEquals(0, OfflineCachingController.getOfflineCachedNum());
    }

    @Test
    public void deletingUnfinishedCachesTellsTheCallerOfEachSong() throws Exception {
        // A synchronized list, since callbacks may come from other threads while await reads its
        // size.
        final List<String> told = Collections.synchronizedList(new ArrayList<String>());
        CloudCacheController cache = CloudCacheController.getInstance(mApp);
        // These songs were not cached in this test, yet each is still reported, with status -1.
        cache.deleteFavCache(new ArrayList<Long>(Arrays.asList(3006L, 3007L)), 2, 5L,
                (songId, status) -> told.add(songId + "@" + status));
        await(() -> told.size() == 2);
        cache.delete(new ArrayList<Long>(Arrays.asList(3008L)), (songId, status) -> told.add(songId + "@" + status));
        await(() -> told.size() == 3);
        // Order matters: the first call must report its two songs in the order given, before the
        // single song of the second call.
        assertEquals(Arrays.asList("3006@-1", "3007@-1", "3008@-1"), told);
    }

    /**
     * Like favourites but for all lists: it returns after a 300 ms grace so a later delivery, if
     * any, replaces the first.
     */
    static ArrayList<FavoritesList> lists(Context context) throws InterruptedException {
        final AtomicReference<ArrayList<FavoritesList>> got = new AtomicReference<>();
        new FavoriteController(context).getAllFavoritesList(lists -> got.set(lists));
        await(() -> got.get() != null);
        Thread.sleep(300);
        return got.get();
    }

    @Test
    public void theFavouriteSongsEntryTakesTheCoverOnDiskInANewProcess() throws Exception {
        favour(3007, "Moonlight");
        // The large cover file name for the favoured song's artist, with null as the second part.
        // An empty file is enough for the path check.
        File cover = new File(MusicImageHelper.getMusicImagePath(),
                MusicImageHelper.formatLargeMusicImageFileName("Lena Hart", null));
        cover.getParentFile().mkdirs();
        cover.createNewFile();
        // a new process: no image loader until the Application's start; the lists are read on a worker
        MusicImageLoader.getInstance().release();
        ((Application) mApp).onCreate();
        assertEquals("file://" + cover.getCanonicalPath(), String.valueOf(lists(mApp).get(0).imageuri));
    }

    @Test
    public void aFavouriteListIsKeptOnTheCloudWithItsSongsUntilDeleted() throws Exception {
        // the list's add refreshes the tabs of the main screen
        Robolectric.buildActivity(UIMain.class).setup();
        // Songs carry only their ids; titles come back from the service, as the check on the
        // second song shows.
        ArrayList<BaiduMp3MusicFile> songs = new ArrayList<BaiduMp3MusicFile>();
        for (long id : new long[] { 3001, 3004 }) {
            BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
            bmmf.mId_1 = id;
            songs.add(bmmf);
        }
        final AtomicReference<int[]> added = new AtomicReference<>();
        // The two nulls fill optional arguments. onError stores the negated code so a failure
        // shows up as a wrong type in the assertion below.
        new FavoriteController(mApp).addListToFavorites("Road trip", songs, null, null,
                new FavoriteController.OnAddFavoriteListener() {
                    public void onAddSuccess(int type, int listid) {
                        added.set(new int[] { type, listid });
                    }

                    public void onError(int errorCode) {
                        added.set(new int[] { -errorCode, 0 });
                    }
                });
        await(() -> added.get() != null);
        assertEquals(FavoriteController.TYPE_FAVORITES_ONLINE_LIST_SONGS, added.get()[0]);
        // The id the cloud assigned to the list, used for every later lookup.
        int listid = added.get()[1];

        // after a restart that lost the cache, the list and its songs come from the cloud
        FavoriteController.clearUserFavoriteData(mApp);
        // Gives the asynchronous clear time to run; no condition is awaited here.
        Thread.sleep(200);
        ArrayList<FavoritesList> all = lists(mApp);
        // The saved list comes second, after the favourite songs entry at index 0.
        assertEquals(2, all.size());
        assertEquals("Road trip", all.get(1).title);
        assertEquals(listid, all.get(1).listid);
        final AtomicReference<ArrayList<FavoriteSong>> inList = new AtomicReference<>();
        // The listener may first be called with a null or empty list, so only a non-empty result
        // ends the wait.
        new FavoriteController(mApp).getFavoritesSongs(FavoriteController.TYPE_FAVORITES_ONLINE_LIST_SONGS, listid,
                new FavoriteController.OnGetFavoritesSongsListener() {
                    public void onGetFavoritesSongs(int type, int listId, ArrayList<FavoriteSong> s) {
                        if (s != null && !s.isEmpty()) {
                            inList.set(s);
                        }
                    }

                    public void onError(int errorCode) {
                    }
                });
        await(() -> inList.get() != null);
        assertEquals("Paper Boats", inList.get().get(1).title);

        final AtomicReference<Integer> deleted = new AtomicReference<>();
        // onError records -1, so a failure fails the id assertion instead of timing out the wait.
        new FavoriteController(mApp).deleteList(FavoriteController.TYPE_FAVORITES_ONLINE_LIST_SONGS, listid, true,
                new FavoriteController.OnDeleteFavoritesListListener() {
                    public void onDeleteSuccess(int type, int id) {
                        deleted.set(id);
                    }

                    public void onError(int errorCode) {
                        deleted.set(-1);
                    }
                });
        await(() -> deleted.get() != null);
        assertEquals(listid, deleted.get().intValue());
        // After the delete, only the entry at index 0 is left.
        assertEquals(1, lists(mApp).size());
    }
}
