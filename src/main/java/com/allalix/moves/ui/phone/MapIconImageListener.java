/*
 * Volley ImageLoader callback for one map item's marker icon. Each response hands its bitmap to
 * updateMarkerIcon with the flag set to true, and an error is only logged at debug level with the
 * error attached.
 */
package com.allalix.moves.ui.phone;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.VolleyUtils;

class MapIconImageListener implements ImageListener {

    final MapActivity activity;

    final StorylineSegmentMap model;

    MapIconImageListener(MapActivity activity, StorylineSegmentMap model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public void onResponse(ImageContainer imageContainer, boolean immediate) {
        // The immediate flag is ignored, so a null bitmap from an uncached immediate response also
        // reaches updateMarkerIcon.
        activity.updateMarkerIcon(model, imageContainer.getBitmap(), true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.logDebug(MapActivity.TAG, "loading foursquare map icon failed: " + VolleyUtils.errorToString(error), error);
    }

}
