/*
 * Owns one step sensor registration for the service's lifetime. onCreate sets up the sensor
 * manager, the listener, the collection manager and a background HandlerThread. onStartCommand
 * looks up the sensor and registers it once, with callbacks delivered on that thread. onDestroy
 * unregisters it, stops the thread and releases the collection manager. Static counters, guarded
 * by a single lock, are cleared on destroy and by clearCounters and read through getCounter, and
 * each lifecycle step is recorded as a log event.
 */
package com.allalix.moves.collector.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.steps.StepEvent;

public class SimpleStepCounterService extends Service {

	static final String logTag = Logger.tagFor(SimpleStepCounterService.class);
	static final boolean debug = DeepLinks.debugMode;
	
	/**
	 * Guards sharedCounter and pendingCounter, which are static and so are reached from instance
	 * callbacks as well as from the static clearCounters and getCounter.
	 */
	static final Object lock = new Object();
	
	private HandlerThread sensorThread;
	private Handler sensorHandler;
	
	private SensorManager sensorManager;
	private StepSensorListener listener;

	/*package*/ Sensor stepSensor;
	
	/*package*/ StepEvent counterState;
	
	static StepEvent sharedCounter, pendingCounter;
	
	/*package*/ CollectionManager collectionManager;
	
	@Override
	public void onCreate() {
		if (debug) {
			Logger.logDebug(logTag, "onCreate");
		}

		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		listener = new StepSensorListener(this);
		collectionManager = CollectionManager.getInstance(this);
		
		// Sensor callbacks go to this thread's looper through sensorHandler, which keeps them off
		// the main thread; the thread must be started before getLooper is called.
		sensorThread = new HandlerThread(logTag, Process.THREAD_PRIORITY_BACKGROUND);
		sensorThread.start();
		sensorHandler = new Handler(sensorThread.getLooper());
		
		collectionManager.addEvents(MovesContract.Event.createLog("StepCounterService", "onCreate"));
	}

	@Override
	public void onDestroy() {
		if (debug) {
			Logger.logDebug(logTag, "onDestroy");
		}

		// stepSensor is still null if onStartCommand never ran or found no sensor, so there is
		// nothing to unregister. Unregistering before quitting the thread stops new callbacks from
		// targeting a looper that has ended.
		if (stepSensor != null) {
			sensorManager.unregisterListener(listener, stepSensor);
		}
		
		sensorThread.quit();
		
		collectionManager.addEvents(MovesContract.Event.createLog("StepCounterService", "onDestroy"));
		collectionManager.release();
		
		synchronized (lock) {
			sharedCounter = null;
			pendingCounter = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (debug) {
			// Under START_STICKY the system may restart the service with a null intent, which is
			// why the intent is checked before toString.
			collectionManager.addEvents(MovesContract.Event.createLog("StepCounterService", "command: " + (intent != null ? intent.toString() : null)));
		}
		
		// Later start commands reuse the existing registration, so the listener is registered at
		// most once per service instance.
		if (stepSensor == null) {
			stepSensor = findStepSensor(ProfileStore.getInstance(this), sensorManager);
			
			if (stepSensor == null) {
				if (debug) {
					collectionManager.addEvents(MovesContract.Event.createLog("StepCounterService", "no step sensor available, stopping service"));
				}
				
				// With no sensor the service stops itself, and the sticky return below still runs.
				stopSelf();
			} else {
				collectionManager.addEvents(MovesContract.Event.createLog("StepCounterService", "register"));
				
				// SENSOR_DELAY_FASTEST asks for the highest rate, and passing sensorHandler routes
				// events to the background thread. A false result is only logged, and the sensor
				// reference is kept.
				boolean isBatched = sensorManager.registerListener(listener, stepSensor, SensorManager.SENSOR_DELAY_FASTEST, sensorHandler);

				if (!isBatched) {
					collectionManager.addEvents(MovesContract.Event.createLog("StepCounterService", "sensor does not support batching: " + stepSensor.toString()));
				}
				
				if (debug) {
					Logger.logDebug(logTag, "registered listener, isBatched: " + isBatched);
				}
			}
		} else {
			if (debug) {
				Logger.logDebug(logTag, "already listening to sensor: " + stepSensor);
			}
		}
		
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Resets the stored hardware step count and drops both static counters under the same lock, so
	 * a concurrent getCounter sees either the old counter or null.
	 */
	public static void clearCounters(Context context) {
		synchronized (lock) {	
			CollectorPreferences prefs = CollectorPreferences.getInstance(context);
			prefs.resetHardwareStepCount().commitEdits();
			
			sharedCounter = null;
			pendingCounter = null;
		}
	}
	
	/**
	 * Returns pendingCounter, or null when none is set. With copyOnRead the caller gets a new
	 * StepEvent built from it, a separate object from the shared one; otherwise it gets the shared
	 * instance itself.
	 */
	public static StepEvent getCounter(boolean copyOnRead) {
		synchronized (lock) {
			StepEvent counter = pendingCounter;
			
			if (counter != null && copyOnRead) {
				counter = new StepEvent(counter);
			}
			
			return counter;
		}
	}
	
	private static Sensor findStepSensor(ProfileStore settings, SensorManager manager) {
		Sensor stepSensor = null;
	
		// TYPE_STEP_COUNTER exists only from KitKat (API 19), so older releases go straight to the
		// fallback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			stepSensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		}

		// mock for testing
		if (stepSensor == null && settings.isMockStepSensorEnabled()) {
			Logger.logWarning(logTag, "using accelerometer sensor to mock steps");
			stepSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		// Null when there is neither a step counter nor an enabled mock setting.
		return stepSensor;
	}

	/**
	 * Uses the same lookup as onStartCommand, so true means the service would find a sensor to
	 * register.
	 */
	public static boolean hasStepSensor(ProfileStore settings, SensorManager manager) {
		return findStepSensor(settings, manager) != null;
	}
	
}
