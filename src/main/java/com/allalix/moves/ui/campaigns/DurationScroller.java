/*
 * Wraps Scroller so scrolls can run for a fixed duration. While customDurationEnabled is true,
 * which is the default, both startScroll overloads discard the requested time and use the stored
 * duration, 3000 ms unless changed.
 */
package com.allalix.moves.ui.campaigns;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

/**
 * Scroller that can replace the requested scroll duration with a fixed one.
 */
public class DurationScroller extends Scroller {

    private static final String TAG = Logger.tagFor(DurationScroller.class);
    private static final boolean DEBUG = DeepLinks.debugMode;

    private static final Interpolator DEFAULT_INTERPOLATOR = new EaseOutInterpolator();

    /**
     * In milliseconds, as Scroller expects; it is only used while customDurationEnabled is true.
     */
    private int duration = 3000;
    private boolean customDurationEnabled = true;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * Returns this so calls can be chained, e.g. setDuration(500).setCustomDurationEnabled(true).
     */
    public DurationScroller setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public DurationScroller setCustomDurationEnabled(boolean enabled) {
        this.customDurationEnabled = enabled;
        return this;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        if(customDurationEnabled) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        } else {
            // With the override off, the caller's duration is passed through unchanged.
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        if(customDurationEnabled) {
            super.startScroll(startX, startY, dx, dy, duration);
        } else {
            // The four-argument form falls back to Scroller's own default duration.
            super.startScroll(startX, startY, dx, dy);
        }
    }
}
