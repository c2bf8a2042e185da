/*
 * Stationary state that keeps power use low while the device seems still. It requests no-power
 * locations, starts activity recognition at the stationary sampling interval, and pushes its
 * timeout forward while readings look still. It switches to highAccuracy, cancelling the pending
 * timeout first, on any recognized activity other than high-confidence STILL, on a motion stddev
 * above its threshold, or on a dwell longer than the GPS check interval. Every recognition result
 * is forwarded to CollectorService, flagged for a motion placeholder when it was still. A timeout
 * counts as recognition having failed and also leads to highAccuracy.
 */
package com.allalix.moves.collector.service;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.collector.AccuracyLevel;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;

class StationaryState extends BaseState {
		
    public StationaryState(MovesStateMachine stateMachine) {
        super(stateMachine, "stationary", "Moves.StationaryState");
    }
    
    private void applyStationarySettings() {				        	
		// Any timeout left scheduled by the previous state is cancelled before the stationary one
		// is scheduled.
		stateMachine.manager.app.cancelStateMachineTimeouts();			
    	stateMachine.manager.app.scheduleStateMachineTimeouts(stateMachine.manager.settings.stationaryDurationMillis());
		long sampleInterval = stateMachine.manager.settings.stationarySamplingIntervalMillis();
    	stateMachine.manager.app.scheduleMotionSampling(sampleInterval);
        stateMachine.manager.requestNoPowerLocations(
        		ManagerService.waitTimeoutSeconds * 3 * 1000, 
        		ManagerService.retryDelay * 3 * 1000, 
        		0.0f, 0);	
        // Recognition uses the same interval as motion sampling.
        stateMachine.manager.startActivityRecognition(sampleInterval);
    }
    
    private void switchToHighAccuracy() {
		// Cancelling first keeps a stationary timeout from firing after the switch.
		stateMachine.manager.app.cancelStateMachineTimeouts();
	    stateMachine.transitionTo("highAccuracy");
	}

	@Override public void onEnter() {
		super.onEnter();
		stateMachine.manager.state.setMode(AccuracyLevel.STATIONARY);			
		stateMachine.manager.pendingEvents.add(MovesContract.Event.stateEvent("stationary"));
		applyStationarySettings();
	}

	/**
	 * Unlike the other states it does not call super.onTimeout(), so BaseState logs no onTimeout
	 * line for it.
	 */
	@Override public void onTimeout() {									
		// this is basically a failure 		
		if (ManagerService.DEBUG) {
			Logger.logDebug("Moves.StationaryState", "timeout in stationary");
		}

		stateMachine.manager.pendingEvents.add(MovesContract.Event.activityEvent("error", 
				"stationary state relied on activity recognition system but it failed to fire."));    			    	
		switchToHighAccuracy();
	}		

    @Override public boolean processMessage(Message msg) {
        // Defaults to handled; only intents that are neither recognition nor motion results, and
        // messages that are not intents, go to BaseState.
        boolean processed = true;
        if (msg.obj instanceof Intent) {
            Intent intent = (Intent) msg.obj;
            if (ActivityRecognitionResult.hasResult(intent)) {
                // A copy is forwarded, so the extra added below does not alter the intent handed
                // to this state.
                Intent extra = new Intent(intent);
                ActivityRecognitionResult recResult = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity mostProbable = recResult.getMostProbableActivity();
                // Example: STILL at confidence 95 passes (95 > 90) and re-arms the timeout; STILL
                // at exactly 90, or any other activity, is treated as motion.
                int minConfidence = 90;
                int confidence = mostProbable.getConfidence();				
                if (ManagerService.DEBUG) {
                    Logger.logDebug("Moves.StationaryState", "activity recognized: " + mostProbable);
                }
                if (mostProbable.getType() == DetectedActivity.STILL 
                        && confidence > minConfidence) {
                    extra.putExtra(CollectorService.writeMotionPlaceholderExtra, true);			
                    stateMachine.manager.app.cancelStateMachineTimeouts();			
                    stateMachine.manager.app.scheduleStateMachineTimeouts(
                            stateMachine.manager.settings.stationaryDurationMillis());
                } else {				
                    // motion detected, get some locations
                    if (ManagerService.DEBUG) {
                        Logger.logDebug(
                                "Moves.StationaryState", "motion detected: " 
                                                + "stationary --> highAccuracy");
                    }	
                    switchToHighAccuracy();
                }	
                // Forwarded in both branches, after any switch to highAccuracy; sendIntent strips
                // the copied wake-lock count so this delivery starts its own.
                sendIntent(extra);                
            } else if (MovesIntents.ACTION_MOTION_RESULT.equals(intent.getAction())) {
                // A missing stddev reads as 0.0, which counts as still.
                double stddev = intent.getDoubleExtra(MovesIntents.EXTRA_MOTION_STDDEV, 0.0);				
                if (stddev > 0.007) {
                    if (ManagerService.DEBUG) {
                        Logger.logDebug("Moves.StationaryState", "motion detected: " 
                                + "stationary --> highAccuracy");
                    }	
                    switchToHighAccuracy();
                } else {
                    long stateEnterTime = stateMachine.manager.state.getStateEnterTime();
                    // Example: entered at 0 with a 600000 ms check interval, a still result at
                    // 700000 ms forces highAccuracy for a periodic fix, while one at 300000 ms
                    // only re-arms the timeout.
                    long dwell = SystemClock.elapsedRealtime() - stateEnterTime;
                    if (dwell > stateMachine.manager.settings.gpsCheckIntervalMillis()) {
                        if (ManagerService.DEBUG) {
                            Logger.logDebug("Moves.StationaryState", "periodic GPS check: " 
                                   + "stationary --> highAccuracy");
                        }	
                        switchToHighAccuracy();
                    } else {
                        // Re-arming on each still sample means the timeout fires only after
                        // stationaryDurationMillis passes without one.
                        stateMachine.manager.app.cancelStateMachineTimeouts();	            	
                        stateMachine.manager.app.scheduleStateMachineTimeouts(stateMachine.manager.settings.stationaryDurationMillis());    
                    }
                }
            } else {
                processed = super.processMessage(msg);				
            }
        } else {
            processed = super.processMessage(msg);				
        }
        return processed;
    }	
}
