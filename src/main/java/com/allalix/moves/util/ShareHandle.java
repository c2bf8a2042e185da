package com.allalix.moves.util;

/**
 * Cancels a running {@link ShareStorylineTask}: stops waiting for layout and scrolling, the
 * rendering task and the copy animation, and gives the content view its height back.
 */
class ShareHandle implements TaskCanceller {
  final ShareStorylineTask task;

  ShareHandle(ShareStorylineTask task) {
    this.task = task;
  }

  @Override
  public void cancel() {
    task.cancelled = true;
    task.cancel(true);
    if (task.xeroxView != null) {
      task.xeroxView.cancelAnimation();
    }
    task.adjustHeight();
  }
}
