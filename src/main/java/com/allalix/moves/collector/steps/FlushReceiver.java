/*
 * StepTrackerService registers this receiver for the close-collection action. Each broadcast it
 * gets makes the service save its pending step segment up to the current time and reset the
 * pending counts.
 */
package com.allalix.moves.collector.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.log.Logger;

class FlushReceiver extends BroadcastReceiver {
    final StepTrackerService service;

    FlushReceiver(StepTrackerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (StepTrackerService.DEBUG) Logger.logDebug(StepTrackerService.TAG, "received close collection bc, flushing");
        this.service.flushSteps();
    }
}
