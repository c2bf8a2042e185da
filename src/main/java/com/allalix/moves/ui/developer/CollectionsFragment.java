/*
 * Lists the rows of the collection table, most recently opened first, through a CursorLoader whose
 * cursors go to CollectionsAdapter. The loader is restarted on every resume and whenever a
 * CollectionsObserver reports a change. That observer is registered from onResume until onPause. A
 * tapped row's cid, taken from the view tag set by the adapter, goes to the host activity if it
 * implements CollectionSelectListener.
 */
package com.allalix.moves.ui.developer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.CollectionTable;

public class CollectionsFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    private static final String TAG = Logger.tagFor(CollectionsFragment.class);

    /**
     * Order fixes the column indexes read in CollectionsAdapter.bindView: cid 1, state 2,
     * opened_at 3.
     */
    private static final String[] PROJECTION = {
        BaseColumns._ID,
        "cid",
        "state",
        "opened_at"
    };

    private CursorAdapter adapter;

    private CollectionSelectListener listener;

    /**
     * The Handler binds to the constructing thread's looper, where the observer's onChange then
     * runs.
     */
    private ContentObserver observer = new CollectionsObserver(this, new Handler());


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The adapter starts without a cursor; rows appear once the loader delivers one.
        this.adapter = new CollectionsAdapter(this, getActivity(), null);
        setListAdapter(adapter);

        LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);

        // If the host does not implement the interface, listener stays null and taps do nothing.
        if (getActivity() instanceof CollectionSelectListener) {
            this.listener = (CollectionSelectListener)getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();

        LoaderManager lm = getLoaderManager();
        // The observer is unregistered while paused, so changes made then would be missed;
        // restarting on each resume re-queries to catch up.
        lm.restartLoader(0, null, this);

        ContentResolver cr = getActivity().getContentResolver();
        // true also delivers notifications for URIs beneath the table URI, such as single-row
        // URIs.
        cr.registerContentObserver(CollectionTable.contentUri, true, observer);
    }


    @Override
    public void onPause() {
        super.onPause();

        ContentResolver cr = getActivity().getContentResolver();
        cr.unregisterContentObserver(observer);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context c = getActivity();
        Loader<Cursor> loader = new CursorLoader(c, CollectionTable.contentUri, PROJECTION, null,
                null, "opened_at DESC");
        return loader;
    }


    public void showCursor(Loader<Cursor> loader, Cursor data) {
        Logger.logDebug(TAG, "onLoadFinished");
        adapter.swapCursor(data);
        // Forces the list to redraw right after the swap.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (listener != null) {
            // The tag is the cid that CollectionsAdapter.bindView stored for this row.
            String cid = (String)v.getTag();
            listener.onCollectionSelected(cid);
        }
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }
}
