/*
 * Applies a quintic ease-in-out curve to the mirrored input abs(t - 1), so an input of 0 yields 1,
 * 0.5 yields 0.5 and 1 yields 0.
 */
package com.garralix.android.util;

import android.view.animation.Interpolator;

public class EaseInOutQuintInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        t = Math.abs(t - 1);
        float scaled = t * 2;
        if (t < .5f) {
            return .5f * scaled * scaled * scaled * scaled * scaled;
        }
        float shifted = (t - .5f) * 2 - 1;
        return .5f * shifted * shifted * shifted * shifted * shifted + 1;
    }
}
