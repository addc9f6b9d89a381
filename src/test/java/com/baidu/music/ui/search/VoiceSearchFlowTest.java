package com.baidu.music.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.music.ui.OnScreen;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.search.voice.VoiceRecordActivity;
import com.ixderex.mp3.oemc.android.R;
import com.musicapp.stub.MusicServiceRule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * A voice search from the search screen's voice button: the recorder hears a clip, the front end
 * and the poster send it to the stand-in recognition server, and its words are searched.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchFlowTest {

    @Rule
    public final MusicServiceRule service = new MusicServiceRule();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aSpokenWordListsItsSongs() throws Exception {
        // the stand-in server reads a tone of 400 + 100 * k Hz as the k-th letter
        final short[] clip = spell("moon");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int mAt;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // the clip, then silence until the front end hears the end of speech
                for (int i = 0; i < size; i++) {
                    data[offset + i] = mAt < clip.length ? clip[mAt] : 0;
                    mAt++;
                }
                return size;
            }
        });

        UIMain main = Robolectric.buildActivity(UIMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        UIController.onSearchresultItem("zzzz", false, new ArrayList<String>(), main);
        OnScreen.waitFor(main, "很抱歉，没有找到您想要的");
        main.findViewById(R.id.search_voice_btn).performClick();

        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VoiceRecordActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<VoiceRecordActivity> voice = Robolectric.buildActivity(VoiceRecordActivity.class, started)
                .setup();
        for (int i = 0; i < 500 && !voice.get().isFinishing(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(voice.get()).getResultCode());
        Intent result = shadowOf(voice.get()).getResultIntent();
        assertNotNull(result);
        ArrayList<String> words = result.getStringArrayListExtra(VoiceRecordActivity.VOICE_RESLUT_ARRAY);
        assertEquals("moon", words.get(0));

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        List<String> texts = OnScreen.waitFor(main, "Moonlight");
        assertTrue(texts.toString(), texts.contains("Moonlight"));
    }

    /** Each letter as 0.2 s of its tone and 0.1 s of silence: mono 16-bit PCM at 8000 Hz. */
    private static short[] spell(String word) {
        int tone = 1600;
        int gap = 800;
        short[] pcm = new short[2400 + word.length() * (tone + gap)];
        int at = 2400;
        for (char c : word.toCharArray()) {
            double hz = 400 + 100 * (c - 'a');
            for (int i = 0; i < tone; i++) {
                pcm[at + i] = (short) (6000 * Math.sin(2 * Math.PI * hz * i / 8000.0));
            }
            at += tone + gap;
        }
        return pcm;
    }
}
