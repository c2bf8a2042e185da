package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.allalix.moves.log.Logger;

import java.util.Collection;
import java.util.Set;

/**
 * Funnels {@code DownloadTasks} back to the main thread so listeners are called on the main thread
 */
class DownloadHandler extends Handler {
    
    final ImageLoader2 loader;

    DownloadHandler(ImageLoader2 loader) {
        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message must carry a DownloadTask in obj; the cast runs before the switch, so any
        // other object throws even for unhandled codes.
        DownloadTask task = (DownloadTask) msg.obj;
        String url = task.getUrl();
        switch (msg.what) {
            // download completed
            case 1:
                Bitmap bitmap = task.result;

                // A null result means the download failed: nothing is cached and every listener
                // gets the failure callback.
                if (bitmap != null) {
                    loader.putBitmap(url, bitmap);
                }
                Collection<ImageDownloadListener> listeners = task.listeners.values();
                for (ImageDownloadListener listener : listeners) {
                    if (bitmap == null) {
                        listener.onImageDownloadFailed(url);
                    } else {
                        // each listener gets its own copy so that the cached bitmap cannot be
                        // modified by external code
                        listener.onImageDownloadCompleted(url, Bitmap.createBitmap(bitmap));
                    }
                }

                // Request bookkeeping is cleared only after all listeners have been called;
                // listeners are keyed by request key, so each key is removed from the active
                // requests.
                Set<String> requestKeys = task.listeners.keySet();
                for (String key : requestKeys) {
                    loader.activeRequests.remove(key);
                }
                loader.pendingDownloads.remove(url);
                break;
            // download cancelled
            case 2:
                if (ImageLoader2.DEBUG) {
                    Logger.logDebug(ImageLoader2.TAG, "download cancelled");
                }
                break;
            default:
                break;
        }
    }
}
