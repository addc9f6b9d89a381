/*
 * Turns headset and media-key broadcasts into playback commands for MusicPlayService, telling
 * single, double and long presses of the headset hook apart. onReceive keeps only media-button
 * intents while the headset setting is on; procMediaBtnIntent maps the key to a command, tracks
 * press and release timing in static fields, and posts a delayed or immediate message to a static
 * handler. The handler reads userEvent, set to 1 by a press and 2 by a release, to decide whether
 * a gesture still applies before calling startMusicService. Each posting first clears pending
 * gestures through removeEvent.
 */
package com.baidu.music.logic.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.preference.PreferencesController;

/**
 * 
 * 监听手机按钮广播
 */
@SuppressLint("NewApi")
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    public static final String TAG = "MediaButtonIntentReceiver";

    public static final boolean DEBUG = true;

    /**
     * Delay before a single click is dispatched, leaving time for a second press to cancel it and
     * become a double click.
     */
    private static final int MESSAGE_DELY = 300;

    /**
     * Event time of the first ACTION_DOWN of the current press; reset to 0 on release so the next
     * press records its own start.
     */
    private static long mLastKeyDownTime = 0;

    /**
     * Wall-clock time of the latest ACTION_DOWN, used to spot a second press within one second.
     */
    private static long mLastDownTime = 0;

    /**
     * Wall-clock time of the latest ACTION_UP; while it is 0 no double click can be detected.
     */
    private static long mlastKeyUpTime = 0;

    /**
     * True from a key's first ACTION_DOWN until its release, so auto-repeated downs do not
     * schedule another long press.
     */
    private static boolean mDown = false;

    /**
     * Gesture phase read by the handler: 1 after a press, 2 after a release, 0 once a message has
     * been handled.
     */
    private static int userEvent = 0;

    /**
     * Set when a long press has fired, so the release that ends it does not also produce a single
     * click.
     */
    private static boolean isLong = false;

    /**
     * Toggled by each press within a second of the previous one, so only every second press of a
     * fast run counts as a double.
     */
    private static boolean isDouble = false;

    /*
     * 手机事件枚举定义
     */
    interface MediaEvent {
        int DOWN_ONE_EVENT = 1;

        int DOWN_DOUBLE_EVENT = 2;

        int DOWN_LONG_EVENT = 3;

        int EVENT_UP = 4;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            LogUtil.d(TAG, "onReceive");
        }
        if (!intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            return;
        }
        // With the headset-control setting off, presses are ignored entirely.
        if (PreferencesController.getInstance().hasOpenHeadSet()) {
            procMediaBtnIntent(context, intent);
        }
    }

    /**
     * Static so pending gestures outlive each broadcast, which may reach a new receiver instance;
     * the context travels in msg.obj and the command in the "cmd" extra.
     */
    private static Handler mMediaButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;
            String command = msg.getData().getString("cmd");

            // Logged for every message, including gestures that the checks below drop.
            LogController.createInstance().pvListClicked("dri_wire");
            
            switch (msg.what) {
                case MediaEvent.DOWN_ONE_EVENT:
                    if (DEBUG) {
                        LogUtil.d(TAG, "one click;" + "command is:" + command);
                    }
                    // Fires only if the key was released and no new press has come since; a new
                    // press sets userEvent back to 1.
                    if (userEvent == 2) {
                        startMusicService(context, command);
                        removeMessages(MediaEvent.DOWN_ONE_EVENT);
                    }
                    userEvent = 0;
                    break;

                case MediaEvent.DOWN_DOUBLE_EVENT:
                    if (DEBUG) {
                        LogUtil.d(TAG, "double click:");
                    }
                    if (userEvent == 2) {
                        // A double click always sends the next-track command, whatever command was
                        // stored.
                        startMusicService(context, "next_mediabutton");
                    }
                    removeMessages(MediaEvent.DOWN_DOUBLE_EVENT);
                    userEvent = 0;
                    isLong = false;
                    break;

                case MediaEvent.DOWN_LONG_EVENT:
                    if (DEBUG) {
                        LogUtil.d(TAG, "long click:");
                    }
                    // Still 1 only while the key is held; a release sets 2, so a long message that
                    // was not removed in time does nothing.
                    if (userEvent == 1) {
                        // The long press sends the previous-track command; the "cmd" extra stored
                        // with the message is not read here.
                        startMusicService(context, "previcous_mediabutton");
                        isLong = true;
                    }
                    removeMessages(MediaEvent.DOWN_LONG_EVENT);
                    userEvent = 0;
                    break;

                default:
                    break;
            }
        }
    };

    public void procMediaBtnIntent(Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Media keys are ignored while a call is ringing or active.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        // Commands are only forwarded once the playback service exists.
        if (!MusicPlayService.isServiceCreate) {
            return;
        }

        int keycode = event.getKeyCode();
        int action = event.getAction();
        long eventtime = event.getEventTime();
        if (DEBUG) {
            LogUtil.d(TAG, "control_play()>>keycode:" + keycode + ";action:" + action);
        }
        String command = null;
        // Play, pause and play/pause keys share the hook's toggle command; unlisted keys leave
        // command null and the broadcast is not aborted.
        switch (keycode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                command = "play_or_pause_mediabutton";
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "play_or_pause_mediabutton";
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next_mediabutton";
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "previcous_mediabutton";
                break;

            default:
                break;
        }
        if (command != null) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (DEBUG) {
                    LogUtil.e(TAG, "DOWN");
                }
                // 一秒内的第二次按下记为双击
                if (System.currentTimeMillis() - mLastDownTime < 1000) {
                    // Example: presses at 0, 400 and 800 ms give false, true, false, so the third
                    // press starts a new pair instead of another double.
                    if (isDouble) {
                        isDouble = false;
                    } else {
                        isDouble = true;
                    }

                } else {
                    isDouble = false;
                }

                mLastDownTime = System.currentTimeMillis();
                // 紧随上次抬起的按下，取消尚未处理的单击消息
                if (System.currentTimeMillis() - mlastKeyUpTime < 500) {
                    mMediaButtonHandler.removeMessages(MediaEvent.DOWN_ONE_EVENT);
                }
                // Only the first down of a press is handled; repeated downs while the key is held
                // skip this block.
                if (!mDown) {
                    if (mLastKeyDownTime == 0) {
                        mLastKeyDownTime = eventtime;
                    }
                    
                    mDown = true;
                    /** 长按上一首 **/
                    if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                        // For the hook key, schedule a long-press check one second out, which acts
                        // only if no release arrives first.
                        Message msg = mMediaButtonHandler.obtainMessage(MediaEvent.DOWN_LONG_EVENT);
                        Bundle bun = new Bundle();
                        bun.putString("cmd", "next_mediabutton");
                        msg.setData(bun);
                        msg.obj = context;

                        removeEvent();
                        mMediaButtonHandler.sendMessageDelayed(msg, 1000);
                    }
                    userEvent = 1;
                }
            } else {
                if (action == KeyEvent.ACTION_UP) {
                    // Marks the press as released, which lets a pending click dispatch and stops a
                    // pending long press from acting.
                    userEvent = 2;
                    Log.i(TAG, "UP");
                    if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                        long nowKeyUpTime = System.currentTimeMillis();

                        if (DEBUG) {

                            LogUtil.d(TAG, "up:>>" + mlastKeyUpTime + "," + (nowKeyUpTime - mlastKeyUpTime)
                                    + ", isDouble =" + isDouble);
                        }
                        /** 点击播放暂停按钮 **/
                        /** 双击 **/
                        if (mlastKeyUpTime != 0 && (nowKeyUpTime - mlastKeyUpTime) < 900 && isDouble) {

                            // Example: down 0, up 100, down 250, up 350; the second down sets
                            // isDouble and cancels the click queued at 100, and this up, 250 ms
                            // after the first, posts the double ahead of everything queued.
                            Message msg = mMediaButtonHandler.obtainMessage(MediaEvent.DOWN_DOUBLE_EVENT, context);
                            Bundle bun = new Bundle();
                            bun.putString("cmd", command);
                            msg.setData(bun);
                            msg.obj = context;

                            removeEvent();
                            mMediaButtonHandler.sendMessageAtFrontOfQueue(msg);
                        }
                        /** 单击 **/
                        else if ((eventtime - mLastKeyDownTime) < 1500) {
                            // After a long press has fired, the release is swallowed instead of
                            // becoming a single click.
                            if (!isLong) {
                                Message msg = mMediaButtonHandler.obtainMessage(MediaEvent.DOWN_ONE_EVENT,
                                        context);
                                Bundle bun = new Bundle();
                                bun.putString("cmd", command);
                                msg.setData(bun);
                                msg.obj = context;

                                removeEvent();
                                mMediaButtonHandler.sendMessageDelayed(msg, MESSAGE_DELY);
                            }
                            isLong = false;
                        }
                    } else {
                        /** 上下首按钮不需要判断double单击事件 **/
                        Message msg = mMediaButtonHandler.obtainMessage(MediaEvent.DOWN_ONE_EVENT, context);
                        Bundle bun = new Bundle();
                        bun.putString("cmd", command);
                        msg.setData(bun);
                        msg.obj = context;

                        removeEvent();
                        mMediaButtonHandler.sendMessageDelayed(msg, MESSAGE_DELY);
                    }
                    // The release time feeds the next double-click and 500 ms cancel checks.
                    mLastKeyDownTime = 0;
                    mlastKeyUpTime = System.currentTimeMillis();
                }
                mDown = false;
            }
            // 停止广播传播
            bdAbortBroadcast();
        }
    }

    /**
     * abortBroadcast is only valid for ordered broadcasts, so it is guarded; failures are logged
     * and ignored.
     */
    private void bdAbortBroadcast() {
        try {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动播放服务
     * 
     * @param context
     * @param command 控制命令
     */
    public static void startMusicService(Context context, String command) {
        // 统一开关控制
        if (PreferencesController.getInstance().hasOpenHeadSet()) {
            // The setting is checked again because handler messages run up to a second after
            // onReceive's check.
            Intent i = new Intent(context, MusicPlayService.class);
            i.putExtra("command", command);
            i.putExtra("EXTRA_INIT_FROM_MEDIA_BUTTON", true);
            context.startService(i);
        }
    }

    public static void regMediaBtnEventReceiver(Context context) {
        try {
            // registerMediaButtonEventReceiver(ComponentName) exists from API 8; Error is caught
            // as well in case the method is absent at run time.
            if (Build.VERSION.SDK_INT >= 8) {
                AudioManager mAudioManager = (AudioManager) context.getApplicationContext().
                        getSystemService(Context.AUDIO_SERVICE);
                ComponentName mediaBtnCN = new ComponentName(context.getApplicationContext().getPackageName(),
                        MediaButtonIntentReceiver.class.getName());
                mAudioManager.registerMediaButtonEventReceiver(mediaBtnCN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public static void unRegMediaBtnEventReceiver(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 8) {
                AudioManager mAudioManager = (AudioManager) context.getApplicationContext().
                        getSystemService(Context.AUDIO_SERVICE);
                ComponentName mediaBtnCN = new ComponentName(context.getApplicationContext().getPackageName(),
                        MediaButtonIntentReceiver.class.getName());
                // Must name the same component that regMediaBtnEventReceiver registered.
                mAudioManager.unregisterMediaButtonEventReceiver(mediaBtnCN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes pending long, double and single messages, so whatever is posted next is the only
     * gesture left to run.
     */
    static void removeEvent() {
        mMediaButtonHandler.removeMessages(MediaEvent.DOWN_LONG_EVENT);
        mMediaButtonHandler.removeMessages(MediaEvent.DOWN_DOUBLE_EVENT);
        mMediaButtonHandler.removeMessages(MediaEvent.DOWN_ONE_EVENT);
    }
}
