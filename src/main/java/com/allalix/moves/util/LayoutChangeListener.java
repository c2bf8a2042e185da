package com.allalix.moves.util;

import android.view.View;

import com.allalix.moves.R;

/**
 * Starts capturing once the content view has been laid out with its new height.
 */
class LayoutChangeListener implements View.OnLayoutChangeListener {
  final ShareStorylineTask task;
  LayoutChangeListener(ShareStorylineTask task) {
    this.task = task;
  }
  @Override
  public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // The m_capturing tag must be null when this listener is added, otherwise the first pass
    // removes it and capture never starts.
    if (task.cancelled) {
      // cancelled: clean up
      task.contentView.setTag(R.id.m_capturing, null);
      task.contentView.removeOnLayoutChangeListener(this);
    } else if (task.contentView.getTag(R.id.m_capturing) == null) {
      // first layout pass: mark as capturing and start
      task.contentView.setTag(R.id.m_capturing, true);
      // The first layout pass after growing starts the capture.
      task.startCapture();
    } else {
      // A later pass, such as the one from adjustHeight restoring the height, removes this
      // listener and clears the tag.
      task.contentView.removeOnLayoutChangeListener(this);
      task.contentView.setTag(R.id.m_capturing, null);
    }
  }
}
