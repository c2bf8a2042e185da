/*
 * Listens once to layout of the map container. After the first global layout it runs any queued
 * selection, marks the map ready and unregisters itself.
 */
package com.allalix.moves.ui.phone;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.allalix.moves.log.Logger;

class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final MapActivity activity;

    MapLayoutListener(MapActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        if (activity.pendingSelection != null) {
            if (MapActivity.DEBUG) Logger.logDebug(MapActivity.TAG, "layout completed, executing pending map operation");
            // Layout callbacks run on the UI thread, where runOnUiThread runs the action at once,
            // so the selection is applied before the field is cleared below.
            activity.runOnUiThread(activity.pendingSelection);
        }
        // it can only happen once
        activity.pendingSelection = null;
        activity.mapReady = true;
        // cleanup listener
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before API level 16 only removeGlobalOnLayoutListener exists; the newer call in the
            // other branch is why NewApi lint is suppressed.
            activity.mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            activity.mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

}
