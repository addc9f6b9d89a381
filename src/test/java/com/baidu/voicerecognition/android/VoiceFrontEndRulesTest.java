package com.baidu.voicerecognition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The speech front ends: the voice-search one (tmfe30) detects speech over the background and
 * hands back the speech as PCM; the music one hands back per-frame features of the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceFrontEndRulesTest {

    private final cn.thinkit.libtmfe.test.JNI mSearch = new cn.thinkit.libtmfe.test.JNI();
    private final JNI mMusic = new JNI();

    @After
    public void tearDown() {
        mSearch.mfeExit();
        mMusic.mfeExit();
    }

    /** The voice search's own set-up (SearchHomeView, AutoSearchBar). */
    private void startSearch() {
        mSearch.mfeSetParam(8, 4);
        mSearch.mfeSetParam(10, 0);
        mSearch.mfeSetParam(5, 60);
        mSearch.mfeSetParam(3, 14);
        mSearch.mfeSetParam(9, 120);
        assertEquals(0, mSearch.mfeInit(8000, 0));
        assertEquals(0, mSearch.mfeOpen());
        assertEquals(0, mSearch.mfeStart());
    }

    /** Sends ms of audio in 100 ms blocks and returns the bytes handed back. */
    private static int send(cn.thinkit.libtmfe.test.JNI engine, int ms, int amplitude) {
        short[] block = new short[800];
        byte[] out = new byte[16384];
        int total = 0;
        for (int b = 0; b < ms / 100; b++) {
            for (int i = 0; i < block.length; i++) {
                block[i] = (short) (amplitude * Math.sin(2 * Math.PI * 300 * i / 8000.0) + (i % 7) - 3);
            }
            assertEquals(0, engine.mfeSendData(block, block.length));
            engine.mfeDetect();
            total += engine.mfeGetCallbackData(out, out.length);
        }
        return total;
    }

    @Test
    public void speechIsDetectedBetweenSilencesAndHandedBackAsPcm() {
        startSearch();
        assertEquals(0, send(mSearch, 1000, 0));
        assertEquals(0, mSearch.mfeDetect());

        int speech = send(mSearch, 1000, 5000);
        assertEquals(1, mSearch.mfeDetect());
        // 50 frames of 160 samples: the fifth loud frame starts speech and brings the 4 kept frames
        // (the second to the fifth) with it, then 45 more: 49 frames of 320 bytes
        assertEquals(49 * 320, speech);

        send(mSearch, 500, 0);
        assertEquals(2, mSearch.mfeDetect());
    }

    @Test
    public void noSpeechWithinTheWaitEndsTheDetection() {
        startSearch();
        send(mSearch, 4900, 0);
        assertEquals(0, mSearch.mfeDetect());
        send(mSearch, 200, 0);
        assertEquals(3, mSearch.mfeDetect());
    }

    @Test
    public void theEngineRunsOnlyAfterInitAndOpen() {
        assertNotEquals(0, mSearch.mfeStart());
        assertEquals(-1, mSearch.mfeDetect());
        assertNotEquals(0, mSearch.mfeSendData(new short[800], 800));
    }

    @Test
    public void musicFrontEndHandsBackFourBytesOfFeaturesAFrame() {
        assertEquals(0, mMusic.mfeInit(8000, 20));
        assertEquals(0, mMusic.mfeOpen());
        assertEquals(0, mMusic.mfeStart());
        short[] block = new short[800];
        for (int i = 0; i < block.length; i++) {
            block[i] = (short) (4000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        byte[] out = new byte[8192];
        int total = 0;
        for (int b = 0; b < 10; b++) {
            mMusic.mfeSendData(block, block.length);
            total += mMusic.mfeGetCallbackData(out, out.length);
        }
        assertEquals(1, mMusic.mfeDetect());
        // 50 frames of one second, all of them sound: 50 * 4 bytes
        assertEquals(200, total);
        int energy = (out[0] & 0xff) | (out[1] << 8);
        assertTrue("log energy " + energy, energy > 6000 && energy < 7000);
    }
}
