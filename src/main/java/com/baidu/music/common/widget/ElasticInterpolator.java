package com.baidu.music.common.widget;

import android.view.animation.Interpolator;

/**
 * An interpolator that imparts a kind of elastic behavior.
 *
 */
public class ElasticInterpolator implements Interpolator {
    private final float mTension;

    /**
     * mTension more tension, the stronger will be the effect.
     *
     * @param tension
     */
    public ElasticInterpolator(final float tension) {
        this.mTension = tension;
    }

    /**
     * With x = t-1 this gives 0 at t=0 and 1 at t=1 for any tension. Near the end it passes above
     * 1 when tension > 0.
     */
    public float getInterpolation(final float t) {
        final float x = t - 1.0f;
        return (x * x * x * x * ((mTension + 1) * x + mTension) + 1);
    }
}
