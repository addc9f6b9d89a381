package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for fetched pictures in recycled rows. A row whose size is fixed by its own layout
 * params clears requsetLayout, so setting a new picture does not ask the whole list for a new
 * layout pass.
 */
public class RecyclingImageView extends ImageView {

    /** When false, requestLayout calls are dropped (the view's size never depends on its image). */
    public boolean requsetLayout = true;

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestLayout() {
        if (requsetLayout) {
            super.requestLayout();
        }
    }
}
