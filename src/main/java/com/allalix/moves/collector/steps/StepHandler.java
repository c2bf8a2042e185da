/*
 * Runs start and stop requests for StepTrackerService on the looper of the service's background
 * thread. WHAT_START registers the service with the step detector. WHAT_STOP ends motion, flushes
 * pending steps and stops the service. Any exception is logged, reported and sent out as an error
 * event, so it never reaches the looper.
 */
package com.allalix.moves.collector.steps;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;

final class StepHandler extends Handler {

    static final int WHAT_START = 1;
    static final int WHAT_STOP = 2;

    final StepTrackerService service;

    public StepHandler(StepTrackerService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // onStartCommand removes any queued WHAT_STOP before it sends WHAT_START, so
            // restarting cancels a delayed stop.
            if (msg.what == WHAT_START) {
                service.startMotion();
            } else if (msg.what == WHAT_STOP) {
                if (StepTrackerService.DEBUG) Logger.logDebug(StepTrackerService.TAG, "Stopping step tracker service");
                service.stopMotion();
                // final stop, the service has to be started again to resume tracking
                service.stopSelf();
            }
        } catch (Exception e) {
            // report error, do nothing apart from that
            Logger.logError(StepTrackerService.TAG, "unhandled error", e);
            CollectorScheduler.reportException(e);
            // mark component error
            service.dispatchEvent(Event.error("service", "unhandled error in StepTrackerService", e));
        }
    }
}
