/*
 * Renders one stored data row per list item: the row type goes on the first line, and the second
 * line shows either a pretty-printed JSON array or the row's id and byte size.
 * CollectionDataFragment creates this adapter and feeds it cursors from its loader. Those cursors
 * use that fragment's PROJECTION, so column positions 0, 1 and 2 here depend on that order.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

class CollectionDataAdapter extends CursorAdapter {

    final CollectionDataFragment fragment;

    private LayoutInflater inflater;

    public CollectionDataAdapter(CollectionDataFragment dataFragment, Context context) {
        super(context, null);
        this.fragment = dataFragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView text1 = (TextView)view.findViewById(android.R.id.text1);
        TextView text2 = (TextView)view.findViewById(android.R.id.text2);

        String jsonString;

        // Column indexes follow CollectionDataFragment.PROJECTION: 0 is _id, 1 is data_type, 2 is
        // data.
        long id = cursor.getLong(0);
        String dataType = cursor.getString(1);
        byte[] data = cursor.getBlob(2);

        // these data types are stored as comma separated JSON objects
        if ("LOC".equals(dataType)
                || "EVT".equals(dataType)
                || "STP".equals(dataType)
                || "TZ".equals(dataType)
                || "HWS".equals(dataType)) {

            try {
                // Wrapping the comma-separated objects in brackets makes a parseable array, e.g.
                // {"a":1},{"b":2} becomes [{"a":1},{"b":2}], which toString(2) then indents by two
                // spaces; the bytes are decoded with the platform default charset.
                jsonString = "[" + new String(data) + "]";
                jsonString = new JSONArray(jsonString).toString(2);
            } catch (JSONException e) {
                // A parse failure shows the exception text in the row instead of throwing out of
                // bindView.
                jsonString = "fomatting json failed: " + e;
            }
        } else {
            // Other types are only summarised, e.g. row 7 with a 120-byte blob shows "7, size 120
            // bytes".
            jsonString = id + ", size " + data.length + " bytes";
        }

        text1.setText(dataType);
        text2.setText(jsonString);
        // The raw blob stays attached to the row view for later lookup.
        view.setTag(data);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
}
