/*
 * Scales the animation fraction linearly by a fixed factor, so with factor 2, input 0.25 gives 0.5
 * and input 0.75 gives 1.5.
 */
package com.baidu.music.common.widget.anim;

import android.view.animation.Interpolator;

/**
 * 线性变化的加速度插值器
 * 
 */
class AccelerateInterpolatorEx implements Interpolator {

    private final float factor;

    public AccelerateInterpolatorEx(float factor) {
        this.factor = factor;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.view.animation.Interpolator#getInterpolation(float)
     */
    @Override
    public float getInterpolation(float input) {
        return factor * input;
    }

}
