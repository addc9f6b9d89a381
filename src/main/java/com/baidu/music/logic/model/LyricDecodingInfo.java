package com.baidu.music.logic.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lyric a view shows: its sentences with start and end times, and the line for a play
 * position.
 */
public class LyricDecodingInfo {

    /**
     * Called when the sentences are replaced or cleared.
     */
    public interface OnLyricResetListener {
        void onReset();
    }

    /** The sentences' text, in time order. */
    public List<String> mSentencesList = Collections.synchronizedList(new ArrayList<String>());

    private long[] mStartTimes = new long[0];
    private long[] mEndTimes = new long[0];

    private OnLyricResetListener mOnLyricResetListener;

    public void setOnLryicResetListener(OnLyricResetListener listener) {
        mOnLyricResetListener = listener;
    }

    /**
     * Takes sentences with their start and end times. False, leaving the info as it was, when
     * there are none or the three arrays differ in length.
     */
    public synchronized boolean setInfo(String[] sentences, long[] startTimes, long[] endTimes) {
        if (sentences == null || startTimes == null || endTimes == null || sentences.length == 0
                || sentences.length != startTimes.length || sentences.length != endTimes.length) {
            return false;
        }
        mSentencesList.clear();
        for (String s : sentences) {
            mSentencesList.add(s == null ? "" : s);
        }
        mStartTimes = startTimes.clone();
        mEndTimes = endTimes.clone();
        notifyReset();
        return true;
    }

    /**
     * Takes the sentences of a parsed lyric, its offset applied.
     */
    public boolean setInfo(Lyric lyric) {
        if (lyric == null || !lyric.isInitDone()) {
            return false;
        }
        int lines = lyric.getLines();
        String[] sentences = new String[lines];
        long[] starts = new long[lines];
        long[] ends = new long[lines];
        int offset = lyric.getOffset();
        for (int i = 0; i < lines; i++) {
            LyricSentence s = lyric.getSentence(i);
            sentences[i] = s.getContent();
            starts[i] = s.getFromTime() + offset;
            ends[i] = s.getToTime() + offset;
        }
        return setInfo(sentences, starts, ends);
    }

    public synchronized void reset() {
        mSentencesList.clear();
        mStartTimes = new long[0];
        mEndTimes = new long[0];
        notifyReset();
    }

    public int getLines() {
        return mSentencesList.size();
    }

    /**
     * The text of a line, "" outside the range.
     */
    public String getSentence(int index) {
        synchronized (mSentencesList) {
            if (index < 0 || index >= mSentencesList.size()) {
                return "";
            }
            return mSentencesList.get(index);
        }
    }

    /**
     * The last line that has started by position (ms), or -1 before the first line or without
     * lines.
     */
    public synchronized int seekTime(long position) {
        int line = -1;
        for (int i = 0; i < mStartTimes.length; i++) {
            if (mStartTimes[i] <= position) {
                line = i;
            } else {
                break;
            }
        }
        return line;
    }

    public synchronized long getSentenceStartTime(int index) {
        return (index < 0 || index >= mStartTimes.length) ? 0 : mStartTimes[index];
    }

    public synchronized long getSentenceEndTime(int index) {
        return (index < 0 || index >= mEndTimes.length) ? 0 : mEndTimes[index];
    }

    public synchronized long getSentenceDuration(int index) {
        return getSentenceEndTime(index) - getSentenceStartTime(index);
    }

    /**
     * The share of a line's duration that belongs to a part of it of length characters (a line
     * too long for the view is shown in parts).
     */
    public synchronized long getChildSentenceDuration(int index, int length) {
        int total = getSentence(index).length();
        if (total == 0) {
            return 0;
        }
        return getSentenceDuration(index) * length / total;
    }

    private void notifyReset() {
        if (mOnLyricResetListener != null) {
            mOnLyricResetListener.onReset();
        }
    }
}
