/*
 * Receives the result of downloading an image for one map place. A completed bitmap goes to
 * updateMarkerIcon for that place with the flag set to true, and a failure only logs a warning
 * that includes the image id.
 */
package com.allalix.moves.ui.phone;

import android.graphics.Bitmap;

import com.allalix.moves.log.Logger;
import com.allalix.moves.util.ImageDownloadListener;

class ImageDownloadCallback implements ImageDownloadListener {

    final MapActivity activity;

    final StorylineSegmentMap place;

    ImageDownloadCallback(MapActivity activity, StorylineSegmentMap place) {
        this.activity = activity;
        this.place = place;
    }

    @Override
    public void onImageDownloadFailed(String id) {
        Logger.logWarning(MapActivity.TAG, "loading url failed" + id);
    }

    @Override
    public void onImageDownloadCompleted(String id, Bitmap bitmap) {
        activity.updateMarkerIcon(place, bitmap, true);
    }

}
