/*
 * Draws its drawable in a square as wide as the view at the top, a vertically mirrored copy
 * directly below it, and a shadow drawable from the width down to the view's height. A null bitmap
 * is replaced by a default album image loaded through ImageFetcher.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.ixderex.mp3.oemc.android.R;

/**
 * 专辑图片的倒影效果
 */
public class ReversalImageView extends RecyclingImageView {

    /**
     * Only concatenated in onDraw and never changed here, so it stays the identity.
     */
    Matrix mMatrix = new Matrix();
    Matrix mReversalMatrix = new Matrix();
    Drawable mShadow;

    public ReversalImageView(Context context) {
        super(context);
        init();
    }

    public ReversalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReversalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (null != bm) {
            super.setImageBitmap(bm);
        } else {
            // The view's context must be a FragmentActivity, or this cast throws.
            FragmentActivity activity = (FragmentActivity) getContext();
            ImageFetcher imageFetcher = ImageFetcher.getInstance(activity);
            ImageParam param = new ImageParam(R.drawable.default_album_playing);
            imageFetcher.loadImage(param, this);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    void init() {

        try {
            // Any failure from setLayerType is ignored so construction still completes.
            setLayerType(LAYER_TYPE_NONE, null);
        } catch (Throwable e) {

        }

        mShadow = getResources().getDrawable(R.drawable.player_reversalshadow);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            //画正图
            canvas.save();
            Drawable image = getDrawable();
            canvas.concat(mMatrix);
            image.setBounds(0, 0, getWidth(), getWidth());
            image.draw(canvas);
            canvas.restore();

            //画倒影
            canvas.save();
            // Flipping y and shifting by 2 * width - 1 maps y to 2w - 1 - y: for width 300 the top
            // row lands at 599 and the bottom edge at 299, so the reflection sits directly under
            // the upright image.
            mReversalMatrix.setScale(1, -1);//镜像
            mReversalMatrix.postTranslate(0, 2 * getWidth() - 1);
            canvas.concat(mReversalMatrix);
            image.draw(canvas);
            canvas.restore();

            //画阴影
            canvas.save();
            Drawable shadow = mShadow;
            shadow.setBounds(0, getWidth(), getWidth(), getHeight());
            shadow.draw(canvas);
            canvas.restore();

        } catch (Throwable e) {
            // Any error, such as a null drawable, is printed and the frame is left partly drawn
            // instead of propagating.
            e.printStackTrace();
        }
    }

}
