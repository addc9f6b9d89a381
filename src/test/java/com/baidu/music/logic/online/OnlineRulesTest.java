/*
 * Checks the rules shared by the online requests against the rule's music service. Server status
 * codes in a reply become BaseObject error codes, while the raw code is kept as the native error
 * code. Offset-and-size paging works for rankings, and search counts pages from 0. Replies that
 * were cached are served again once the network is gone. Synchronous OnlineDataHelper calls and
 * asynchronous controller calls are both used; the latter wait through OnlineJobsTest.await.
 */
package com.baidu.music.logic.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.logic.download.DownloadDetailHelper;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.DownloadEntry;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.RankDetailList;
import com.baidu.music.logic.model.RankList;
import com.baidu.music.logic.model.SearchResult;
import com.musicapp.stub.MusicServiceRule;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the online jobs rest on, against the stand-in music service: how server error codes
 * are mapped, paging, and reuse of cached replies.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {

    /**
     * All requests here, including the error cases, are answered by the service this rule runs.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * The download-detail helper and the cache test need the application context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void serverErrorCodesAreMappedByParseSeverError() {
        // 22000 (success) becomes OK
        Album album = OnlineDataHelper.getAlbum(WebConfig.getGetAlbumUrl() + "&album_id=2003");
        // getErrorCode holds the mapped code and getNativeErrorCode the code the server sent, so a
        // success shows up as OK and 22000 at the same time.
        assertEquals(BaseObject.OK, album.getErrorCode());
        assertEquals(22000, album.getNativeErrorCode());
        assertEquals(3, album.getItems().size());

        // an unknown album: 22001 is not listed, so it becomes the unknown error
        Album missing = OnlineDataHelper.getAlbum(WebConfig.getGetAlbumUrl() + "&album_id=9999");
        assertEquals(BaseObject.ERROR_UNKNOWN_ERROR, missing.getErrorCode());
        // The native code of the failed album reads as SERVER_FAIL, while the mapped code falls
        // back to the unknown error.
        assertEquals(BaseObject.SERVER_FAIL, missing.getNativeErrorCode());

        // a song request without its id: 22005 becomes the invalid parameter error
        Music music = OnlineDataHelper.getMusic(WebConfig.getGetMusicUrl());
        // The music URL is sent without any song parameter, which produces the invalid-parameter
        // reply.
        assertEquals(BaseObject.ERROR_INVALID_PARAMETER, music.getErrorCode());

        // a song for sale keeps its charge code, and the reply's message reaches MusicCharge
        DownloadEntry charged = DownloadDetailHelper.getSongDownloadDetail(mContext, 3012, 0, false, false, 1);
        assertEquals(BaseObject.ERROR_MUSIC_CHARGED, charged.getErrorCode());
        assertEquals("This song is for sale.", charged.getMusicCharge().mMsg);
        DownloadEntry free = DownloadDetailHelper.getSongDownloadDetail(mContext, 3007, 0, false, false, 1);
        // For the free song 3007 the same call gives an available entry whose file link comes from
        // the reply.
        assertTrue(free.isAvailable());
        assertEquals("http://music.example/file/3007.mp3", free.getMusicFile().mFileLink);

        // favouriting without an account: 22452 passes through
        BaseObject fav = OnlineDataHelper.saveMusicToCloud(WebConfig.getUrlAddMusicToFavorites() + "&songId=3001");
        // No account is logged in during the test, so the favourite request returns the
        // not-logged-in code unchanged.
        assertEquals(BaseObject.ERROR_MUSIC_UNLOGIN_USER, fav.getErrorCode());
    }

    @Test
    public void pagesFollowOffsetAndSize() throws Exception {
        OnlineRankListDataController controller = OnlineRankListDataController.getInstance(mContext);
        // Ranking 1 is read in pages of five: page 0 covers offsets 0 to 4 and reports hasMore =
        // 1.
        RankDetailList first = rankPage(controller, 0);
        assertEquals(5, first.list.size());
        assertEquals("Last Train Home", first.list.get(0).title);
        assertEquals(Integer.valueOf(1), first.desc.hasMore);
        // Page 2 at size 5 starts at offset 10 and holds only two songs, so hasMore is 0 and the
        // list ends there.
        RankDetailList last = rankPage(controller, 2);
        assertEquals(2, last.list.size());
        assertEquals("Morning Light", last.list.get(1).title);
        assertEquals(Integer.valueOf(0), last.desc.hasMore);

        // the search counts pages from 0 and sends page_no from 1
        final AtomicReference<List<BaiduMp3MusicFile>> page = new AtomicReference<>();
        final int[] total = {0};
        // Page index 1 at size 4 asks for results 4 to 7 (sent as page_no 2). The total must be
        // above 8 so that this page can be full, and it must hold exactly 4 songs.
        OnlineSearchController.getSearchResult("o", false, 1, 4, (query, count, list) -> {
            total[0] = count;
            page.set(list);
        });
        OnlineJobsTest.await(() -> page.get() != null);
        assertTrue(total[0] > 8);
        assertEquals(4, page.get().size());
    }

    @Test
    public void aSearchReplyWithANullArtistAndAlbumKeepsItsSongs() {
        SearchResult result = new SearchResult();
        // The artist and album fields are JSON nulls; parsing must skip them and still read
        // song_list.
        result.parse("{\"song_list\":[{\"title\":\"Moonlight\"}],\"artist\":null,\"album\":null}");
        assertEquals(1, result.mItems.size());
        assertEquals("Moonlight", result.mItems.get(0).mTitle);
    }

    /**
     * Requests one page of ranking 1 at page size 5 and waits for it. An error callback throws at
     * once instead of leaving the wait to time out.
     */
    private static RankDetailList rankPage(OnlineRankListDataController controller, int page) throws Exception {
        final AtomicReference<RankDetailList> detail = new AtomicReference<>();
        controller.getDetail(1L, page, 5, new OnlineRankListDataController.OnGetDetailListener() {
            public void onGetDetail(RankDetailList d) { detail.set(d); }
            public void onError(int error) { throw new AssertionError("error " + error); }
        });
        OnlineJobsTest.await(() -> detail.get() != null);
        return detail.get();
    }

    @Test
    public void cachedRepliesAreReusedWithoutTheNetwork() {
        OnlineRankListDataController controller = OnlineRankListDataController.getInstance(mContext);
        // This check assumes the rank list has not been fetched earlier through this controller's
        // cache.
        assertFalse(controller.hasCache());
        // The first fetch goes over the network, and its reply is cached, as the hasCache check
        // after it shows.
        RankList online = OnlineDataHelper.getRankList(WebConfig.getRankListUrl());
        assertEquals(3, online.itemList.size());
        assertTrue(controller.hasCache());

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the app see no connection, so the second fetch
        // can only be served from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        RankList cached = OnlineDataHelper.getRankList(WebConfig.getRankListUrl());
        assertTrue(cached.isAvailable());
        assertEquals("Hot Songs", cached.itemList.get(1).name);
        // a reply that is never cached needs the network
        Music music = MusicController.getMusicInfo(3007);
        // Music info is not served from a cache, so with no network it fails with
        // ERROR_NETWORK_UNAVAILABLE.
        assertEquals(BaseObject.ERROR_NETWORK_UNAVAILABLE, music.getErrorCode());
    }
}
