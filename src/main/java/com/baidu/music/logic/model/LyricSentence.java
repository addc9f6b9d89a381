package com.baidu.music.logic.model;

import java.io.Serializable;

/**
 * One timed line of a lyric: its text and the time span (ms from the start of the song) it is
 * shown.
 */
public class LyricSentence implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mFromTime;
    private long mToTime;
    private String mContent;

    public LyricSentence(long fromTime, String content) {
        mFromTime = fromTime;
        mContent = content;
    }

    public long getFromTime() {
        return mFromTime;
    }

    public long getToTime() {
        return mToTime;
    }

    public void setToTime(long toTime) {
        mToTime = toTime;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        return "LyricSentence [" + mFromTime + "-" + mToTime + ": " + mContent + "]";
    }
}
