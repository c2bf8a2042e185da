/*
 * Reloads the fragment's segment list when content at its segments uri changes, ignoring changes
 * while the fragment is not visible.
 */
package com.allalix.moves.ui;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;

import com.allalix.moves.log.Logger;

class SegmentsObserver extends ContentObserver {

    final DaySummaryFragment fragment;

    SegmentsObserver(final DaySummaryFragment fragment, final Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(final boolean selfChange) {
        if (!fragment.isVisible()) return;
        if (DaySummaryFragment.debug) {
            Logger.logDebug(DaySummaryFragment.TAG, fragment.dateLabel +
                    ", segments changed, reloading, uri: " + fragment.segmentsUri);
        }
        // Resets the load timer so onSegmentsLoaded logs the time taken by this reload.
        fragment.loadStartMillis = SystemClock.uptimeMillis();
        fragment.getLoaderManager().restartLoader(DaySummaryFragment.SEGMENTS_LOADER_ID, null, fragment);
    }

}
