/*
 * Thin wrappers over android.util.Log that drop null or empty messages and, in the tagged variants
 * and d(log), prefix the current thread id. The a() overloads log MotionEvent actions under a
 * fixed tag and keep the last action seen per class/method key in a static map, so repeated
 * actions can be skipped. flood() hands the message to FileUtils to be written to a "/log" file.
 */
package com.baidu.music.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;

/**
 * 日志工具类.
 *
 *
 */
public class LogUtil {
    /** 默认的TAG. */
    public static final String DEFAULT_TAG = "BaiduMusic";

    /**
     * Compile-time switch checked by every level method; when false, only a() still logs.
     */
    private static final boolean LOGGABLE = true;

    /**
     * When true, the tagged variants and d(log) prepend the thread id.
     */
    private static final boolean LOG_TID = true;
    
    /**
     * Keyed by className+methodName joined with no separator, so ("AB","C") and ("A","BC") share
     * one entry.
     */
    private static HashMap<String,Integer> actionMap = new HashMap<String,Integer>();

    /**
     * Debug级别的Log.
     *
     * @param tag
     *            标志，使用类名+方法名
     * @param log
     *            日志消息
     */
    public static void d(String tag, String log) {
        // TextUtils.isEmpty is true for both null and "", so a null message is dropped rather than
        // passed to Log.
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                // A message "start" on thread 1 becomes "[tid:1], start".
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.d(tag, log);
        }
    }
    
    /**
     * Defaults to skipping repeats of the same action for this key.
     */
    public static void a(String className, String methodName, MotionEvent ev, String log) {
        a(className, methodName, ev, log, true);
    }
    
    /**
     *  Logs the action of a motion event; when ignore is set, an action equal to the last one
     *  logged for the same class and method is skipped.
     */
    public static void a(String className, String methodName, MotionEvent ev, String log, boolean ignore) {
        if (ev == null) {
            return;
        }
        
        int action = ev.getAction();
       
        String key = className + methodName;
        
        Integer storedAction = actionMap.get(key);
        // -10 stands for "nothing stored yet", so the first event for a key is always logged.
        int lastAction = -10;
        if (storedAction != null) {
            lastAction = storedAction;
        }
        // The map is updated before the ignore check, so repeats are tracked even for calls with
        // ignore false.
        if (action != lastAction) {
            actionMap.put(key, action);
        }
        if (ignore && action == lastAction) {
            return;
        }
        
        // Uses the fixed tag "ActionTracker", adds no thread prefix and is not gated by LOGGABLE.
        Log.d("ActionTracker", "class : " + className + ", method : "+ methodName + ", action : " + getAction(action) +", log : " + log);
        
    }
    
    public static void a(String className, String methodName, MotionEvent ev) {
        a(className, methodName, ev, "");
    }
    
    /**
     * Returns null for any other value, including pointer actions or values carrying pointer-index
     * bits; string concatenation then prints it as "null".
     */
    public static String getAction(int action) {
        switch(action) {
        case MotionEvent.ACTION_DOWN: return "ACTION_DOWN";
        case MotionEvent.ACTION_MOVE: return "ACTION_MOVE";
        case MotionEvent.ACTION_UP:  return "ACTION_UP";
        case MotionEvent.ACTION_CANCEL: return "ACTION_CANCEL";
        case MotionEvent.ACTION_OUTSIDE: return "ACTION_OUTSIDE";
        case MotionEvent.ACTION_SCROLL:  return "ACTION_SCROLL";
        }
        return null;
    }

    /**
     * Debug级别的Log.
     *
     * @param log
     *            日志消息
     */
    public static void d(String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.d(DEFAULT_TAG, log);
        }
    }

    /**
     * 警告Log.
     *
     * @param tag
     *            标志，使用类名+方法名
     * @param log
     *            日志消息
     */
    public static void w(String tag, String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.w(tag, log);
        }
    }

    /**
     * 警告Log(默认标志).
     *
     * @param log
     *            日志消息
     */
    public static void w(String log) {
        // Unlike the tagged w(tag, log), this default-tag form adds no thread prefix; the same
        // holds for e(log), i(log) and v(log).
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            Log.w(DEFAULT_TAG, log);
        }
    }

    /**
     * 错误Log.
     *
     * @param tag
     *            标志，使用类名+方法名
     * @param log
     *            日志消息
     * @param tr
     *            异常
     */
    public static void e(String tag, String log, Throwable tr) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.e(tag, log);
            // The stack trace goes to System.err, not to Log, and a null tr throws
            // NullPointerException here.
            tr.printStackTrace();
        }
    }

    /**
     * 错误Log.
     *
     * @param tag
     *            标志，使用类名+方法名
     * @param log
     *            日志消息
     */
    public static void e(String tag, String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.e(tag, log);
        }
    }

    /**
     * 错误Log(默认标志).
     *
     * @param log
     *            日志消息
     */
    public static void e(String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            Log.e(DEFAULT_TAG, log);
        }
    }

    /**
     * 告知Log.
     *
     * @param tag
     *            标志，使用类名+方法名
     * @param log
     *            日志消息
     */
    public static void i(String tag, String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.i(tag, log);
        }
    }

    /**
     * 告知Log(默认标志).
     *
     * @param log
     *            日志消息
     */
    public static void i(String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            Log.i(DEFAULT_TAG, log);
        }
    }

    /**
     * 详细Log.
     *
     * @param tag
     *            标志，使用类名+方法名
     * @param log
     *            日志消息
     */
    public static void v(String tag, String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            if (LOG_TID) {
                log = "[tid:" + Thread.currentThread().getId() + "]" + ", " + log;
            }
            Log.v(tag, log);
        }
    }

    /**
     * 详细Log(默认标志).
     *
     * @param log
     *            日志消息
     */
    public static void v(String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            Log.v(DEFAULT_TAG, log);
        }
    }

    /**
     * 将日志追加写入文件"/log".
     *
     * @param context
     *            上下文
     * @param log
     *            日志消息
     */
    public static void flood(Context context, String log) {
        if (!TextUtils.isEmpty(log) && LOGGABLE) {
            String sFlood = log + "\n";
            // The trailing newline keeps entries on separate lines; getBytes() encodes with the
            // platform default charset.
            FileUtils.writeToFile(context, sFlood.getBytes(), "/log", true);
        }
    }
}
