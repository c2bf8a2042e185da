package com.allalix.moves.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.ArrayList;

/**
 * Software step detector. It uses the platform step detector sensor when the device has one,
 * otherwise it finds steps as peaks of the accelerometer magnitude. Each step goes through a
 * walking filter: steps only count as filtered once a run of steps, each within a short gap of
 * the previous, is long enough; the run's first steps are then counted all at once.
 */
public class StepDetector implements SensorEventListener {

	private static final String logTag = Logger.tagFor(StepDetector.class);
	private static final boolean debug = DeepLinks.debugMode;

	/** Source name of steps from the platform step detector sensor. */
	public static final String typeStepSensor = "stepDetector";
	/** Source name of steps found in accelerometer data. */
	public static final String typeAccelerometer = "accelerometer";

	/** Steps in a run before the run counts as walking. */
	static final int minWalkingSteps = 6;
	/** Longest gap between two steps of one run, ms. */
	static final long maxStepGapMs = 2000;
	/** Shortest time between two accelerometer steps, ms. */
	static final long minStepIntervalMs = 250;
	/** Magnitude (in g) a peak must rise above to count as a step. */
	static final float peakThreshold = 1.15f;
	/** Magnitude (in g) the signal must fall below before the next peak. */
	static final float valleyThreshold = 1.0f;
	/** Smoothing of the magnitude, 0..1; higher follows the signal more closely. */
	static final float smoothing = 0.5f;

	private static StepDetector instance;

	private final SensorManager sensorManager;
	private final Sensor sensor;
	private final String type;
	private final ArrayList<StepListener> listeners = new ArrayList<>();

	// walking filter
	private int runSteps;
	private long lastStepTime;

	// accelerometer peak finding
	private float smoothedMagnitude = -1f;
	private boolean armed;

	private StepDetector(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
		Sensor stepSensor = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		}
		if (stepSensor != null) {
			sensor = stepSensor;
			type = typeStepSensor;
		} else {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			type = typeAccelerometer;
		}
	}

	public static synchronized StepDetector getInstance(Context context) {
		if (instance == null) {
			instance = new StepDetector(
					(SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
		}
		return instance;
	}

	/** The source of the detected steps, written as the step data source. */
	public String getType() {
		return type;
	}

	/**
	 * Adds a listener; the sensor is registered with the first one.
	 */
	public synchronized void registerListener(StepListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		if (listeners.size() == 1) {
			resetDetection();
			if (sensor == null) {
				Logger.logWarning(logTag, "no sensor for step detection");
			} else if (!sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
				Logger.logWarning(logTag, "registering step sensor failed: " + sensor);
			}
		}
	}

	/**
	 * Removes a listener; the sensor is unregistered with the last one.
	 */
	public synchronized void unregisterListener(StepListener listener) {
		if (listeners.remove(listener) && listeners.isEmpty()) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		if (event.sensor != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0] / SensorManager.GRAVITY_EARTH;
			float y = event.values[1] / SensorManager.GRAVITY_EARTH;
			float z = event.values[2] / SensorManager.GRAVITY_EARTH;
			float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
			if (smoothedMagnitude < 0) {
				smoothedMagnitude = magnitude;
			} else {
				smoothedMagnitude += smoothing * (magnitude - smoothedMagnitude);
			}
			if (smoothedMagnitude < valleyThreshold) {
				armed = true;
			} else if (armed && smoothedMagnitude > peakThreshold && now - lastStepTime >= minStepIntervalMs) {
				armed = false;
				onStep(now);
			}
		} else {
			// the step detector sensor reports one step per event
			onStep(now);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void onStep(long now) {
		if (now - lastStepTime > maxStepGapMs) {
			runSteps = 0;
		}
		lastStepTime = now;
		runSteps++;

		int filtered;
		if (runSteps == minWalkingSteps) {
			filtered = runSteps;
		} else if (runSteps > minWalkingSteps) {
			filtered = 1;
		} else {
			filtered = 0;
		}
		if (debug) Logger.logDebug(logTag, "step, run " + runSteps + ", filtered " + filtered);

		StepListener[] targets;
		synchronized (this) {
			targets = listeners.toArray(new StepListener[listeners.size()]);
		}
		for (StepListener listener : targets) {
			listener.onStepsDetected(1, filtered, now);
		}
	}

	private void resetDetection() {
		runSteps = 0;
		lastStepTime = 0;
		smoothedMagnitude = -1f;
		armed = false;
	}
}
