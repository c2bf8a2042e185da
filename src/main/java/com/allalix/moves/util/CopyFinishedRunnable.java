/*
 * Calls the share task's finishShare when the posted copy-finished callback runs.
 */
package com.allalix.moves.util;

class CopyFinishedRunnable implements Runnable {
  final CopyFinishedListener listener;
  CopyFinishedRunnable(CopyFinishedListener listener) {
    this.listener = listener;
  }
  @Override
  public void run() {
    listener.task.finishShare();
  }
}
