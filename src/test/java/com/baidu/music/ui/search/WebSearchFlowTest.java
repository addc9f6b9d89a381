package com.baidu.music.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.baidu.browser.Browser;
import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A search the catalogue can't answer goes on to the web: the web search screen shows the words
 * and loads the search page for them in the browser, which lists the catalogue's songs for them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSearchFlowTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @Test
    public void theWebSearchLoadsThePageForTheWords() throws Exception {
        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        UIController.onSearchresultItem("blue whale", false, new ArrayList<String>(), main);
        OnScreen.waitFor(main, "很抱歉，没有找到您想要的");
        main.findViewById(R.id.baidu_page_search).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebSearchResultActivity.class.getName(), started.getComponent().getClassName());
        WebSearchResultActivity web = Robolectric.buildActivity(WebSearchResultActivity.class, started)
                .setup().get();
        List<String> texts = OnScreen.texts(web);
        assertTrue(texts.toString(), texts.contains("blue whale"));
        WebView view = (WebView) Browser.getInstance(web).getRootView();
        assertEquals("http://m.baidu.com/s?from=1001153a&word=blue+whale", shadowOf(view).getLastLoadedUrl());
        // the page it loads lists the catalogue's song for a word of them
        String page = new String(new URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Blue Hour - Mara Solis"));
    }
}
