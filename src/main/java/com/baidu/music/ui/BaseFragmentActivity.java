package com.baidu.music.ui;

import android.support.v4.app.FragmentActivity;

import com.baidu.music.common.utils.LogUtil;

/**
 * Base of the activities that host support fragments outside UIMain.
 */
public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Writes a debug line under the activity's class name.
     */
    protected void log(String msg) {
        LogUtil.d(getClass().getSimpleName(), msg);
    }
}
