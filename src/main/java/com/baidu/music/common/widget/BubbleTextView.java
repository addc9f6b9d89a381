package com.baidu.music.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;

/**
 * One card of the focus-picture pager: shows the picture at an address, fetched at the pager's
 * size so the cached copy fits the card.
 */
public class BubbleTextView extends RecyclingImageView {

    public BubbleTextView(Context context) {
        super(context);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIconUrl(String url, int width, int height, ImageFetcher fetcher) {
        ImageParam param = new ImageParam(url, 0);
        param.setWidth(width);
        param.setHeight(height);
        fetcher.loadImage(param, this);
    }
}
