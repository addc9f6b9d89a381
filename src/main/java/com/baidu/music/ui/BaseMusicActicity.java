package com.baidu.music.ui;

import android.support.v4.app.FragmentActivity;

import com.baidu.music.logic.log.UserBehaviorLogHelper;

/**
 * Base of the program's own screens outside UIMain (settings, scan, search, dialogs...). It hosts
 * support fragments and records each screen the user comes to in the behaviour log.
 */
public class BaseMusicActicity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        UserBehaviorLogHelper.onViewStart(getClass().getSimpleName());
    }
}
