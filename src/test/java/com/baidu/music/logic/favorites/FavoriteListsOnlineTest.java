/*
 * Calls FavoriteOnlineHelper and OnlineDataHelper directly, without the controllers, to check that
 * cloud lists and songs are saved, listed, kept apart per account and removed. The account is
 * chosen by writing a bduss into preferences before the helper calls, so changing it mid-test
 * changes what the same helper instance sees.
 */
package com.baidu.music.logic.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.FavoriteLists;
import com.baidu.music.logic.model.MusicList;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.favorites.FavoritesList;
import com.musicapp.stub.MusicServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account's favourite songs and lists on the cloud (the stand-in music service keeps them per
 * account).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListsOnlineTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Test
    public void aSavedListIsListedWithItsSongsUntilDeleted() throws Exception {
        PreferencesController.getPreferences(RuntimeEnvironment.getApplication()).setUserBduss("account-a");
        FavoriteOnlineHelper helper = new FavoriteOnlineHelper(RuntimeEnvironment.getApplication());

        // Takes the song ids and reports how many were saved; the two nulls fill optional
        // arguments.
        FavoritesList saved = helper.saveToFavoriteList("Road trip", new long[] {3001, 3004}, null, null);
        assertEquals(2, saved.songCount);
        FavoriteLists lists = helper.getFavoritesOnlineLists(0, 20);
        assertEquals(1, lists.mItems.size());
        assertEquals("Road trip", lists.mItems.get(0).title);
        // The songs come back in the order their ids were saved, so index 1 is song 3004.
        MusicList songs = helper.getFavoratesOnlineListSongs(saved.listid);
        assertEquals("Paper Boats", songs.getItems().get(1).mTitle);

        // another account has lists of its own
        PreferencesController.getPreferences(RuntimeEnvironment.getApplication()).setUserBduss("account-b");
        // The same helper now reads for account-b and finds nothing, so it reads the current
        // account from preferences on each call.
        assertTrue(helper.getFavoritesOnlineLists(0, 20).mItems.isEmpty());

        PreferencesController.getPreferences(RuntimeEnvironment.getApplication()).setUserBduss("account-a");
        // Switches back before deleting, since the delete acts for the current account.
        assertTrue(helper.delFavoriteOnlineList(saved.listid));
        assertTrue(helper.getFavoritesOnlineLists(0, 20).mItems.isEmpty());
    }

    @Test
    public void aFavouriteSongIsOnTheCloudUntilCancelled() throws Exception {
        PreferencesController.getPreferences(RuntimeEnvironment.getApplication()).setUserBduss("account-c");
        FavoriteOnlineHelper helper = new FavoriteOnlineHelper(RuntimeEnvironment.getApplication());
        // as FavoriteController adds it: the song id with the account's bduss as session key
        BaseObject added = OnlineDataHelper.saveMusicToCloud(WebConfig.getUrlAddMusicToFavorites()
                + "&songId=3007&token=t&session_key=account-c");
        // isAvailable is the success check on the parsed response.
        assertTrue(added.isAvailable());
        MusicList songs = helper.getFavoritesSongs(0, 20);
        assertEquals(1, songs.getItems().size());
        assertEquals("Moonlight", songs.getItems().get(0).mTitle);

        // Removes the favourite by song id and returns true on success.
        assertTrue(helper.cancelFavorite(3007));
        // an empty list parses to no items at all
        assertNull(helper.getFavoritesSongs(0, 20).getItems());
    }
}
