/*
 * Scrolls the share task's list back to its first item when the posted runnable runs.
 */
package com.allalix.moves.util;

class ListScrollToTopRunnable implements Runnable {
  final ShareStorylineTask task;
  ListScrollToTopRunnable(ShareStorylineTask task) {
    this.task = task;
  }
  @Override
  public void run() {
    task.listView.setSelection(0);
  }
}
