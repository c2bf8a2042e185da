/*
 * Shows the summary view's spinners directly, without setting the fragment's spinner flag or
 * timeout.
 */
package com.allalix.moves.ui;

class ShowSpinnersRunnable implements Runnable {

    final SyncReceiver receiver;

    ShowSpinnersRunnable(final SyncReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // show spinners
        receiver.fragment.summaryView.showSpinners();
    }

}
