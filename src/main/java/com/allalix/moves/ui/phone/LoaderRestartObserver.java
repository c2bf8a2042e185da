/*
 * Change notifications are delivered through the given Handler. Each one restarts loader 1 with no
 * arguments, using the activity as its callbacks, so the loader loads its data again.
 */
package com.allalix.moves.ui.phone;

import android.database.ContentObserver;
import android.os.Handler;

class LoaderRestartObserver extends ContentObserver {

    final SummaryActivity activity;

    LoaderRestartObserver(SummaryActivity activity, Handler handler) {

        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.getSupportLoaderManager().restartLoader(1, null, activity);
    }
}
