/*
 * Checks lyric parsing and timing on the plain JVM. Lyric reads an LRC file into sentences ordered
 * by time, with an offset, and LyricDecodingInfo takes parallel arrays or a Lyric and answers line
 * lookups by time. Test files are written into a JUnit temporary folder that is deleted after each
 * test.
 */
package com.baidu.music.logic.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.music.logic.loader.lyric.LyricGetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LyricTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Encodes the text in the given charset, so a test can feed bytes in an encoding such as GBK.
     */
    private File write(String text, String charset) throws IOException {
        File file = mFolder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(charset));
        out.close();
        return file;
    }

    @Test
    public void lrcFileIsReadIntoTimedSentences() throws IOException {
        LyricGetRequest request = new LyricGetRequest();
        request.requestId = 9;
        Lyric lyric = new Lyric(request);
        // Starts with a byte order mark, mixes \n and \r\n, and holds metadata tags, a line with
        // two time tags and an untagged line.
        File file = write("\uFEFF[ti:Song]\n[ar:Singer]\r\n[offset:500]\n"
                + "[00:10.50]second\n[00:01.2][01:00.00]first and last\nno tag here\n", "UTF-8");
        assertTrue(lyric.init(file));
        assertTrue(lyric.isInitDone());
        assertEquals(9, lyric.getRequestId());
        // Three sentences: the two-tag line counts twice and the untagged and metadata lines count
        // none. Sentences are sorted by start time, so 00:01.2 comes first.
        assertEquals(3, lyric.getLines());
        // 00:01.2 reads as 1200 ms, so a one-digit fraction is tenths of a second. A sentence ends
        // where the next one starts, here at 10500.
        assertEquals(1200, lyric.getSentence(0).getFromTime());
        assertEquals(10500, lyric.getSentence(0).getToTime());
        assertEquals("second", lyric.getSentence(1).getContent());
        assertEquals("first and last", lyric.getSentence(2).getContent());
        // The last sentence starts at 60000 ms and, with no line after it, ends 5000 ms later.
        assertEquals(65000, lyric.getSentence(2).getToTime());
        // [offset:500] shows the lines 500 ms sooner.
        assertEquals(-500, lyric.getOffset());
        // The raw text keeps the tags but not the byte order mark.
        assertTrue(lyric.getRawLyricStr().startsWith("[ti:Song]"));
    }

    @Test
    public void charsetAndMissingFiles() throws IOException {
        Lyric gbk = new Lyric(new LyricGetRequest());
        // The two-argument init decodes with the named charset instead of UTF-8.
        assertTrue(gbk.init(write("[00:01.00]月光\n", "GBK"), "GBK"));
        assertEquals("月光", gbk.getSentence(0).getContent());

        Lyric missing = new Lyric(new LyricGetRequest());
        // A missing file makes init return false and leaves the lyric uninitialised with zero
        // lines.
        assertFalse(missing.init(new File(mFolder.getRoot(), "none.lrc")));
        assertFalse(missing.isInitDone());
        assertEquals(0, missing.getLines());
    }

    @Test
    public void decodingInfoFindsLinesAndSplitsDurations() throws IOException {
        LyricDecodingInfo info = new LyricDecodingInfo();
        // Counts reset notifications; setInfo notifies only when it accepts the data.
        final int[] resets = new int[1];
        info.setOnLryicResetListener(new LyricDecodingInfo.OnLyricResetListener() {
            @Override
            public void onReset() {
                resets[0]++;
            }
        });
        // Rejected because there is one sentence but two start times. Null arrays are rejected
        // too, and neither case notifies the listener.
        assertFalse(info.setInfo(new String[] { "a" }, new long[] { 0, 1 }, new long[] { 1 }));
        assertFalse(info.setInfo(null, null, null));
        assertEquals(0, resets[0]);

        assertTrue(info.setInfo(new String[] { "one", "twotwo" }, new long[] { 1000, 3000 },
                new long[] { 3000, 6000 }));
        assertEquals(1, resets[0]);
        // seekTime gives the index of the line playing at a time: -1 before the first start (999 <
        // 1000), 0 at exactly 1000, and the last index past the end.
        assertEquals(-1, info.seekTime(999));
        assertEquals(0, info.seekTime(1000));
        assertEquals(1, info.seekTime(99999));
        // An out-of-range index gives an empty string, not an exception.
        assertEquals("", info.getSentence(-1));
        assertEquals(3000, info.getSentenceDuration(1));
        assertEquals(1000, info.getChildSentenceDuration(1, 2));

        Lyric lyric = new Lyric(new LyricGetRequest());
        lyric.init(write("[offset:-200]\n[00:02.00]x\n[00:04.00]y\n", "UTF-8"));
        // Taking a Lyric applies its offset: with [offset:-200], the line at 2000 ms starts at
        // 2200 and its end of 4000 becomes 4200.
        assertTrue(info.setInfo(lyric));
        assertEquals(2200, info.getSentenceStartTime(0));
        assertEquals(4200, info.getSentenceEndTime(0));

        // reset clears the lines, so seekTime finds nothing and returns -1. reset also notifies
        // the listener, making three notifications: one for each accepted setInfo and one for the
        // reset.
        info.reset();
        assertEquals(0, info.getLines());
        assertEquals(-1, info.seekTime(5000));
        assertEquals(3, resets[0]);
    }
}
