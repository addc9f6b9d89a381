/*
 * Runs the catalogue-browsing controllers (singers, artist details, albums, playlists, song lists,
 * topics, radio channels and search suggestions) against the music service that the JUnit rule
 * runs for each test. Most requests answer on a callback, so every test stores the reply in an
 * AtomicReference and blocks in the shared await helper until it is set. Error callbacks store an
 * empty model instead of leaving the reference null, so a failed request ends the wait and then
 * fails an assertion instead of timing out. The radio list and search suggestions return directly
 * and need no waiting.
 */
package com.baidu.music.logic.online;

import static com.baidu.music.logic.online.OnlineJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.ArtistList;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.PlaylistList;
import com.baidu.music.logic.model.RadioList;
import com.baidu.music.logic.model.SearchSuggestion;
import com.baidu.music.logic.model.Songlist;
import com.baidu.music.logic.model.Topic;
import com.musicapp.stub.MusicServiceRule;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The browsing jobs of the online pages (singers, albums, lists, topics, radio, suggestions)
 * through their controllers, against the stand-in music service.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineCatalogueJobsTest {

    /**
     * Every test depends on this rule; the controllers send their requests to the service it runs.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * Robolectric builds a fresh application for each test, and the controllers and their
     * getInstance calls take it as their Context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void singersByAreaAndASingersSongs() throws Exception {
        final AtomicReference<ArtistList> inland = new AtomicReference<>();
        // The numeric arguments are passed as given; the assertions below only require the reply
        // to hold five singers with the first named Chen Yu.
        OnlineSingerDataController.getInstance(mContext).getList(0, 20, 0, 1, 0, null,
                new OnlineSingerDataController.OnGetListListener() {
                    public void onGetList(ArtistList obj) { inland.set(obj); }
                    // An empty ArtistList ends the await and then fails the size check with an
                    // expected-5 message, not a timeout.
                    public void onError(int error) { inland.set(new ArtistList()); }
                });
        await(() -> inland.get() != null);
        assertEquals(5, inland.get().getItems().size());
        assertEquals("Chen Yu", inland.get().getItems().get(0).mName);

        final AtomicReference<Artist> artist = new AtomicReference<>();
        final AtomicReference<List<BaiduMp3MusicFile>> songs = new AtomicReference<>();
        // One listener serves both the detail request and the song request, so each of its
        // callbacks fills its own reference; the album callback is left empty because no album
        // request is made.
        OnlineArtistDataController.ArtistDataListener listener = new OnlineArtistDataController.ArtistDataListener() {
            public void onGetArtistDetail(Artist a) { artist.set(a); }
            public void onGetSongList(int total, List<BaiduMp3MusicFile> list) { songs.set(list); }
            public void onGetAlbumList(int total, List<BaiduMp3MusicFile> list) { }
        };
        // Both requests go out before the single await, which waits until the detail and the song
        // list have both arrived, in either order.
        OnlineArtistDataController.getInstance(mContext).getArtistDetail(1003, listener);
        OnlineArtistDataController.getInstance(mContext).getArtistSongData(1003, 0, 20, listener);
        await(() -> artist.get() != null && songs.get() != null);
        assertEquals("Sings of rivers, moons and lanterns.", artist.get().mIntro);
        assertEquals(3, songs.get().size());
        assertEquals("River Song", songs.get().get(1).mTrackName);
    }

    @Test
    public void anAlbumListsItsSongs() throws Exception {
        final AtomicReference<Album> album = new AtomicReference<>();
        // The album is chosen by appending its id as a query parameter to the configured album
        // URL, so the controller receives a complete URL rather than an id.
        OnlineAlbumDataController.getInstance(mContext).getAlbumSongs(WebConfig.getGetAlbumUrl() + "&album_id=2002", 0, 20,
                new OnlineAlbumDataController.AlbumDataListener() {
                    // An error stores an empty Album, so the title check fails instead of the wait
                    // timing out.
                    public void onError(int errorCode) { album.set(new Album()); }
                    public void onGetSongList(Album a, int total, List<BaiduMp3MusicFile> list) { album.set(a); }
                });
        await(() -> album.get() != null);
        assertEquals("Paper Harbour", album.get().mTitle);
        assertEquals("Slow Tide", album.get().getItems().get(2).mTitle);
    }

    @Test
    public void playlistsByCategoryAndAListsSongs() throws Exception {
        final AtomicReference<PlaylistList> lists = new AtomicReference<>();
        // Page 1 of the "Night" category at page size 20; the reply holds one playlist.
        OnlineDataHelper.getCategoryPlaylistListFromServer(1, 20, "Night", new OnlineDataHelper.PlaylistCategoryListener() {
            public void onGetPlaylistListCategory(int pageNo, PlaylistList list) { lists.set(list); }
            public void onErrorCategory(int pageNo, int errorCode) { lists.set(new PlaylistList()); }
        });
        await(() -> lists.get() != null);
        assertEquals(1, lists.get().getList().size());
        assertEquals("Night Lanterns", lists.get().getList().get(0).mTitle);

        final AtomicReference<Songlist> detail = new AtomicReference<>();
        // This controller is constructed directly with new, not taken from a getInstance call like
        // the others.
        new OnlineSonglistDataController(mContext).getData(4002, new OnlineSonglistDataController.SonglistDataListener() {
            public void onGetSongList(Songlist obj, int total, List<BaiduMp3MusicFile> list) { detail.set(obj); }
            public void onError(int error) { detail.set(new Songlist()); }
        });
        await(() -> detail.get() != null);
        // The song list's entries live in the public contentList field, and title is read from
        // there, not from mTrackName.
        assertEquals(4, detail.get().contentList.size());
        assertEquals("Moonlight", detail.get().contentList.get(0).title);
    }

    @Test
    public void aTopicListsItsSongs() throws Exception {
        final AtomicReference<List<BaiduMp3MusicFile>> songs = new AtomicReference<>();
        final AtomicReference<Topic> topic = new AtomicReference<>();
        OnlineTopicDataController.getInstance(mContext).getTopicSongs(WebConfig.getGetTopicUrl() + "&code=5001", 0, 20,
                new OnlineTopicDataController.TopicDataListener() {
                    // The topic and its song list come in the same callback, so the await on the
                    // topic alone is enough to reach the songs.
                    public void onGetSongList(Topic obj, int total, List<BaiduMp3MusicFile> list) {
                        topic.set(obj);
                        songs.set(list);
                    }
                    public void onError(int error) { topic.set(new Topic()); }
                });
        await(() -> topic.get() != null);
        assertEquals("Mid-Autumn Moon", topic.get().mName);
        // Each track name is followed by ';', so contains("Lantern Night;") matches only a whole
        // name, and the assertion message prints every name that was received.
        StringBuilder names = new StringBuilder();
        for (BaiduMp3MusicFile f : songs.get()) {
            names.append(f.mTrackName).append(';');
        }
        assertTrue(names.toString(), names.toString().contains("Lantern Night;"));
    }

    @Test
    public void radioChannelsAndSuggestions() {
        // getRadioList returns its result directly on this thread, with no callback and no await.
        RadioList radios = OnlineRadioDataController.getInstance(mContext).getRadioList();
        assertEquals(2, radios.getItems().size());
        // The first radio group's public channels and the second group's artist channels are
        // reached by index, so the order of the reply matters.
        assertEquals("Chinese", radios.getItems().get(0).mPublicChannels.get(1).name);
        assertEquals("Mara Solis", radios.getItems().get(1).mArtistChannels.get(3).name);

        SearchSuggestion sug = OnlineSearchController.getSearchSuggestion("moon");
        // The suggestion list joins a song name and its artist with '-', which is why
        // "Moonlight-Chen Yu" is looked for.
        List<String> words = SearchSuggestion.getSuggestionString(sug, false);
        assertTrue(words.toString(), words.contains("Moonlight-Chen Yu"));
    }

    @Test
    public void suggestionsOfAReplyWithFourCategoriesInItsOrder() {
        SearchSuggestion sug = new SearchSuggestion();
        // The reply's order names four categories, including video, but it carries only a song
        // array; the song's suggestion must still be produced.
        sug.parse("{\"order\":\"video,song,artist,album\","
                + "\"song\":[{\"songname\":\"Moonlight\",\"artistname\":\"Chen Yu\"}]}");
        List<String> words = SearchSuggestion.getSuggestionString(sug, false);
        assertTrue(words.toString(), words.contains("Moonlight-Chen Yu"));
    }
}
