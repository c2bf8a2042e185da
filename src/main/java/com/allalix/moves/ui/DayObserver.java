/*
 * Reloads the fragment's day summary when the content at its day uri changes. Notifications arrive
 * on the fragment's handler and are ignored while the fragment is not visible, since onResume
 * restarts the loader anyway.
 */
package com.allalix.moves.ui;

import android.database.ContentObserver;
import android.os.Handler;

import com.allalix.moves.log.Logger;

class DayObserver extends ContentObserver {

    final DaySummaryFragment fragment;

    DayObserver(final DaySummaryFragment fragment, final Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(final boolean selfChange) {
        if (!fragment.isVisible()) return;
        if (DaySummaryFragment.debug) {
            Logger.logDebug(DaySummaryFragment.TAG, fragment.dateLabel +
                    ", summary changed, reloading, uri: " + fragment.dayUri);
        }
        fragment.getLoaderManager().restartLoader(DaySummaryFragment.SUMMARY_LOADER_ID, null, fragment);
    }

}
