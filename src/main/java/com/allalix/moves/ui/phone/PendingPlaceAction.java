/*
 * Holds a place with its animate and fitBounds flags, fixed at construction, so that whenever run
 * is called the selection is applied through MapActivity.applySelection with exactly those values.
 */
package com.allalix.moves.ui.phone;

class PendingPlaceAction implements Runnable {

    final MapActivity activity;

    final StorylineSegmentMap place;

    final boolean animate;

    final boolean fitBounds;

    PendingPlaceAction(MapActivity activity, StorylineSegmentMap place, boolean animate, boolean fitBounds) {
        this.activity = activity;
        this.place = place;
        this.animate = animate;
        this.fitBounds = fitBounds;
    }

    @Override
    public void run() {
        activity.applySelection(place, animate, fitBounds);
    }
}
