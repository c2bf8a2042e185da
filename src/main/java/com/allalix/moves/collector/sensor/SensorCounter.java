/*
 * Counts the events delivered while registered; SensorRateTester resets count before each trial
 * and reads it after unregistering.
 */
package com.allalix.moves.collector.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.allalix.moves.log.Logger;

/**
 * Counts the sensor events received during a rate test.
 */
class SensorCounter implements SensorEventListener {
	
	int count;
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are only logged, under the tester's tag.
		Logger.logDebug(SensorRateTester.TAG,
				"onAccuracyChanged: " + sensor + ", accuracy: " + accuracy);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		count++;
	}
}
