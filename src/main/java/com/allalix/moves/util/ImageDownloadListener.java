package com.allalix.moves.util;

import android.graphics.Bitmap;

/**
 * Callback that listens to the result of asynchronous image download requests
 */
public interface ImageDownloadListener {

    /**
     * Callback for when an image download has completed successfully
     * 
     * @param url image url that was downloaded
     * @param bitmap bitmap representation of the image
     */
    void onImageDownloadCompleted(String url, Bitmap bitmap);

    /**
     * Callback for when an image download has failed
     * 
     * @param url image url whose download failed
     */
    void onImageDownloadFailed(String url);
}
