/*
 * Finds a listener registration period that yields a wanted event rate from one sensor.
 * measureDelay registers a SensorCounter, sleeps three seconds, compares the count with three
 * seconds' worth of events and rescales the period. It repeats this for up to five rounds and
 * stops early at the sensor's minimum delay. A call blocks its thread for up to fifteen seconds;
 * SensorRateTask calls it from doInBackground.
 */
package com.allalix.moves.collector.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

/**
 * Measures which sensor delay gives a wanted sample rate with Android's
 * SensorManager.
 */
public class SensorRateTester implements SensorEventListener {

	static final String TAG = Logger.tag("SensorRateTester");
	private static final boolean DEBUG = DeepLinks.debugMode;
	
	public static final int[] rateCandidates = {
		SensorManager.SENSOR_DELAY_NORMAL,
		SensorManager.SENSOR_DELAY_UI,
		SensorManager.SENSOR_DELAY_GAME,
		SensorManager.SENSOR_DELAY_FASTEST,
	};
		  
	private SensorManager sensorManager;
	private int sensorType;
	
	private int eventCount;
	  
	public SensorRateTester(SensorManager sensorManager, int sensorType) {
		this.sensorManager = sensorManager;
		this.sensorType = sensorType;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		eventCount++;
	}
	
	// tries up to five periods, adjusting each by the ratio of expected to
	// received events, and returns the last period tried

	public long measureDelay(int hertz) {

		final Sensor sensor = sensorManager.getDefaultSensor(sensorType);
		// Period in microseconds for the wanted rate; for example, 50 Hz gives 20000, and hertz 0
		// throws ArithmeticException.
		int tryPeriodMicros = 1000000 / hertz;
		int minPeriodMicros = sensor.getMinDelay();
		
		final SensorCounter c = new SensorCounter();
		
		try {
			for (int i = 0; i < 5; i++) {
				
				// Once the period reaches the sensor's minimum, the minimum itself is returned
				// without another trial.
				if (tryPeriodMicros <= minPeriodMicros) {
					Logger.logWarning(TAG,
							"min delay reached, returning " + minPeriodMicros + " for sensor: " + sensor);
					tryPeriodMicros = minPeriodMicros;
					break;
				}
				
				c.count = 0;
				sensorManager.registerListener(c, sensor, tryPeriodMicros);
				
				final long testTimeHalfSeconds = 3 * 1000;
                try {
                    Thread.sleep(testTimeHalfSeconds);
                } catch (InterruptedException ie) {}

				sensorManager.unregisterListener(c);
				
				final int count = c.count;
				final int expected = hertz * 3;
				final int diff = Math.abs(count - expected);
				
				if (DEBUG) Logger.logDebug(TAG, "received " + count + " with delay: " + tryPeriodMicros);
				
				if (diff != 0) {
					// Too few events shortens the period by expected/count: with 150 expected and
					// 100 received, 20000 becomes 13333. Too many lengthens it by expected/count +
					// 1: 200 received gives 20000 × 1.75 = 35000.
					if (count < expected) {
						tryPeriodMicros /= (float) expected / count;
					} else {
						tryPeriodMicros *= (float) expected / count + 1f;
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(TAG, "unxpected error while testing sensor rate", e);
		} finally {
			// Unregistering again in finally also covers an exception thrown mid-trial.
			sensorManager.unregisterListener(c);
		}
		
		if (DEBUG) {
			Logger.logDebug(TAG, "selected delay " + tryPeriodMicros + " for hertz " + hertz);
		}

		return tryPeriodMicros;
	}

}
