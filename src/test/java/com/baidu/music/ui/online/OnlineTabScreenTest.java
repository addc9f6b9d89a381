package com.baidu.music.ui.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.view.SingerHotTop12View;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Online tab of the main screen: its recommendations and singers come from the stand-in music
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTabScreenTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Test
    public void theOnlineTabShowsTheDailyRecommendations() throws Exception {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tab_online_music).performClick();
        List<String> texts = OnScreen.waitFor(main, "Coffee and Mornings");
        assertTrue(texts.toString(), texts.contains("Coffee and Mornings"));
        // an album and a singer of the daily six
        assertTrue(texts.toString(), texts.contains("Paper Harbour"));
        assertTrue(texts.toString(), texts.contains("Chen Yu"));
    }

    @Test
    public void theSingersTabShowsTwelveHotSingers() throws Exception {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tab_online_music).performClick();
        OnScreen.waitFor(main, "Coffee and Mornings");
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(3).performClick();
        SingerHotTop12View hot = find(main.getWindow().getDecorView(), SingerHotTop12View.class);
        for (int i = 0; i < 100 && hot.getDatas().size() < 12; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertEquals(12, hot.getDatas().size());
        // four pages of three
        assertEquals(4, find(hot, ViewPager.class).getAdapter().getCount());
    }

    private static <T extends View> T find(View view, Class<T> type) {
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
}
