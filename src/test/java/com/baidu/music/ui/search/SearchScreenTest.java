/*
 * Tests the search results screen as UIController.onSearchresultItem opens it on UIMain, with
 * answers from the music service that MusicServiceRule provides. search builds the main activity,
 * runs its pending startup work, starts a text search, and returns the screen's texts once
 * OnScreen.waitFor sees the expected one. The voice test passes alternative words instead, then
 * checks that the opened alternatives list fully covers the results.
 */
package com.baidu.music.ui.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.View;

import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The text search as the program opens it (UIController.onSearchresultItem on the main screen),
 * answered by the stand-in music service; a voice search's alternatives drop down over the results.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    /**
     * Supplies the music service that answers the searches in every test here.
     */
    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    private UIMain mMain;

    private List<String> search(String query, String expected) throws InterruptedException {
        mMain = Robolectric.buildActivity(UIMain.class).setup().get();
        // Runs the startup work posted to the main looper before the search is started.
        ShadowLooper.idleMainLooper();
        // false with an empty list is a plain text search with no voice alternatives.
        UIController.onSearchresultItem(query, false, new ArrayList<String>(), mMain);
        return OnScreen.waitFor(mMain, expected);
    }

    @Test
    public void aWordOfASongTitleListsThatSong() throws Exception {
        List<String> texts = search("lantern", "Lantern Night");
        assertTrue(texts.toString(), texts.contains("Lantern Night"));
        // with its album and singer
        assertTrue(texts.toString(), texts.contains("Moon over the River"));
        // and no no-result text above them
        assertFalse(mMain.findViewById(R.id.ting_plaza_search_empty).isShown());
    }

    @Test
    public void theVoiceAlternativesCoverTheResultsUnderThem() throws Exception {
        mMain = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        // true with a list of words is a voice search whose alternatives are offered.
        UIController.onSearchresultItem("moon", true, new ArrayList<String>(Arrays.asList("moon", "moon river")), mMain);
        OnScreen.waitFor(mMain, "Moonlight");
        // Clicking the suggestion control opens the alternatives list over the results.
        mMain.findViewById(R.id.search_suggestion).performClick();
        View hints = mMain.findViewById(R.id.search_hint_layout);
        assertTrue(hints.isShown());
        // An opaque background keeps the results underneath from showing through the list.
        assertTrue(hints.getBackground() != null && hints.getBackground().getOpacity() == PixelFormat.OPAQUE);
    }

    @Test
    public void aSearchWithoutResultsShowsTheNoResultMessage() throws Exception {
        // A query that matches no song, so the screen shows the no-result text instead of a list.
        List<String> texts = search("zzzz", "很抱歉，没有找到您想要的");
        assertTrue(texts.toString(), texts.contains("很抱歉，没有找到您想要的"));
    }
}
