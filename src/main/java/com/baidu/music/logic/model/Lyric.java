package com.baidu.music.logic.model;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.loader.lyric.LyricGetRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lyric read from an LRC file: timed sentences in time order, for the song of a request.
 * <pre>
 * [ti:title]            ignored
 * [offset:500]          shows every line 500 ms sooner
 * [00:12.30][01:40.00]text   one sentence per time tag
 * </pre>
 */
public class Lyric implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Lyric";

    /** Time shown for the last sentence, which has no next one to end it. */
    private static final long LAST_SENTENCE_DURATION = 5000;

    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]",
            Pattern.CASE_INSENSITIVE);

    private final long mRequestId;
    private String mLyricPath;
    private boolean mInitDone;
    private String mRawLyricStr;
    /** Milliseconds to add to every sentence time (the negated LRC offset). */
    private int mOffset;
    private final List<LyricSentence> mSentences = new ArrayList<LyricSentence>();

    public Lyric(LyricGetRequest request) {
        mRequestId = request != null ? request.requestId : 0;
        if (request != null) {
            mLyricPath = request.lyricPath;
        }
    }

    public long getRequestId() {
        return mRequestId;
    }

    public String getLyricPath() {
        return mLyricPath;
    }

    public void setLyricPath(String lyricPath) {
        mLyricPath = lyricPath;
    }

    /**
     * Reads the file as UTF-8.
     */
    public boolean init(File file) {
        return init(file, "UTF-8");
    }

    /**
     * Reads and parses the file in the given charset; false when it can't be read.
     */
    public boolean init(File file, String charset) {
        mInitDone = false;
        mSentences.clear();
        mOffset = 0;
        if (file == null || !file.isFile()) {
            return false;
        }
        String text;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), charset == null ? "UTF-8" : charset);
        } catch (IOException e) {
            LogUtil.e(TAG, "read lyric " + file + " failed", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        parse(text);
        mInitDone = true;
        return true;
    }

    /**
     * Parses LRC text into sentences sorted by time; each ends where the next begins.
     */
    void parse(String text) {
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        mRawLyricStr = text;
        for (String line : text.split("\r\n|\n|\r")) {
            Matcher offset = OFFSET_TAG.matcher(line);
            if (offset.find()) {
                try {
                    mOffset = -Integer.parseInt(offset.group(1).replace("+", ""));
                } catch (NumberFormatException e) {
                    mOffset = 0;
                }
                continue;
            }
            Matcher m = TIME_TAG.matcher(line);
            List<Long> times = new ArrayList<Long>();
            int end = 0;
            while (m.find() && m.start() == end) {
                times.add(toMillis(m.group(1), m.group(2), m.group(3)));
                end = m.end();
            }
            if (times.isEmpty()) {
                continue;
            }
            String content = line.substring(end).trim();
            for (Long time : times) {
                mSentences.add(new LyricSentence(time, content));
            }
        }
        Collections.sort(mSentences, new Comparator<LyricSentence>() {
            @Override
            public int compare(LyricSentence a, LyricSentence b) {
                return a.getFromTime() < b.getFromTime() ? -1
                        : (a.getFromTime() == b.getFromTime() ? 0 : 1);
            }
        });
        for (int i = 0; i < mSentences.size(); i++) {
            LyricSentence s = mSentences.get(i);
            if (i + 1 < mSentences.size()) {
                s.setToTime(mSentences.get(i + 1).getFromTime());
            } else {
                s.setToTime(s.getFromTime() + LAST_SENTENCE_DURATION);
            }
        }
    }

    private static long toMillis(String min, String sec, String fraction) {
        long millis = (Long.parseLong(min) * 60 + Long.parseLong(sec)) * 1000;
        if (fraction != null) {
            // "3" is 300 ms, "30" is 300 ms, "300" is 300 ms.
            long f = Long.parseLong(fraction);
            for (int i = fraction.length(); i < 3; i++) {
                f *= 10;
            }
            millis += f;
        }
        return millis;
    }

    public boolean isInitDone() {
        return mInitDone;
    }

    public int getLines() {
        return mSentences.size();
    }

    /**
     * The sentence at index, or null outside the range.
     */
    public LyricSentence getSentence(int index) {
        if (index < 0 || index >= mSentences.size()) {
            return null;
        }
        return mSentences.get(index);
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * The file's text as read, tags included.
     */
    public String getRawLyricStr() {
        return mRawLyricStr;
    }

    @Override
    public String toString() {
        return "Lyric [requestId=" + mRequestId + ", path=" + mLyricPath + ", lines="
                + mSentences.size() + ", initDone=" + mInitDone + "]";
    }
}
