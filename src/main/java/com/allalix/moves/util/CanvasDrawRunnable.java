/*
 * Draws the share view on the main thread, then wakes the render thread blocked on the task.
 */
package com.allalix.moves.util;

import android.graphics.Canvas;

import java.util.concurrent.atomic.AtomicBoolean;

class CanvasDrawRunnable implements Runnable {
  final ShareStorylineTask task;
  final Canvas c;
  final AtomicBoolean done;
  CanvasDrawRunnable(ShareStorylineTask task, Canvas c, AtomicBoolean done) {
    this.task = task;
    this.c = c;
    this.done = done;
  }
  @Override
  public void run() {
    task.storyView.draw(c);
    // Flag and notify under the task's lock, so the waiting thread cannot miss the wakeup.
    synchronized (task) {
      done.set(true);
      task.notifyAll();
    }
  }
}
