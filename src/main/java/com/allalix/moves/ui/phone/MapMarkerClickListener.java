package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Selects the storyline item that owns a tapped marker.
 */
class MapMarkerClickListener implements GoogleMap.OnMarkerClickListener {

    final MapActivity activity;

    MapMarkerClickListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // locate storyline place for clicked marker
        StorylineSegmentMap clicked = activity.findItemForMarker(marker);
        // Markers with no matching item get only the map's default behaviour.
        if (clicked != null) {
            // select the item
            activity.selectItem(clicked, true);
        }
        return false; // do default action (show info window)
    }

}
