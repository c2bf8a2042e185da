/*
 * Reapplies the host's records when the records-loaded broadcast arrives; the fragment registers
 * it from onActivityCreated to onDestroy.
 */
package com.allalix.moves.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.allalix.moves.ui.phone.SummaryActivity;

class RefreshReceiver extends BroadcastReceiver {

    final DaySummaryFragment fragment;

    RefreshReceiver(final DaySummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final FragmentActivity activity = fragment.getActivity();
        // Only a SummaryActivity host supplies records, and setRecords is a UI-thread method, so
        // the update goes through runOnUiThread.
        if (activity instanceof SummaryActivity) {
            final SummaryActivity summaryActivity = (SummaryActivity) activity;
            final Runnable runnable = new RefreshRunnable(this, summaryActivity);
            summaryActivity.runOnUiThread(runnable);
        }
    }

}
