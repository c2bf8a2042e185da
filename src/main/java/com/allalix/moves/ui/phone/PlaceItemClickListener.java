/*
 * Handles taps in the place list, shifting the position down by one to index placeAdapter, so
 * position 3 reads entry 2. Type 1 entries select their place, and any other type starts naming a
 * new place from the entry's title.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

import com.allalix.moves.ui.widget.PlaceAdapter.Entry;

class PlaceItemClickListener implements AdapterView.OnItemClickListener {

    final MapActivity activity;

    PlaceItemClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Entry entry = activity.placeAdapter.getEntry(position - 1);
        if (entry.type == 1) {
            // select place
            activity.pickerIndex = activity.placeAdapter.getPositionInSection(position - 1);
            activity.onPlaceSelected(entry.place);
        } else {
            // start naming a new place
            activity.startNamingPlace(entry.title);
        }
    }

}
