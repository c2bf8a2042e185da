/*
 * Keeps one StepCounter in a static field, so it outlives single service instances within the
 * process. onCreate creates and starts it the first time. On later creations it restarts it only
 * when its last reading is stale, and clients reach it by binding through StepCounterBinder.
 */
package com.allalix.moves.collector.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.steps.StepCounter;
import com.allalix.moves.steps.StepEvent;

public class StepCounterService extends Service {
	
	private static final String logTag = Logger.tagFor(StepCounterService.class);
	private static final boolean debug = DeepLinks.debugMode;
	
	public static StepCounter counterManager;
	
	private final IBinder binder = new StepCounterBinder(this);
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (counterManager != null) {
			StepEvent counter = counterManager.getCounter(false);
			
			// Stale means more than 30 000 ms old: a reading from 45 s ago gives 45000 > 30000 and
			// triggers a restart. A null reading is treated as already running.
			if (counter != null && (System.currentTimeMillis() - counter.timestamp) > 30 * 1000L) {
				Logger.logDebug(logTag, "onCreate, restarting step counter");
				counterManager.restart(this);
			} else {
				Logger.logDebug(logTag, "onCreate, step counter already running");
			}
		} else {
			Logger.logDebug(logTag, "onCreate, creating step counter");
			
			counterManager = StepCounter.create(this);
			counterManager.start(this);
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.logDebug(logTag, "onDestroy");
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
}
