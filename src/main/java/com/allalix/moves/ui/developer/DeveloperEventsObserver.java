/*
 * Reloads the events list: any change notification restarts loader 0 of the owning
 * DeveloperEventsFragment, which reruns its query and swaps the new cursor into the adapter.
 */
package com.allalix.moves.ui.developer;

import android.database.ContentObserver;
import android.os.Handler;

class DeveloperEventsObserver extends ContentObserver {

    final DeveloperEventsFragment fragment;

    DeveloperEventsObserver(DeveloperEventsFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(boolean selfChange) {
        fragment.getLoaderManager().restartLoader(0, null, fragment);
    }
}
