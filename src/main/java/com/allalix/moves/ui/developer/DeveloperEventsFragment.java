/*
 * Lists stored events, newest first, and keeps the list current. A CursorLoader queries
 * EventTable.contentUri and each finished load is swapped into DeveloperEventsAdapter. While the
 * fragment is resumed, DeveloperEventsObserver watches the same URI and restarts loader 0 on each
 * change, and onResume restarts it too so returning to the screen rereads the table.
 */
package com.allalix.moves.ui.developer;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.allalix.moves.R;
import com.allalix.moves.provider.EventTable;

public class DeveloperEventsFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks {

    /**
     * DeveloperEventsAdapter.bindView reads indexes 1, 3 and 4 of this order, so reordering
     * changes what it shows.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "first_created",
        "state",
        "num_items",
        "data"
    };

    private ContentObserver observer;
    private CursorAdapter adapter;

    public DeveloperEventsFragment() {
        // The Handler belongs to the thread constructing the fragment, so onChange runs on that
        // thread.
        observer = new DeveloperEventsObserver(this, new Handler());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new DeveloperEventsAdapter(this, getActivity(), null);
        setListAdapter(adapter);
        // Id 0 is the one DeveloperEventsObserver restarts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(0, null, this);
        // Paired with unregistration in onPause, so changes are only watched while resumed; false
        // means descendant URIs are not watched.
        getActivity().getContentResolver().registerContentObserver(
                EventTable.contentUri, false, observer);
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(observer);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                getActivity(),
                EventTable.contentUri,
                PROJECTION,
                null,
                null,
                "first_created DESC");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callbacks interface delivers an Object, cast to the Cursor made by
        // onCreateLoader.
        showEvents(loader, (Cursor) data);
    }

    public void showEvents(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's hold on the cursor before the loader closes it.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.m_developer_crud_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.m_menu_item_delete) {
            // A null where clause deletes every row of the table.
            getActivity().getContentResolver().delete(EventTable.contentUri, null, null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
