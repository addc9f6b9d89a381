package com.baidu.music.ui.search;

import static org.junit.Assert.assertTrue;

import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The text search as the program opens it (UIController.onSearchresultItem on the main screen),
 * answered by the stand-in music service.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    private static List<String> search(String query, String expected) throws InterruptedException {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        UIController.onSearchresultItem(query, false, new ArrayList<String>(), main);
        return OnScreen.waitFor(main, expected);
    }

    @Test
    public void aWordOfASongTitleListsThatSong() throws Exception {
        List<String> texts = search("lantern", "Lantern Night");
        assertTrue(texts.toString(), texts.contains("Lantern Night"));
        // with its album and singer
        assertTrue(texts.toString(), texts.contains("Moon over the River"));
    }

    @Test
    public void aSearchWithoutResultsShowsTheNoResultMessage() throws Exception {
        List<String> texts = search("zzzz", "很抱歉，没有找到您想要的");
        assertTrue(texts.toString(), texts.contains("很抱歉，没有找到您想要的"));
    }
}
