/*
 * Receives a successful Volley JSON reply and hands it to MapActivity.parseFbPlaces with the
 * reload flag fixed at construction. onResponse only forwards to handleResponse, which can also be
 * called directly and logs the whole reply when DEBUG is set.
 */
package com.allalix.moves.ui.phone;

import com.android.volley.Response;
import com.allalix.moves.log.Logger;

import org.json.JSONObject;

class FacebookResponseListener implements Response.Listener<JSONObject> {

    final MapActivity activity;

    final boolean reload;

    FacebookResponseListener(MapActivity activity, boolean reload) {
        this.activity = activity;
        this.reload = reload;
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }

    public void handleResponse(JSONObject response) {
        if (MapActivity.DEBUG) Logger.logWarning(MapActivity.TAG, "onResponse (facebook): " + response.toString());
        activity.parseFbPlaces(response, reload);
    }

}
