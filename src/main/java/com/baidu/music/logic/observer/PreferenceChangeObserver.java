package com.baidu.music.logic.observer;

import android.os.Bundle;

/**
 *在线设置改变时应该做些什么
 *
 */
public interface PreferenceChangeObserver {
    /**
     * @param action
     * @param extras
     *        extras for this pref later.
     */
    void onPreferenceChange(String action, Bundle extras);
}
