package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Any tap on the map closes the options pane first, and only then moves the selection.
 */
class MapTapListener implements GoogleMap.OnMapClickListener {

    final MapActivity activity;

    MapTapListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapClick(LatLng position) {
        // hide pane if visible, regardless of where you clicked
        activity.hideOptionsPane();
        // select storyline item near the clicked location
        activity.selectItemNear(position);
    }

}
