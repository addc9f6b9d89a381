/*
 * Holds one song-recognition result and its response time, both fixed at construction. It emits
 * them as the hasresult and rt pairs after the getAction() result, under action code "soundknow".
 */
package com.baidu.music.logic.log.Action;

import com.baidu.music.logic.log.LogUrlHelper;

/**
 * 唱歌识曲日志，包括有无结果和响应时间
 */
public class SongRecognitionAction extends BaseAction {
    private static final String SOUND_RECOG_ACTION = "soundknow";
    public static final String TAG_SONG_RECOGNITION_RESULT = "hasresult";
    public static final String TAG_SONG_RECOGNITION_RT = "rt";
    
    private boolean mHasResult;
    private long mTime;
    
    public SongRecognitionAction(boolean hasResult, long time) {
        mHasResult = hasResult;
        mTime = time;
    }
    
    @Override
    protected String getActionParams() {
        // rt carries the caller-supplied time as a raw long, with no unit conversion or rounding,
        // unlike the averages in PerformanceAction.
        return getAction() + "&" + LogUrlHelper.getKeyAndValue(TAG_SONG_RECOGNITION_RESULT, mHasResult) + "&" + LogUrlHelper.getKeyAndValue(TAG_SONG_RECOGNITION_RT, mTime);
    }

    @Override
    public String getActionCode() {
        return SOUND_RECOG_ACTION;
    }

}
