/*
 * Exercises the Online tab of the main screen and the screens it opens, against the music service
 * that the rule provides. Most tests start from online(), which builds the main activity, switches
 * to the Online tab and waits for a known daily recommendation; playlist() and hotSingers() go one
 * step deeper. The helpers tap and find walk the live view tree the way a person reads it, so
 * tests name on-screen text rather than view ids. Steps fed by the service are awaited by loops
 * that idle the main looper and sleep in short slices. Started activities and dialogs are read
 * back from Robolectric shadows.
 */
package com.baidu.music.ui.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.home.OnlineSearchView;
import com.baidu.music.ui.online.view.FocusImageView;
import com.baidu.music.ui.online.view.RecmdDailyView;
import com.baidu.music.ui.online.view.SingerHotTop12View;
import com.baidu.music.ui.search.SearchHistoryActivity;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.songRecognition.activity.SongRecognitionActivity;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Online tab of the main screen and the screens it opens, filled by the stand-in music service.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTabScreenTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    /**
     * Idling once lets setup's posted work run before the tab click; callers then assume the
     * recommend page shows its daily list.
     */
    private static UIMain online() throws InterruptedException {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tab_online_music).performClick();
        OnScreen.waitFor(main, "Coffee and Mornings");
        return main;
    }

    /** The playlist tagged Night,Chinese (Night Lanterns), opened from the playlists tab. */
    private static UIMain playlist() throws InterruptedException {
        // The playlists tab is picked by child position 1 of tab_layout, so reordering the tabs
        // changes which screen opens.
        UIMain main = online();
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        OnScreen.waitFor(main, "Night,Chinese");
        tap(main, "Night,Chinese");
        return main;
    }

    /** Taps a shown text where a person would: the nearest view around it that takes the tap. */
    private static void tap(UIMain main, String text) {
        // The text must be on screen, or find returns null and the loop fails at once.
        View view = find(main.getWindow().getDecorView(), text);
        // Climbs until the view itself has a listener or one of its siblings does; for a title
        // text with no listener beside a clickable cover, taker returns the cover.
        while (!view.hasOnClickListeners() && taker((ViewGroup) view.getParent()) == null) {
            view = (View) view.getParent();
        }
        (view.hasOnClickListeners() ? view : taker((ViewGroup) view.getParent())).performClick();
    }

    /**
     * Returns the first child in index order that has a click listener, or null when none has.
     */
    private static View taker(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).hasOnClickListeners()) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** The last shown view with the text: the screen on top comes last. */
    private static View find(View view, String text) {
        // Only an exact match of the whole text counts, so "Chen Yu" does not match "Chen Yu
        // Live".
        View found = view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // Children that are not VISIBLE are skipped with their whole subtree, though the
                // starting view is tested whatever its visibility.
                View inChild = child.getVisibility() == View.VISIBLE ? find(child, text) : null;
                // A later match overwrites an earlier one, so the view drawn last, the screen on
                // top, wins.
                found = inChild != null ? inChild : found;
            }
        }
        return found;
    }

    @Test
    public void theOnlineTabShowsTheDailyRecommendations() throws Exception {
        List<String> texts = OnScreen.texts(online());
        assertTrue(texts.toString(), texts.contains("Coffee and Mornings"));
        // an album and a singer of the daily six
        assertTrue(texts.toString(), texts.contains("Paper Harbour"));
        assertTrue(texts.toString(), texts.contains("Chen Yu"));
    }

    @Test
    public void aDailyListOfSevenShowsTheFirstSix() throws Exception {
        UIMain main = online();
        List<OnlineRecmdDaily> list = new ArrayList<OnlineRecmdDaily>();
        // All seven items share type 2 and differ only in title, so the test isolates the count
        // limit: Album 6 must show and Album 7 must not.
        for (int i = 1; i <= 7; i++) {
            OnlineRecmdDaily album = new OnlineRecmdDaily();
            album.type = 2;
            album.title = "Album " + i;
            list.add(album);
        }
        // updateViews is called directly on the first RecmdDailyView found, replacing whatever the
        // service sent.
        find(main.getWindow().getDecorView(), RecmdDailyView.class).updateViews(list);
        List<String> texts = OnScreen.texts(main);
        assertTrue(texts.toString(), texts.contains("Album 6"));
        assertFalse(texts.toString(), texts.contains("Album 7"));
    }

    @Test
    public void theSearchBarOpensTextSearchAndSongRecognition() throws Exception {
        UIMain main = online();
        // Each getNextStartedActivity pops the oldest unread intent, so the second check sees the
        // recognition screen's intent, not the search screen's again.
        main.findViewById(R.id.search_bar_et).performClick();
        assertEquals(SearchHistoryActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.song_recognition_btn).performClick();
        assertEquals(SongRecognitionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlaylistOfThePlaylistsTabShowsItsSongsAndPlayAll() throws Exception {
        UIMain main = playlist();
        // waitFor returns the texts it found, which the assertion reuses.
        List<String> texts = OnScreen.waitFor(main, "Moonlight");
        assertTrue(texts.toString(), texts.contains("Moonlight"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.head_play_all).getVisibility());
    }

    @Test
    public void aRecommendedSingerOpensWithHisSongs() throws Exception {
        UIMain main = online();
        tap(main, "Chen Yu");
        // Waits for the singer page's header string, which appears only once that page has opened.
        List<String> texts = OnScreen.waitFor(main, "收藏热门歌曲");
        assertTrue(texts.toString(), texts.contains("收藏热门歌曲"));
        assertTrue(texts.toString(), texts.contains("River Song"));
    }

    @Test
    public void aSingersFirstVisitGuideShowsItsLinesOnScreenAndItsButtonClosesIt() throws Exception {
        UIMain main = online();
        tap(main, "Chen Yu");
        OnScreen.waitFor(main, "River Song");
        // The extra second of idling lets delayed work run so that the guide is the latest dialog.
        OnScreen.idle(1000);
        Dialog guide = ShadowDialog.getLatestDialog();
        View window = guide.getWindow().getDecorView();
        for (int id : new int[] { R.id.fav_guide_text_italic1, R.id.fav_guide_text_italic2 }) {
            TextView line = (TextView) guide.findViewById(id);
            int[] at = new int[2];
            line.getLocationInWindow(at);
            // where the guide places its text, inside the window, light on the dark veil
            assertSame(guide.findViewById(R.id.fav_guide_text), line.getParent());
            // at[1] is the line's top in window coordinates: it must be below the top edge and its
            // bottom within the window's height.
            assertTrue(at[1] > 0 && at[1] + line.getHeight() <= window.getHeight());
            // Luminance runs 0 to 1; opaque white gives 1.0, so only near-white text passes.
            assertTrue(Color.luminance(line.getCurrentTextColor()) > 0.8f);
        }
        View button = guide.findViewById(R.id.fav_guide_cancelbutton);
        // A height above 0 shows that the button was laid out, not merely inflated.
        assertTrue(button.getHeight() > 0 && OnScreen.texts(button).contains("知道了"));
        button.performClick();
        assertFalse(guide.isShowing());
    }

    @Test
    public void aTopicOfTheFocusPicturesOpensWithItsSections() throws Exception {
        UIMain main = online();
        ViewPager focus = (ViewPager) main.findViewById(R.id.workspace);
        // Jumps to page 2 without smooth scrolling, then clicks that page's view straight from the
        // adapter's list rather than by a touch.
        focus.setCurrentItem(2, false);
        ((FocusImageView.FoucsPagerAdapter) focus.getAdapter()).getListViews().get(2).performClick();
        List<String> texts = OnScreen.waitFor(main, "Moon songs");
        assertTrue(texts.toString(), texts.contains("Moon songs"));
    }

    @Test
    public void theNewAlbumsListShowsTheAlbums() throws Exception {
        UIMain main = online();
        // Opens the new-albums fragment directly instead of by a tap.
        UIController.showNewAlbumsListsFragment(main);
        List<String> texts = OnScreen.waitFor(main, "Morning Light");
        assertTrue(texts.toString(), texts.contains("Morning Light"));
        assertTrue(texts.toString(), texts.contains("新碟上架"));
    }

    @Test
    public void theSingersTabShowsTwelveHotSingers() throws Exception {
        SingerHotTop12View hot = hotSingers();
        assertEquals(12, hot.getDatas().size());
        // four pages of three
        assertEquals(4, find(hot, ViewPager.class).getAdapter().getCount());
    }

    @Test
    public void fewerThanTwelveHotSingersStillShowTheirPages() throws Exception {
        SingerHotTop12View hot = hotSingers();
        // the server names only five hot singers
        hot.setDatas(new ArrayList<Artist>(hot.getDatas().subList(0, 5)));
        hot.updateWorkspace();
        // Five singers would fit on two pages of three, yet the adapter still reports 4, so the
        // page count does not follow the data size.
        assertEquals(4, find(hot, ViewPager.class).getAdapter().getCount());
    }

    /** Opens the singers tab and waits for its hot singers. */
    private SingerHotTop12View hotSingers() throws Exception {
        UIMain main = online();
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
        SingerHotTop12View hot = find(main.getWindow().getDecorView(), SingerHotTop12View.class);
        // Up to 100 rounds of 30 ms idle plus 30 ms sleep, about 6 s; it returns even with fewer
        // than 12 singers and leaves the check to the caller.
        for (int i = 0; i < 100 && hot.getDatas().size() < 12; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        return hot;
    }

    @Test
    public void aSingersSongSharedToAnUnboundSiteOpensItsLoginOnce() throws Exception {
        UIMain main = online();
        tap(main, "Chen Yu");
        OnScreen.waitFor(main, "River Song");
        // Counting across the whole wait window catches a second login that would open late.
        assertEquals(1, loginsForSharingToRenren(main, "River Song"));
    }

    @Test
    public void aPlaylistPageBindsItselfAndOnlyOnce() throws Exception {
        UIMain main = playlist();
        OnScreen.waitFor(main, "Moonlight");
        assertEquals(1, loginsForSharingToRenren(main, "Moonlight"));
    }

    @Test
    public void aPlaylistSharedToAnUnboundSiteOpensTheShareScreenAfterSigningIn() throws Exception {
        UIMain main = playlist();
        OnScreen.waitFor(main, "Moonlight");
        // head_share opens the share dialog; its renren button asks to sign in because that site
        // is not bound yet.
        main.findViewById(R.id.head_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.renren).performClick();
        Intent login = null;
        // Polls up to 100 × 30 ms for the login intent started from the playlist page.
        for (int i = 0; i < 100 && login == null; i++) {
            OnScreen.idle(30);
            login = shadowOf(main).getNextStartedActivity();
        }
        // the sign-in page follows the site's login (the stand-in's) to its callback
        Activity oauth = Robolectric.buildActivity(OAuthCallBackActivity.class, login).setup().get();
        // The scheme is swapped to http and redirects are turned off so that the Location header
        // of the login response can be read directly.
        HttpURLConnection site = (HttpURLConnection) new URL(login.getStringExtra("requestUrl")
                .replace("https:", "http:")).openConnection();
        site.setInstanceFollowRedirects(false);
        WebView view = (WebView) oauth.findViewById(R.id.webviewOAuth);
        // Feeds that redirect target to the web view client as if the page had loaded it, which is
        // what moves the sign-in on to its callback.
        shadowOf(view).getWebViewClient().onPageFinished(view, site.getHeaderField("Location"));
        // Up to 300 × 20 ms for the sign-in activity to finish and set its result.
        for (int i = 0; i < 300 && !oauth.isFinishing(); i++) {
            OnScreen.idle(20);
        }
        // Hands the sign-in result back to the playlist page, which then goes on to the share
        // screen.
        shadowOf(main).receiveResult(login, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());

        Intent share = shadowOf(main).getNextStartedActivity();
        // Unbinding happens before the assertions, so website 1 is left unbound for later tests
        // even when a check fails.
        WebsiteManager.getInstance().unbindWebsite(WebsiteManager.getInstance().getWebsite(1).getName());
        assertNotNull("no share screen", share);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Night Lanterns", share.getStringExtra("audoi_name"));
    }

    /** Shares a song row to Renren, not yet bound, from its menu: the logins that open. */
    private static int loginsForSharingToRenren(UIMain main, String song) throws InterruptedException {
        // Opens the row's arrow menu, picks the share item, and then presses the renren button in
        // the share dialog.
        OnScreen.rowShowing(main.getWindow().getDecorView(), song)
                .findViewById(R.id.local_list_item_arrow_container).performClick();
        OnScreen.tapMenuItem(main, main.getString(R.string.popup_item_share));
        ShadowDialog.getLatestDialog().findViewById(R.id.renren).performClick();
        int logins = 0;
        // Fifty rounds of about 60 ms; each round drains every intent started so far.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                // Intents with no component are skipped, so only explicit starts of the sign-in
                // activity are counted.
                logins += started.getComponent() != null
                        && OAuthCallBackActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
            }
        }
        return logins;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The starting view counts too; otherwise the search is depth-first and returns the first
        // match, or null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theSearchBarKeepsTheHotSingersItFetches() throws Exception {
        UIMain main = online();
        // The search bar is reached as the grandparent of its text field, and onResume is called
        // directly to trigger the hot-singer fetch.
        OnlineSearchView bar = (OnlineSearchView) main.findViewById(R.id.search_bar_et).getParent().getParent();
        bar.onResume();
        String stored = null;
        // Up to 100 rounds for the fetched list to be written under search_hotlist in the default
        // preferences.
        for (int i = 0; i < 100 && stored == null; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            stored = PreferenceManager.getDefaultSharedPreferences(main).getString("search_hotlist", null);
        }
        assertNotNull(stored);
        assertTrue(stored.contains("Lena Hart"));
    }
}
