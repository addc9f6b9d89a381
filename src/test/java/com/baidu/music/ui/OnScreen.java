package com.baidu.music.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** The texts an activity shows, for screen tests whose data comes over the network. */
public final class OnScreen {

    private OnScreen() {
    }

    /** Runs the main looper until the text shows (at most three seconds); the texts shown then. */
    public static List<String> waitFor(Activity activity, String text) throws InterruptedException {
        List<String> texts = texts(activity);
        for (int i = 0; i < 100 && !texts.contains(text); i++) {
            // a frame's time, so that layout passes run and lists make their rows
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
            texts = texts(activity);
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
