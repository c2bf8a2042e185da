/*
 * Reloads a CollectionDataFragment whenever the content it is registered on changes, by calling
 * its reloadCursor on the handler's thread.
 */
package com.allalix.moves.ui.developer;

import android.database.ContentObserver;
import android.os.Handler;

class CollectionDataObserver extends ContentObserver {

    final CollectionDataFragment fragment;


    CollectionDataObserver(CollectionDataFragment fragment, Handler handler) {
        super(handler);
        this.fragment = fragment;
    }


    @Override
    public void onChange(boolean selfChange) {
        fragment.reloadCursor();
    }

}
