package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixderex.mp3.oemc.android.R;

/**
 * Root of a detail page's header (album, singer, list): a relative layout whose picture is the
 * one a BDPullListView stretches when pulled. The picture is the view with id pull_image, or
 * else the first image view in the layout.
 */
public class BDPullHeaderLayout extends RelativeLayout {

    private ImageView mPullImage;

    public BDPullHeaderLayout(Context context) {
        super(context);
    }

    public BDPullHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDPullHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView getPullImage() {
        if (mPullImage == null) {
            View v = findViewById(R.id.pull_image);
            mPullImage = v instanceof ImageView ? (ImageView) v : findFirstImage(this);
        }
        return mPullImage;
    }

    private static ImageView findFirstImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                return (ImageView) child;
            }
            if (child instanceof ViewGroup) {
                ImageView found = findFirstImage((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
