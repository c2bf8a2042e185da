package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Binds one collection row to a two-line list item: the first line shows the cid, and the second
 * shows the state number and the opened time as weekday plus time. Column indexes follow
 * CollectionsFragment.PROJECTION. The cid is also stored as the row view's tag, which
 * CollectionsFragment.onListItemClick reads back.
 */
class CollectionsAdapter extends CursorAdapter {

    final CollectionsFragment fragment;

    private LayoutInflater inflater;

    public CollectionsAdapter(CollectionsFragment listFragment, Context context, Cursor c) {
        super(context, c);
        this.fragment = listFragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);

        // Index 1 is "cid" in CollectionsFragment.PROJECTION; 2 is "state" and 3 is "opened_at".
        String cid = cursor.getString(1);
        // CollectionsFragment.onListItemClick reads this tag to report which collection was
        // tapped.
        view.setTag(cid);

        text1.setText(cid);

        StringBuilder b = new StringBuilder();
        b.append("State: ").append(cursor.getInt(2));
        b.append(", opened: ");
        // opened_at is used as milliseconds since the epoch, the unit DateUtils.formatDateTime
        // expects.
        long mts = cursor.getLong(3);
        // The flags show only weekday and time, so the text reads like "State: 2, opened: "
        // followed by a weekday and time, without the date.
        b.append(DateUtils.formatDateTime(context, mts,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY));

        text2.setText(b.toString());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
