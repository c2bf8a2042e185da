/*
 * Shows spinners when an upload touching the fragment's day begins. It is registered from onStart
 * to onStop for both upload actions, but end broadcasts are not handled here.
 */
package com.allalix.moves.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.collector.service.SyncService;

class SyncReceiver extends BroadcastReceiver {

    final DaySummaryFragment fragment;

    SyncReceiver(final DaySummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final long start = intent.getLongExtra(SyncService.extraStartTime, 0);
        final long end = intent.getLongExtra(SyncService.extraEndTime, 0);
        // Requires the begin action, the contains-data extra and a start or end on this day;
        // missing time extras default to 0.
        if (SyncService.uploadBeginAction.equals(action)
                && intent.getBooleanExtra(SyncService.extraContainsData, false)
                && fragment.overlapsDay(start, end)) {
            fragment.getSummaryView().post(new ShowSpinnersRunnable(this));
        }
    }

}
