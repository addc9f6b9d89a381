package com.baidu.music.ui.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout base of the player's views, which lay out their children themselves in dp: density
 * is the screen's pixels per dp.
 */
public class BaseFrameLayout extends FrameLayout {

    protected float density;

    public BaseFrameLayout(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
    }
}
