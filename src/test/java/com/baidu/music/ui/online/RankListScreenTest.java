package com.baidu.music.ui.online;

import static org.junit.Assert.assertTrue;

import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIMain;
import com.musicapp.stub.MusicServiceRule;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A rank list opened as its list item opens it (OnlineRankListAdapter: UIMain.onShow of the detail
 * page), filled by the stand-in music service.
 */
@RunWith(RobolectricTestRunner.class)
public class RankListScreenTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Test
    public void aRankListShowsItsSongs() throws Exception {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.onShow(OnlineRankListDetailFragment.newInstance(2L, "Hot Songs", "榜单"), true, null);
        List<String> texts = OnScreen.waitFor(main, "Moonlight");
        assertTrue(texts.toString(), texts.contains("Moonlight"));
        assertTrue(texts.toString(), texts.contains("Paper Boats"));
    }
}
