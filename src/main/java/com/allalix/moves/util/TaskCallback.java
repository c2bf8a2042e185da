package com.allalix.moves.util;

import android.net.Uri;

/**
 * Receives the outcome of a share task.
 */
public interface TaskCallback {

  /**
   * Called once on the main thread with the URI of the rendered image, or null if rendering failed.
   */
  void onUriReady(Uri uri);

  /**
   * Called when the task has been started; true when the copy animation runs, so no progress
   * dialog is needed.
   */
  void onCompleted(boolean animated);
}
