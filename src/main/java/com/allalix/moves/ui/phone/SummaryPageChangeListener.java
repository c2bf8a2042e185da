/*
 * On each page selection, logs the position when debug is on and updates the activity title. It
 * also turns off the scroller's custom duration and resets the page transformer for the newly
 * shown card.
 */
package com.allalix.moves.ui.phone;

import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;

import com.allalix.moves.log.Logger;

class SummaryPageChangeListener extends SimpleOnPageChangeListener {

    final SummaryActivity activity;

    SummaryPageChangeListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {

        if (SummaryActivity.debug) {
            Logger.logDebug(SummaryActivity.logTag, "onPageSelected: " + position);
        }

        activity.updateTitle();

        activity.pageScroller.setCustomDurationEnabled(false);

        activity.pageTransformer.reset();
    }
}
