package com.allalix.moves.steps;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

/**
 * Listens to the hardware step counter and keeps its latest reading.
 */
public class StepCounter implements SensorEventListener {

	private static final String logTag = Logger.tagFor(StepCounter.class);
	private static final boolean debug = DeepLinks.debugMode;

	private final SensorManager sensorManager;
	private StepEvent counter;
	private boolean listening;

	private StepCounter(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	public static StepCounter create(Context context) {
		return new StepCounter((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Registers for counter readings; does nothing when already listening or when the device has
	 * no step counter.
	 */
	public synchronized void start(Context context) {
		if (listening) {
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		if (sensor == null) {
			Logger.logWarning(logTag, "no step counter sensor available");
			return;
		}
		listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		if (debug) Logger.logDebug(logTag, "step counter registered: " + listening);
	}

	/**
	 * Drops the kept reading and registers again, for a counter that stopped reporting.
	 */
	public synchronized void restart(Context context) {
		sensorManager.unregisterListener(this);
		listening = false;
		counter = null;
		start(context);
	}

	/**
	 * The latest reading or null; with copy the caller gets its own instance.
	 */
	public synchronized StepEvent getCounter(boolean copy) {
		if (counter != null && copy) {
			return new StepEvent(counter);
		}
		return counter;
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		counter = new StepEvent(event);
		if (debug) Logger.logDebug(logTag, "step counter: " + counter);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
