/*
 * Re-queries a CollectionsFragment's list when the observed content changes by restarting its
 * loader.
 */
package com.allalix.moves.ui.developer;

import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.app.LoaderManager;

class CollectionsObserver extends ContentObserver {

    final CollectionsFragment fragment;


    CollectionsObserver(CollectionsFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }


    @Override
    public void onChange(boolean selfChange) {
        // Id 0 is the loader the fragment created in onActivityCreated; restarting it runs the
        // collection query again.
        LoaderManager lm = fragment.getLoaderManager();
        lm.restartLoader(0, null, fragment);
    }
}
