/*
 * Runs on the UI thread to pass the activity's current records model to the receiver's fragment
 * through setRecords.
 */
package com.allalix.moves.ui;

import com.allalix.moves.ui.phone.SummaryActivity;

class RefreshRunnable implements Runnable {
    final RefreshReceiver receiver;
    final SummaryActivity activity;

    RefreshRunnable(final RefreshReceiver receiver, final SummaryActivity activity) {
        this.receiver = receiver;
        this.activity = activity;
    }

    @Override
    public void run() {
        receiver.fragment.setRecords(activity.getRecordsModel());
    }

}
