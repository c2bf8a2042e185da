/*
 * Shows all stored places sorted by name in a fast-scroll list. A CursorLoader with id 0 queries
 * PlaceTable.contentUri for PROJECTION, and onLoadFinished swaps the result into
 * DeveloperPlacesAdapter; onLoaderReset swaps in null so the adapter lets go of the cursor before
 * the loader closes it. The loader starts in onActivityCreated, after the adapter exists, because
 * the callbacks use it.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.PlaceTable;

public class DeveloperPlacesFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    private static final String TAG = Logger.tagFor(DeveloperPlacesFragment.class);

    /**
     * DeveloperPlacesAdapter.bindView reads indexes 1 to 5 of this order, so the order must not
     * change.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "updated",
        "latitude",
        "longitude",
        "name",
        "name_type",
        "raw_data"
    };

    private CursorAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new DeveloperPlacesAdapter(this, getActivity(), null, true);
        setListAdapter(adapter);
        // Fast scroll is enabled and kept visible for long lists.
        getListView().setFastScrollEnabled(true);
        getListView().setFastScrollAlwaysVisible(true);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No selection, so every row is returned, ordered by name ascending.
        return new CursorLoader(
                getActivity(),
                PlaceTable.contentUri,
                PROJECTION,
                null,
                null,
                "name ASC");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        showPlaces(loader, (Cursor) data);
    }

    public void showPlaces(Loader<Cursor> loader, Cursor cursor) {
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
