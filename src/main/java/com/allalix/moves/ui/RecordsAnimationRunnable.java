/*
 * Calls back into playPendingAnimation; onSummaryLoaded posts it 500 ms after setting a summary.
 */
package com.allalix.moves.ui;

class RecordsAnimationRunnable implements Runnable {

    final DaySummaryFragment fragment;

    RecordsAnimationRunnable(final DaySummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.playPendingAnimation();
    }

}
