/*
 * Notifications arrive on the Handler passed to the constructor, and each one restarts the
 * storyline loader with MapActivity as its callbacks.
 */
package com.allalix.moves.ui.phone;

import android.database.ContentObserver;
import android.os.Handler;

/** restarts the loader once when the content changes */
class LoaderContentObserver extends ContentObserver {

    final MapActivity activity;

    LoaderContentObserver(MapActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.loaderManager.restartLoader(MapActivity.LOADER_STORYLINE, null, activity);
        // Removing itself here stops further restarts until the observer is registered again.
        activity.getContentResolver().unregisterContentObserver(this);
    }

}
