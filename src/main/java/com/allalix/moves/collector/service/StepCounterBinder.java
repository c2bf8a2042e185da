/*
 * Holds a StepCounterService reference inside an Android Binder, reachable through the
 * package-private field.
 */
package com.allalix.moves.collector.service;

import android.os.Binder;

/**
 * Binder provided by the StepCounterService.
 */
public class StepCounterBinder extends Binder {

    final StepCounterService service;

    public StepCounterBinder(StepCounterService service) {
        this.service = service;
    }
}
