/*
 * Robolectric tests of the main activity, each run against a fresh UIMain built in setUp. They
 * drive page routes, back presses, a tab click and the sliding player. They then check which
 * fragment ViewManager reports as current, how many back stack entries the fragment manager holds,
 * and the download controller's listener list. Every step that changes pages is followed by
 * idle(), so posted transactions and animations end before the assertions read the screen.
 */
package com.baidu.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.home.MainFragment;
import com.baidu.music.ui.home.view.MyMusicView;
import com.baidu.music.ui.local.DownloadFragment;
import com.baidu.music.ui.online.OnlineAlbumDetailFragment;
import com.baidu.music.ui.online.OnlineTopicDetailFragment;
import com.baidu.music.ui.search.SearchResultFragment;
import com.baidu.music.ui.setting.SettingActivity;
import com.ixderex.mp3.oemc.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UIMainTest {

    private UIMain mUIMain;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is on screen before
        // any test; idle() then runs the work its start posted.
        mUIMain = Robolectric.buildActivity(UIMain.class).setup().get();
        idle();
    }

    private static void idle() {
        // Moving the clock a whole second runs every task due in that time, delayed ones included,
        // so fragment transactions and the player's scroll finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private Object currentPage() {
        // The page is read from the ViewManager singleton, not from the fragment manager, so the
        // tests check the page that code thinks is shown.
        return ViewManager.getInstance().getCurrentFragment();
    }

    @Test
    public void backReturnsFromAPageToTheMainScreen() {
        UIController.showDownloadMusicFragment(mUIMain);
        idle();
        assertTrue(currentPage() instanceof DownloadFragment);

        mUIMain.onBackPressed();
        idle();
        assertTrue(currentPage() instanceof MainFragment);
        assertTrue(((MainFragment) currentPage()).isVisible());
        // A count of zero shows the download page's entry was popped, not merely hidden under the
        // main page.
        assertEquals(0, mUIMain.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void routesOpenThePageTheyName() {
        UIController.onAlbumsItem(new BaiduMp3MusicFile(), mUIMain, "test");
        idle();
        assertTrue(currentPage() instanceof OnlineAlbumDetailFragment);

        UIController.onDiyAlbumsItem(new BaiduMp3MusicFile(), mUIMain, "test");
        idle();
        assertTrue(currentPage() instanceof OnlineTopicDetailFragment);

        UIController.onSearchresultItem("abc", false, new ArrayList<String>(), mUIMain);
        idle();
        assertTrue(currentPage() instanceof SearchResultFragment);
        // The three routes left three entries, one per page opened.
        assertEquals(3, mUIMain.getSupportFragmentManager().getBackStackEntryCount());

        UIController.showSettingActivity(mUIMain);
        // Settings opens as an activity rather than a page, so the shadow's record of started
        // intents is checked instead of the current page.
        Intent started = Shadows.shadowOf(mUIMain).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theSelectedMyMusicTabShowsItsWordInTheBar() {
        mUIMain.findViewById(R.id.tab_my_music_lay).performClick();
        OnScreen.settle(mUIMain);
        TextView word = (TextView) mUIMain.findViewById(R.id.tab_my_music);
        // the word, below the tab's mark, fits in the tab (which the bar's height bounds)
        assertTrue(word.getTotalPaddingTop() + word.getLayout().getHeight() <= word.getHeight());
    }

    @Test
    public void thePlayerSlidesUpAndBackCloseIt() {
        mUIMain.showPlayer();
        idle();
        assertTrue(mUIMain.isPlayerShowing());
        // A scroll equal to the view's height means the player has slid its full height; after
        // back it is 0 again.
        assertEquals(mUIMain.getPlayerView().getHeight(), mUIMain.getPlayerView().getScrollY());

        mUIMain.onBackPressed();
        idle();
        assertFalse(mUIMain.isPlayerShowing());
        assertEquals(0, mUIMain.getPlayerView().getScrollY());
        // The screen that getUIMain gives is still this one, so closing the player did not close
        // the screen.
        assertSame(mUIMain, UIMain.getUIMain());
    }

    @Test
    public void aClosedMainScreenNoLongerListensToDownloads() throws Exception {
        Field field = DownloadController2.class.getDeclaredField("mDownloadUserActionListeners");
        field.setAccessible(true);
        // The private listener list of the shared download controller is read by reflection, since
        // both screens register on it.
        List<?> listeners = (List<?>) field.get(DownloadController2.getInstance(mUIMain));
        ActivityController<UIMain> second = Robolectric.buildActivity(UIMain.class).setup();
        idle();
        // Counted with two screens open, so destroying the second one must take away exactly one
        // listener of each kind and leave those of the first.
        int[] open = countScreens(listeners);

        second.pause().stop().destroy();
        idle();
        int[] closed = countScreens(listeners);
        assertEquals(open[0] - 1, closed[0]);
        assertEquals(open[1] - 1, closed[1]);
    }

    private static int[] countScreens(List<?> listeners) {
        int[] counts = new int[2];
        synchronized (listeners) {
            for (Object listener : listeners) {
                // The first slot counts MainFragment listeners and the second counts MyMusicView
                // ones.
                counts[0] += listener instanceof MainFragment ? 1 : 0;
                counts[1] += listener instanceof MyMusicView ? 1 : 0;
            }
        }
        return counts;
    }
}
