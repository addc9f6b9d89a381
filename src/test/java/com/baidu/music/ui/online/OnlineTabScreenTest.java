package com.baidu.music.ui.online;

import static org.junit.Assert.assertTrue;

import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Online tab of the main screen: its recommendations come from the stand-in music service.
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
}
