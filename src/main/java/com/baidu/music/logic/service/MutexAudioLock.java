/*
 * Single shared holder of the system AudioManager that requests and gives up audio focus for the
 * music stream. getInstance creates it lazily from the application context; requestAudioFocus asks
 * for full focus up to three times and abandonAudioFocus releases it. Both focus methods and the
 * static synchronized getInstance lock the class object, so these calls from different threads run
 * one at a time.
 */
package com.baidu.music.logic.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.baidu.music.common.utils.LogUtil;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 类说明：全局互斥
 * 
 */
public class MutexAudioLock {
    private static final String TAG = "MutexAudioLock";
    private AudioManager mAudioManager;
    private static MutexAudioLock instance;
    /**
     * Attempts per request; both a refusal and an exception use one up.
     */
    private final int requestAudioFocusCount = 3;

    private MutexAudioLock() {
        mAudioManager = (AudioManager) TingApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized MutexAudioLock getInstance() {
        if (instance == null) {
            instance = new MutexAudioLock();
        }
        return instance;
    }

    /**
     * 申请audiofocus权限
     */
    public boolean requestAudioFocus(OnAudioFocusChangeListener aFocusChangeListener) {
        synchronized (MutexAudioLock.class) {
            int count = 0;
            // Example: three refusals take count to 1, 2, 3 and the loop ends returning false; a
            // grant on any attempt returns true at once.
            do {
                LogUtil.d(TAG, "in MutexAudioLock  requestAudioFocus count =  " + count);
                try {
                    if (mAudioManager.requestAudioFocus(aFocusChangeListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        return true;
                    }
                    count++;
                } catch (Exception e) {
                    count++;
                    LogUtil.d(TAG, "in MutexAudioLock  requestAudioFocus error");
                    e.printStackTrace();
                }
            } while (count < requestAudioFocusCount);
            return false;
        }
    }

    /**
     * 取消audiofocus权限
     */
    public void abandonAudioFocus(OnAudioFocusChangeListener afChangeListener) {
        LogUtil.d(TAG, "in MutexAudioLock  abandonAudioFocus ");
        synchronized (MutexAudioLock.class) {
            try {
                mAudioManager.abandonAudioFocus(afChangeListener);
            } catch (Exception e) {
                LogUtil.d(TAG, "in MutexAudioLock  abandonAudioFocus  error");
                e.printStackTrace();
            }
        }
    }
}
