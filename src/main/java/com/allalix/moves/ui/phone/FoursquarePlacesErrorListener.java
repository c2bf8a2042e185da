/*
 * Handles a failed places request from Volley. It logs the error as a warning, using the text from
 * VolleyUtils.errorToString, then tells the place adapter to stop its Foursquare spinner, passing
 * 1500L unchanged.
 */
package com.allalix.moves.ui.phone;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.VolleyUtils;

class FoursquarePlacesErrorListener implements Response.ErrorListener {

    final MapActivity activity;

    FoursquarePlacesErrorListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // something went wrong loading places
        Logger.logWarning(MapActivity.TAG, "loading FB places failed: " + VolleyUtils.errorToString(error));
        activity.placeAdapter.stopFoursquareSpinner(1500L);
    }

}
