/*
 * Receives the results reported for queued operations and, when a result is the create operation
 * for its own place, copies the id from the result into that place. If the selected segment holds
 * the same place, its place object gets the id as well. Failure and pending results are only
 * logged.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BaseOperation;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceInsertCallback extends ResultReceiver {

    final MapNetworkOperationsQueryHandler queryHandler;

    final PlaceModel place;

    PlaceInsertCallback(MapNetworkOperationsQueryHandler queryHandler,
            Handler handler, PlaceModel place) {

        super(handler);
        this.queryHandler = queryHandler;
        this.place = place;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        // Result codes: 1 means an operation ran, 2 means it failed and 3 means it is pending.
        switch (resultCode) {
            case 1:
                try {
                    // A run reports every queued operation here; only the create of this very
                    // place carries its id.
                    JSONObject sent = new JSONObject(resultData.getString("operation"));
                    JSONObject data = sent.optJSONObject("data");
                    if (!"create".equals(sent.optString("placeOperation")) || data == null
                            || !place.toJSON().toString().equals(String.valueOf(data.optJSONObject("place")))) {
                        break;
                    }
                    long id = BaseOperation.fromBundle(resultData).getLong("id");
                    // An id is assigned only once; a place that already has one is logged and left
                    // alone.
                    if (!place.hasId()) {
                        if (MapActivity.DEBUG) {
                            Logger.logDebug(MapActivity.TAG, "create operation executed, assigning id " + id + " to " + place
                                    + ", selected: " + queryHandler.activity.selectedItem.getSegment().place
                                    + " same: " + (place == queryHandler.activity.selectedItem.getSegment().place));
                        }

                        place.id = id;

                        // Also assign the id to the selected place if it is the same place.
                        if (queryHandler.activity.selectedItem.isPlace()) {
                            PlaceModel selected = queryHandler.activity.selectedItem.getSegment().place;
                            if (place.isSame(selected)) {
                                selected.id = id;
                            }
                        }
                    } else {
                        Logger.logWarning(MapActivity.TAG, "create operation executed but targetplace has "
                                + "already been assigned an id: " + place);
                    }

                } catch (JSONException e2) {
                    Logger.logError(MapActivity.TAG, "parsing service result failed", e2);
                }
                break;
            case 2:
                Logger.logWarning(MapActivity.TAG, "operation fail: " + resultData);
                break;
            case 3:
                if (MapActivity.DEBUG) {
                    Logger.logDebug(MapActivity.TAG, "operation pending: " + resultData);
                }
                break;
            default:
                break;
        }
    }
}
