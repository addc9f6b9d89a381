/*
 * Process-wide front for audio capture. The single instance returned by ins() builds a fresh
 * Recorder on each startRecord call, using 44100 Hz mono PCM encoded at 32000 bps into the given
 * path, and drops it on stopRecord. getRecordVolume polls the peak amplitude from the live
 * Recorder. The last path stays readable through getRecordPath after stopping.
 */
package com.baidu.music.common.recorder;

import android.util.Log;

import com.baidu.music.common.utils.LogUtil;

import java.io.IOException;

/**
 * 录音入口类
 */
public class MyRecorder {
    static final int SampleRate = 44100;

    static final int Channel = 1;//1位单声道，2为立体声

    static final int BitRate = 32000;//映射到AAC的比特率，从而调整输出aac音质

    /**
     * Created eagerly at class load, so ins() never returns null.
     */
    private static MyRecorder self = new MyRecorder();

    private String mPath;

    private Recorder _rec;

    private static final String TAG = "MyRecorder";

    private MyRecorder() {

    }

    public synchronized static MyRecorder ins() {
        return self;
    }

    public boolean startRecord(String path) throws IOException {
        mPath = path;
        _rec = new Recorder(mPath, SampleRate, Channel, BitRate);
        // False means the file, the AudioRecord or the native encoder could not be set up; _rec
        // still holds the unstarted Recorder.
        boolean bsuccess = _rec.startRecord();

        if (!bsuccess) {
            LogUtil.e(TAG, ">>>创建AudioRecord失败");
        }
        return bsuccess;
    }

    public String getRecordPath() {
        return mPath;
    }

    public boolean stopRecord() {
        if (_rec != null) {
            _rec.stopRecord();
            _rec = null;
        }
        return true;
    }

    public int getRecordVolume() {
        // Returns 0 when nothing is recording; otherwise the Recorder's peak since the previous
        // call.
        if(_rec==null){
            Log.d("MyRecorder","getRecordVolume >>null");
            return 0;
        }
        return _rec.getMaxAmplitude();
    }

    public final class AudioEncoder {
        /**
         * Default
         */
        public static final int DEFAULT = 0;
        /**
         * AMR (Narrowband) audio codec
         */
        public static final int AMR_NB = 1;
        /**
         * AMR (Wideband) audio codec
         */
        public static final int AMR_WB = 2;
        /**
         * AAC Low Complexity (AAC-LC) audio codec
         */
        public static final int AAC = 3;
        /**
         * High Efficiency AAC (HE-AAC) audio codec
         */
        public static final int HE_AAC = 4;
        /**
         * Enhanced Low Delay AAC (AAC-ELD) audio codec
         */
        public static final int AAC_ELD = 5;

        private AudioEncoder() {
        }
    }
}
