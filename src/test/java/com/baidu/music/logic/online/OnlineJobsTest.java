/*
 * Runs the controllers behind the recommendation, ranking, search, playback and update-check
 * screens against the rule's music service. Asynchronous replies are caught in AtomicReferences,
 * and the package-private await helper drives the Robolectric main looper until they arrive.
 * OnlineCatalogueJobsTest and OnlineRulesTest use the same await. Playback is checked through the
 * cache file the player writes, and the update check through the map that KirinAgent fills.
 */
package com.baidu.music.logic.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.kirin.KirinAgent;
import com.baidu.kirin.objects.KirinCheckState;
import com.baidu.music.common.player.OnlinePlayer;
import com.baidu.music.common.player.Song;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.goodvoice.model.GoodVoiceListModel;
import com.baidu.music.logic.model.OnlineGedanHotList;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.model.RankDetailList;
import com.baidu.music.logic.model.RankList;
import com.musicapp.stub.MusicServiceRule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The online jobs through the controllers the screens call, against the stand-in music service.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

    /**
     * Every request in these tests goes to the service this rule runs.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * Runs up to 500 rounds of idling the main looper and then sleeping 20 ms, so the condition
     * has at least 500 × 20 ms = 10 s to become true. Idling the looper lets callbacks posted to
     * the main thread run. If the condition is still false, the test fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void recommendationsComeFromTheCatalogue() throws Exception {
        final AtomicReference<List<OnlineRecmdDaily>> daily = new AtomicReference<>();
        final AtomicReference<AlbumList> albums = new AtomicReference<>();
        final AtomicReference<OnlineGedanHotList> hot = new AtomicReference<>();
        // The good-voice callback and the error callback do nothing, so an error leaves its
        // reference null and the await below ends with "timed out".
        OnlineRecommendController.RecommendDataListener listener = new OnlineRecommendController.RecommendDataListener() {
            public void onGetDailyRecommendList(List<OnlineRecmdDaily> list) { daily.set(list); }
            public void onGetAlbumRecommendList(AlbumList list) { albums.set(list); }
            public void onGetGoodVoiceEntrance(GoodVoiceListModel model) { }
            public void onGetTopicRecommendList(OnlineGedanHotList list) { hot.set(list); }
            public void onError(int error) { }
        };
        // The three requests share one listener and are all issued before a single await, which
        // waits for all three replies.
        OnlineRecommendController controller = OnlineRecommendController.getInstance(RuntimeEnvironment.getApplication());
        controller.getRecmmendDaily(listener);
        controller.getRecommendAlbum(listener);
        controller.getDanHot(listener);
        await(() -> daily.get() != null && albums.get() != null && hot.get() != null);

        assertEquals(6, daily.get().size());
        assertEquals("Coffee and Mornings", daily.get().get(0).title);
        // Index 2 of the daily list holds an entry whose title is the singer's name, so daily
        // items are not all song titles.
        assertEquals("Chen Yu", daily.get().get(2).title);
        assertEquals(3, albums.get().getItems().size());
        assertEquals("Moon over the River", albums.get().getItems().get(2).mTitle);
        assertEquals(3, hot.get().getLists().size());
    }

    @Test
    public void rankListOpensWithItsSongs() throws Exception {
        OnlineRankListDataController controller = OnlineRankListDataController.getInstance(RuntimeEnvironment.getApplication());
        final AtomicReference<List<RankList.RankListItem>> lists = new AtomicReference<>();
        controller.getList(new OnlineRankListDataController.OnGetListListener() {
            public void onGetList(List<RankList.RankListItem> list) { lists.set(list); }
            // An error stores an empty list, so the wait ends and the size check fails with an
            // expected-3 message.
            public void onError(int error) { lists.set(new ArrayList<RankList.RankListItem>()); }
        });
        await(() -> lists.get() != null);
        assertEquals(3, lists.get().size());
        assertEquals("Hot Songs", lists.get().get(1).name);

        final AtomicReference<RankDetailList> detail = new AtomicReference<>();
        // The detail is requested with the id of the second ranking ("Hot Songs"), at offset 0 and
        // page size 20.
        controller.getDetail(lists.get().get(1).id, 0, 20, new OnlineRankListDataController.OnGetDetailListener() {
            public void onGetDetail(RankDetailList d) { detail.set(d); }
            public void onError(int error) { detail.set(new RankDetailList()); }
        });
        await(() -> detail.get() != null);
        assertEquals(6, detail.get().list.size());
        assertEquals("Moonlight", detail.get().list.get(0).title);
        assertEquals("Chen Yu", detail.get().list.get(0).author);
    }

    @Test
    public void searchForAWordOfATitleListsTheSong() throws Exception {
        final AtomicReference<List<BaiduMp3MusicFile>> found = new AtomicReference<>();
        // Starts at -2, a value the reply is not expected to give, so a callback that never writes
        // the count fails the assertEquals(1, ...) below.
        final int[] total = {-2};
        OnlineSearchController.getSearchResult("lantern", false, 0, 30, (query, count, list) -> {
            total[0] = count;
            // A null list becomes an empty one so that the await still ends; the contains check
            // then fails and prints the empty titles.
            found.set(list == null ? new ArrayList<BaiduMp3MusicFile>() : list);
        });
        await(() -> found.get() != null);
        assertEquals(1, total[0]);
        List<String> titles = new ArrayList<>();
        for (BaiduMp3MusicFile f : found.get()) {
            titles.add(f.mTrackName);
        }
        assertTrue(titles.toString(), titles.contains("Lantern Night"));
    }

    @Test
    public void songPlaysStreamedFromTheService() throws Exception {
        OnlinePlayer player = new OnlinePlayer(RuntimeEnvironment.getApplication());
        Song song = new Song();
        song.songId = 3007;
        song.songName = "Moonlight";
        // The player is reset before the data source is set; the song is then looked up by songId
        // 3007.
        player.reset(0);
        player.setDataSource(song);
        player.start();
        // prepared and playing: the whole file came from the service and the decoder took it
        await(() -> player.isPrepared() && player.isPlaying());
        // 100 means the whole stream has been downloaded.
        assertEquals(100, player.getLoadingProgress());
        // The cache file is named by the song id plus ".cache" under CACHE_PATH, and it must be
        // the same length as the audio file the service sends.
        assertEquals(new File("stubs/resources/audio/yueguang.mp3").length(),
                new File(OnlinePlayer.CACHE_PATH + "3007.cache").length());
        // Releases the player so that it does not keep running into later tests.
        player.release();
    }

    @Test
    public void updateCheckFindsTheNewerVersionTheServiceHolds() {
        // checkUpdate fills this map with the details of the release it found, under the keys
        // "version" and "appurl".
        HashMap<String, String> info = new HashMap<>();
        assertEquals(KirinCheckState.NEWER_VERSION_FOUND,
                KirinAgent.checkUpdate(RuntimeEnvironment.getApplication(), false, info));
        assertEquals("4.4.0", info.get("version"));
        assertEquals("http://downloads.example/apk/Music_App_4.4.0.apk", info.get("appurl"));
    }
}
