/*
 * Waits for the list to rest at its very top, then detaches itself and starts measuring for
 * capture.
 */
package com.allalix.moves.util;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
  final ShareStorylineTask task;
  ListScrollListener(ShareStorylineTask task) {
    this.task = task;
  }
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {}
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Cancellation detaches the listener so no capture starts.
    if (task.cancelled) {
      // no further processing
      task.listView.setOnScrollListener(null);
    } else if (firstVisibleItem == 0 && view.getChildCount() > 0 && view.getChildAt(0).getTop() == 0) {
      // reached the top of the list
      task.listView.setOnScrollListener(null);
      // Detaching first keeps later scroll callbacks from starting a second measure pass.
      task.measureAndLayout();
    }
  }
}
