/*
 * Takes over only the data column, index 3 in DeveloperSummariesFragment's projection, and renders
 * its text through ActivityJson.prettyPrintArray.
 */
package com.allalix.moves.ui.developer;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.util.ActivityJson;

class DeveloperSummariesViewBinder implements SimpleCursorAdapter.ViewBinder {

    final DeveloperSummariesFragment fragment;

    DeveloperSummariesViewBinder(DeveloperSummariesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        TextView text = (TextView) view;
        boolean handled = false;
        // Returning false for other columns, such as sdate at index 1, lets SimpleCursorAdapter
        // apply its default text binding.
        if (columnIndex == 3) {
            text.setText(ActivityJson.prettyPrintArray(cursor.getString(3)));
            handled = true;
        }
        return handled;
    }
}
