/*
 * Builds marker info windows: returning null from getInfoWindow keeps the map's default window
 * frame, and getInfoContents fills that frame with an edit-style view made from the marker's title
 * and snippet.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.allalix.moves.ui.widget.MarkerInfoContentView;

class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    final MapActivity activity;

    MapInfoWindowAdapter(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return MarkerInfoContentView.newEditView(activity, marker.getTitle(), marker.getSnippet());
    }

}
