/*
 * Lists the rows found under a data URI passed in by the host activity, newest first, through a
 * CursorLoader whose cursors are swapped into CollectionDataAdapter. While the fragment is
 * resumed, a CollectionDataObserver watches DataUris.CONTENT_URI and calls reloadCursor on each
 * change, which restarts the loader. The URI must be read from the arguments before initLoader,
 * because onCreateLoader builds its query from it.
 */
package com.allalix.moves.ui.developer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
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
import com.allalix.moves.provider.DataUris;

public class CollectionDataFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    private static final String TAG = Logger.tagFor(CollectionDataFragment.class);


    /**
     * The order here fixes the column indexes that CollectionDataAdapter.bindView reads.
     */
    private static final String[] PROJECTION = {
        BaseColumns._ID,
        "data_type",
        "data"
    };

    private CursorAdapter adapter;

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, and the
     * observer's onChange is delivered on that thread.
     */
    private ContentObserver observer = new CollectionDataObserver(this, new Handler());

    private Uri dataUri;


    /**
     * Keeping the URI in the arguments Bundle lets a recreated fragment recover it in
     * onActivityCreated.
     */
    public static CollectionDataFragment newInstance(Uri dataUri) {
        CollectionDataFragment fragment = new CollectionDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataUri", dataUri);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before initLoader below, which may call onCreateLoader at once and query
        // this URI.
        this.dataUri = getArguments().getParcelable("dataUri");
        this.adapter = new CollectionDataAdapter(this, getActivity());
        setListAdapter(adapter);

        // This switches on debug logging for every LoaderManager in the process, not just this
        // fragment's.
        LoaderManager.enableDebugLogging(true);
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public void onResume() {
        super.onResume();

        ContentResolver cr = getActivity().getContentResolver();
        // false means only notifications for exactly this URI are received, not for URIs beneath
        // it; the observer is active only between onResume and onPause.
        cr.registerContentObserver(DataUris.CONTENT_URI, false, observer);
    }


    @Override
    public void onPause() {
        super.onPause();

        ContentResolver cr = getActivity().getContentResolver();
        cr.unregisterContentObserver(observer);
    }


    /**
     * restartLoader drops the current loader for id 0 and runs a fresh query, so the list reflects
     * the latest rows.
     */
    final void reloadCursor() {
        Logger.logDebug(TAG, "refreshing loader");
        getLoaderManager().restartLoader(0, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context c = getActivity();
        // "_id DESC" puts the most recently inserted rows first.
        Loader<Cursor> loader = new CursorLoader(c, dataUri, PROJECTION, null, null,
                    "_id DESC");
        return loader;
    }


    public void showCursor(Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the previous cursor without closing it; the loader owns and closes
        // the cursors it delivers.
        adapter.swapCursor(data);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor here prevents the adapter from reading it after the loader closes
        // it.
        adapter.swapCursor(null);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) { }



    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are implemented with the raw interface type, so the result arrives as
        // Object and must be cast.
        showCursor(loader, (Cursor) data);
    }
}
