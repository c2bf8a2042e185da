/*
 * Finishes the share once rendering ends, unless a running copy animation will finish it later.
 */
package com.allalix.moves.util;

class ShareFinishRunnable implements Runnable {
  final ShareStorylineTask task;
  ShareFinishRunnable(ShareStorylineTask task) {
    this.task = task;
  }
  @Override
  public void run() {
    if (task.xeroxView == null || task.xeroxView.isDone()) {
      task.finishShare();
    }
  }
}
