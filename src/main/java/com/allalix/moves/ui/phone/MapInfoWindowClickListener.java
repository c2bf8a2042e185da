/*
 * Tapping a marker's info window opens or closes the activity's options pane.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MapInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

    final MapActivity activity;

    MapInfoWindowClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // prepare and toggle the options pane
        activity.prepareOptions();
        // prepareOptions runs first, so the pane's contents are ready before the pane can appear.
        activity.toggleOptionsPane();
    }

}
