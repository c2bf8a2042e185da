/*
 * Handles message code 1 by asking MapActivity to request places for the selected item, reading
 * msg.obj as the String argument; other codes do nothing.
 */
package com.allalix.moves.ui.phone;

import android.os.Handler;
import android.os.Message;

class MapHandler extends Handler {

    final MapActivity activity;

    MapHandler(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            // A message that arrives after the selection was cleared is dropped.
            if (activity.selectedItem != null) {
                activity.requestFbPlaces(activity.selectedItem, (String) msg.obj);
            }
            break;
        default:
            break;
        }
    }

}
