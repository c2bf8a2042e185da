/*
 * Handles a successful JSON reply for a place by passing it to parseNearbyPlaces, then checks
 * whether the segment held in model still has no known place.
 */
package com.allalix.moves.ui.phone;

import com.android.volley.Response;
import com.allalix.moves.log.Logger;

import org.json.JSONObject;

class PlaceDetailsResponseListener implements Response.Listener<JSONObject> {

    final MapActivity activity;

    final StorylineSegmentMap model;

    PlaceDetailsResponseListener(MapActivity activity, StorylineSegmentMap model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }

    public void handleResponse(JSONObject response) {
        if (MapActivity.DEBUG) Logger.logDebug(MapActivity.TAG, "onResponse: " + response);
        activity.parseNearbyPlaces(response);
        // refresh the options menu while the place is unknown
        if (model.getSegment().place.isUnknown()) {
            // The check reads the place after parsing, so it sees whatever parseNearbyPlaces
            // changed.
            activity.invalidateOptionsMenu();
        }
    }

}
