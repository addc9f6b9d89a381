package com.baidu.music.common.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

/**
 * Short show and hide animations for views. The listener, which may be null, hears the start
 * and the end of the animation.
 */
public class AnimationUtil {

    private static final long DURATION_FLIP = 300;
    private static final long DURATION_FADE = 300;

    /**
     * Slides the view down by its own height, out of sight. The view stays as it is afterwards;
     * the listener decides what to do at the end (usually hide it).
     */
    public static void flipDown(View view, AnimationListener listener) {
        if (view == null) {
            return;
        }
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        start(view, animation, DURATION_FLIP, listener);
    }

    /**
     * Makes the view visible and slides it up from below its place. A hidden view is not drawn
     * and would never run the animation, so it is shown first.
     */
    public static void flipUp(View view, AnimationListener listener) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        start(view, animation, DURATION_FLIP, listener);
    }

    /** Makes the view visible and fades it in. */
    public static void show(View view, AnimationListener listener) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        start(view, new AlphaAnimation(0f, 1f), DURATION_FADE, listener);
    }

    /** Fades the view out and leaves it invisible (its space kept). */
    public static void hide(final View view, final AnimationListener listener) {
        if (view == null) {
            return;
        }
        Animation animation = new AlphaAnimation(1f, 0f);
        start(view, animation, DURATION_FADE, new AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
                if (listener != null) {
                    listener.onAnimationStart(a);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
                if (listener != null) {
                    listener.onAnimationRepeat(a);
                }
            }

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.INVISIBLE);
                if (listener != null) {
                    listener.onAnimationEnd(a);
                }
            }
        });
    }

    private static void start(View view, Animation animation, long duration,
            AnimationListener listener) {
        animation.setDuration(duration);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.clearAnimation();
        view.startAnimation(animation);
    }
}
