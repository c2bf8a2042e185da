/*
 * Applies a cached step count to the fragment's summary view on the view's thread, passing true
 * where onSummaryLoaded passes false.
 */
package com.allalix.moves.ui;

class SetCachedStepsRunnable implements Runnable {
    final StepsReceiver receiver;
    final int cachedSteps;

    SetCachedStepsRunnable(final StepsReceiver receiver, final int cachedSteps) {
        this.receiver = receiver;
        this.cachedSteps = cachedSteps;
    }

    @Override
    public void run() {
        receiver.fragment.summaryView.setCachedSteps(cachedSteps, true);
    }
}
