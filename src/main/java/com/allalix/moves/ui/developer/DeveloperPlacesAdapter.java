/*
 * Binds rows of the places cursor from DeveloperPlacesFragment into two-line list items, using
 * that fragment's PROJECTION order for column indexes: name and name_type on the first line, and
 * updated, latitude and longitude on the second.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class DeveloperPlacesAdapter extends CursorAdapter {

    final DeveloperPlacesFragment fragment;

    DeveloperPlacesAdapter(
            DeveloperPlacesFragment fragment, Context context, Cursor cursor, boolean autoRequery) {
        // autoRequery is handed to CursorAdapter unchanged; DeveloperPlacesFragment passes true.
        super(context, cursor, autoRequery);
        this.fragment = fragment;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

        // Column 4 is name and 5 is name_type, so name Home with name_type 2 shows as Home (2).
        text1.setText(cursor.getString(4) + " (" + cursor.getInt(5) + ")");
        text2.setText(
                "updated: " + cursor.getLong(1) +
                ", lat: " + cursor.getLong(2) +
                ", lng: " + cursor.getLong(3) +
                ", lng: " + cursor.getLong(3));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
