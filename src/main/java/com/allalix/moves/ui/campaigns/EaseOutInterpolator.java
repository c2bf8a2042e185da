/*
 * Maps t to (t-1)^3+1: 0 gives 0, 0.5 gives 0.875 and 1 gives 1.
 */
package com.allalix.moves.ui.campaigns;

import android.view.animation.Interpolator;

/**
 * Cubic ease-out curve.
 */
final class EaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * t + 1.0f;
    }
}
