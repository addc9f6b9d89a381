package com.baidu.music.logic.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The favourites merge: songs favoured while signed out stay on the phone, the account's cloud
 * songs come back from the service, and the fav list shows both, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRulesTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    private FavoriteJobsTest mJobs = new FavoriteJobsTest();
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mJobs.signIn();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void phoneAndCloudFavouritesMergeNewestFirst() throws Exception {
        // signed out: the song is kept on the phone only
        PreferencesController.getPreferences(mApp).setUserBduss("");
        LoginHelper.getInstance(mApp).logout(false);
        mJobs.favour(3009, "Lantern Night");
        assertFalse(FavoriteController.isInCloud(mApp, 3009));
        Thread.sleep(20);

        // signed in: the next one goes to the cloud; then the phone forgets its copy of the cloud
        LoginHelper.getInstance(mApp).handleLoginInfo("bduss-merge-" + System.nanoTime(), "p", "s", "listener", "78");
        mJobs.favour(3010, "Blue Hour");
        FavoriteController.clearUserFavoriteData(mApp);
        FavoriteJobsTest.await(() -> !FavoriteController.isInCloud(mApp, 3010));

        ArrayList<FavoriteSong> songs = FavoriteJobsTest.favourites(mApp);
        assertEquals(2, songs.size());
        assertEquals(3010, songs.get(0).songId);
        assertTrue(songs.get(0).inCloud);
        assertEquals(3009, songs.get(1).songId);
        assertFalse(songs.get(1).inCloud);
        assertTrue(songs.get(0).favTime > songs.get(1).favTime);
        assertTrue(FavoriteController.isInCloud(mApp, 3010));
    }
}
