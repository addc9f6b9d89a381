/*
 * Turns widget broadcasts into app actions. The start-activity action opens the splash screen when
 * the first_start_app preference has never been written, which reads as -1, and opens the main
 * screen otherwise. Every other action is forwarded to MusicPlayService through startService, with
 * a "command" extra chosen from the action.
 */
package com.baidu.music.ui.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.splash.SplashActivity;
import com.ixderex.mp3.oemc.android.TingApplication;

/**
 * 用于widget的播放控制
 */
public class WidgetPlayReceiver extends BroadcastReceiver {
    private static final String TAG = WidgetPlayReceiver.class.getSimpleName();
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_PLAY_PAUSE = "pause";
    public static final String ACTION_PREVIOUS = "pre";
    public static final String EXTRA_INIT_FROM_MAIN_APP = "EXTRA_INIT_FROM_MAIN_APP";
    public static final String EXTRA_INIT_FROM_MEDIA_BUTTON = "EXTRA_INIT_FROM_MEDIA_BUTTON";

    @Override
    public void onReceive(Context context, Intent intent) {
        String commandAction = intent.getAction();
        LogUtil.i(TAG, "onReceive action = " + commandAction);
        if ("com.ixderex.oemc.widget.start_activity".equals(commandAction)) {
            // Only the default -1 leads to the splash screen; any stored value, even 0, takes the
            // main-screen path.
            int firstStartApp = MusicUtils.getIntPref(TingApplication.getAppContext(), "first_start_app", -1);
            if (firstStartApp == -1) {
                Intent intent2 = new Intent(context, SplashActivity.class);
                intent2.setAction(Intent.ACTION_MAIN);
                intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                // A receiver's context is not an Activity, so Android needs FLAG_ACTIVITY_NEW_TASK
                // to start an activity from here.
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            } else {
                // 非首次启动直接进入主界面
                Intent intent2 = new Intent(context, UIMain.class);
                intent2.setAction(Intent.ACTION_MAIN);
                intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
            }
        } else {
            // 把widget的播放控制转发给MusicPlayService
            Intent i = new Intent(context, MusicPlayService.class);
            // 下一曲
            if (commandAction.equals(ACTION_NEXT)) {
                i.putExtra("command", "next_widget");
                // 上一曲
            } else if (commandAction.equals(ACTION_PREVIOUS)) {
                i.putExtra("command", "previcous_widget");
                // 播放暂停
            } else if (commandAction.equals(ACTION_PLAY_PAUSE)) {
                i.putExtra("command", "play_or_pause_widget");
            }
            // startService launches the service if it is not running and then hands it this
            // intent, so one call also covers a stopped service.
            context.startService(i);
        }
    }
}
