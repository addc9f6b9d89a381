/*
 * Eases in by cubing the elapsed fraction, so input 0.5 yields 0.125 and motion starts slowly.
 */
package com.baidu.music.common.widget.anim;

import android.view.animation.Interpolator;

/**
 * 
 * 立方加速度插值器
 */
class AccelerateInterprolatorCube implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return input * input * input;
    }
}
