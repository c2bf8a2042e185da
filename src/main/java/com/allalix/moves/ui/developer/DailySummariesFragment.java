/*
 * Lists daily summary rows with sdate on the first line and the data column on the second, newest
 * sdate first. A CursorLoader supplies them to a SimpleCursorAdapter that maps columns to views by
 * name.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.allalix.moves.provider.DailySummaryTable;

public class DailySummariesFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    private static final String[] PROJECTION = {
        BaseColumns._ID,
        "sdate",
        "data",
        "etag"
    };


    private CursorAdapter adapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The column names map in order to text1 and text2; flag 2 is
        // CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the adapter watches the cursor it
        // holds.
        this.adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_2, null,
                new String[] {"sdate", "data"},
                new int[] { android.R.id.text1, android.R.id.text2}, 2);

        setListAdapter(adapter);

        // The adapter must exist before initLoader, since a finished load is swapped straight into
        // it.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context c = getActivity();
        // Sorting on "sdate DESC" lists the latest date first.
        Loader<Cursor> loader = new CursorLoader(c, DailySummaryTable.contentUri, PROJECTION, null, null,
                    "sdate DESC");
        return loader;
    }


    public void showCursor(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the cursor before the loader closes it.
        adapter.swapCursor(null);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) { }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }
}
