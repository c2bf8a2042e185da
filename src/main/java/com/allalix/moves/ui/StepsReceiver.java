/*
 * Updates today's step count in the summary view when a step-recognized broadcast arrives. It is
 * registered from onResume to onPause for both step-recognized and unit-change actions, but acts
 * only on the first.
 */
package com.allalix.moves.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.MovesIntents;
import com.allalix.moves.log.Logger;

class StepsReceiver extends BroadcastReceiver {
    final DaySummaryFragment fragment;

    StepsReceiver(final DaySummaryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String act = intent.getAction();
        // Fragments for other days and the unit-change action are ignored.
        if (MovesIntents.ACTION_STEP_RECOGNIZED.equals(act) && fragment.isToday) {
            final int recognized = intent.getIntExtra(MovesIntents.EXTRA_STEPS, 0);
            final int filtered = intent.getIntExtra(MovesIntents.EXTRA_FILTERED_STEPS, 0);
            final int cached = fragment.stepCounter.getCachedSteps();
            if (DaySummaryFragment.debug) {
                Logger.logDebug(DaySummaryFragment.TAG, "Steps recognized " + recognized + " filtered " + filtered + " cached " + cached);
            }
            // The count shown is the collector's cached total, not the extras; it is pushed only
            // when filtered steps were reported, posted onto the view's thread.
            if (filtered > 0) {
                fragment.getSummaryView().post(new SetCachedStepsRunnable(this, cached));
            }
        }
    }
}
