/*
 * Forwards the copy animation's finish event to the share task, so the share can complete once
 * copying ends.
 */
package com.allalix.moves.util;

import com.allalix.moves.ui.widget.XeroxView;

class CopyFinishedListener implements XeroxView.OnXeroxMachineListener {
  final ShareStorylineTask task;
  CopyFinishedListener(ShareStorylineTask task) {
    this.task = task;
  }
  @Override
  public void onCopyFinished() {
    // finish on the main thread
    task.handler.post(new CopyFinishedRunnable(this));
  }
}
