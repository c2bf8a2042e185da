/*
 * Lists stored summary segments, newest sdate first. A SimpleCursorAdapter maps sdate to the first
 * line and data to the second, and DeveloperSummariesViewBinder replaces the raw data text with a
 * pretty-printed form. Loader 0 queries SegmentTable.contentUri, each finished load is swapped
 * into the adapter, and a reset swaps in null.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.SegmentTable;

public class DeveloperSummariesFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    private static final String TAG = Logger.tagFor(DeveloperSummariesFragment.class);

    /**
     * data sits at index 3, the index DeveloperSummariesViewBinder checks; etag is fetched but not
     * mapped to any view.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "sdate",
        "etag",
        "data"
    };

    private SimpleCursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The from and to arrays pair by position, sdate to text1 and data to text2; the cursor is
        // null until the first load finishes, and the flag makes the adapter observe its cursor
        // for content changes.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                android.R.layout.simple_list_item_2,
                null,
                new String[] {
                    "sdate",
                    "data"
                },
                new int[] {
                    android.R.id.text1,
                    android.R.id.text2
                },
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Installed before the list receives the adapter, so the first bind already uses it.
        adapter.setViewBinder(new DeveloperSummariesViewBinder(this));
        setListAdapter(adapter);
        getListView().setFastScrollEnabled(true);
        getListView().setFastScrollAlwaysVisible(true);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every segment is returned, ordered by sdate descending.
        return new CursorLoader(
                getActivity(),
                SegmentTable.contentUri,
                PROJECTION,
                null,
                null,
                "sdate DESC");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        showSummaries(loader, (Cursor) data);
    }

    public void showSummaries(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
