/*
 * Forwards each text change from the place search view, unchanged, to
 * MapActivity.onSearchTextChanged.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.widget.PlaceSearchView.OnTextChangeListener;

class SearchTextListener implements OnTextChangeListener {

    final MapActivity activity;

    SearchTextListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChange(String text) {
        activity.onSearchTextChanged(text);
    }
}
