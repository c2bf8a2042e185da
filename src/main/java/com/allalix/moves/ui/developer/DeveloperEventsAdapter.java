/*
 * Renders rows of the events cursor from DeveloperEventsFragment into two-line platform list
 * items; newView inflates a row and the CursorAdapter base class calls bindView to fill it, with
 * column indexes following that fragment's PROJECTION order.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class DeveloperEventsAdapter extends CursorAdapter {

    final DeveloperEventsFragment fragment;
    /**
     * Built once and reused by every newView call.
     */
    private LayoutInflater inflater;

    public DeveloperEventsAdapter(DeveloperEventsFragment fragment, Context context, Cursor cursor) {
        super(context, cursor);
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);

        // Column 1, first_created, is taken as epoch milliseconds and shown as a numeric date plus
        // time.
        text1.setText(DateUtils.formatDateTime(
                context, cursor.getLong(1),
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_NUMERIC_DATE));

        // Columns 3 and 4: num_items 5 and data x give events: 5, data: x.
        text2.setText(new StringBuilder().
                append("events: ").append(cursor.getInt(3)).
                append(", data: ").append(cursor.getString(4)).
                toString());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
