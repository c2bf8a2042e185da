/*
 * Removes the activity's touch blocker as soon as the map camera first changes, then detaches
 * itself so later camera moves leave the blocker alone.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class MapCameraListener implements GoogleMap.OnCameraChangeListener {

    final MapActivity activity;

    MapCameraListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        activity.removeTouchBlocker();
        // only care about this event once
        activity.map.setOnCameraChangeListener(null);
    }

}
