package com.baidu.music.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The texts an activity shows and the rows of its lists, for screen tests. */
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
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that a view and its children show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    /**
     * The list row (a direct child of a list) that shows text, or shows exactly the texts given;
     * null when none does.
     */
    public static View rowShowing(View view, String... text) {
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> shown = texts(list.getChildAt(i));
                if (text.length == 1 ? shown.contains(text[0]) : shown.equals(java.util.Arrays.asList(text))) {
                    return list.getChildAt(i);
                }
            }
            return null;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View row = rowShowing(group.getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Settles the activity until one of its lists shows the row (at most forty times); null when none does. */
    public static View waitForRow(Activity activity, String... text) {
        View row = null;
        for (int i = 0; i < 40 && row == null; i++) {
            settle(activity);
            row = rowShowing(activity.getWindow().getDecorView(), text);
        }
        return row;
    }

    /** Taps the item of the popup menu shown last that shows text. */
    public static void tapMenuItem(Activity activity, String text) {
        ViewGroup menu = (ViewGroup) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).contains(text)) {
                menu.getChildAt(i).performClick();
            }
        }
    }

    /** Moves the clock by ms in small steps, letting the player's threads run between. */
    public static void idle(int ms) {
        for (int t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper for half a second, then lays the window out on a 480x1600 screen. */
    public static void settle(Activity activity) {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /**
     * The colour of the solid shape that an image's placeholder art writes its word on; 0 when the
     * image is no such art (one colour only, or a glyph on a clear ground).
     */
    public static int wordArt(ImageView view) {
        Bitmap art = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int ground = art.getPixel(0, 0);
        for (int x = 0; x < art.getWidth(); x++) {
            for (int y = 0; y < art.getHeight(); y++) {
                if (art.getPixel(x, y) != ground && ground >>> 24 == 0xff) {
                    return ground;
                }
            }
        }
        return 0;
    }

    /** Whether an image shows the drawable art given, laid out with a size. */
    public static boolean showsArt(ImageView view, int art) {
        return view.getWidth() > 0 && view.getHeight() > 0 && ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(view.getResources(), art));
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
