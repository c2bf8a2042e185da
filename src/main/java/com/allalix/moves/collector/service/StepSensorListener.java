package com.allalix.moves.collector.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.steps.StepEvent;

final class StepSensorListener implements SensorEventListener {
	
	final SimpleStepCounterService service;
	
	StepSensorListener(SimpleStepCounterService service) {
		this.service = service;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	@Override
	public void onSensorChanged(SensorEvent e) {
	    // Events from any other sensor are ignored.
	    if (e.sensor == service.stepSensor) { 
			// The static counters are shared with SimpleStepCounterService, so every read and
			// write holds this lock.
			synchronized (SimpleStepCounterService.lock) {
			    // Set only from the first event and kept afterwards as the baseline.
			    if (SimpleStepCounterService.sharedCounter == null) 
			        SimpleStepCounterService.sharedCounter = new StepEvent(e);     
				StepEvent check = new StepEvent(e);
				// a single zero reading after a positive count is skipped, a second one is accepted
				if (SimpleStepCounterService.pendingCounter != null
						&& SimpleStepCounterService.pendingCounter.steps > 0
						&& check.steps == 0) {
					// A non-null counterState marks a skipped zero. Other readings reset it, so
					// only a zero directly after a skip is accepted.
					if (service.counterState == null) {
					    service.collectionManager.addEvents(new Event[]{Event.stepEvent(
								"zero steps detected, skipping")});
						service.counterState = check;
					} else {
					    service.collectionManager.addEvents(new Event[]{Event.stepEvent(
								"double zero steps detected, using")});
						service.counterState = null;
						SimpleStepCounterService.pendingCounter = check;
					}
				} else {
					service.counterState = null;
					SimpleStepCounterService.pendingCounter = check;
					if (SimpleStepCounterService.debug) {
					    Logger.logDebug(SimpleStepCounterService.logTag, 
								"step: " + SimpleStepCounterService.pendingCounter.steps);
					}
				}
			}
		}
	}
}
