/*
 * Shared base for the collector's tracking states. Each state records its entry time in
 * CollectorPreferences when entered and logs lifecycle callbacks when debugging is on. By default
 * a state consumes activity-recognition intents by stopping recognition. Subclasses use sendIntent
 * to pass a recognition result to CollectorService under a wake lock, and clearMovementState to
 * reset the movement and accurate-fix flags that the low-accuracy timeout reads.
 */
package com.allalix.moves.collector.service;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.State;

class BaseState extends State {

    /**
     * Owning state machine; its manager supplies the preferences, settings and location controls
     * that the states drive.
     */
    final MovesStateMachine stateMachine;
    protected Context context;
    private String stateName;
    private String logTag;

    public BaseState(MovesStateMachine stateMachine, String stateName, String logTag) {
	   this.stateMachine = stateMachine;
	   // The manager service is itself the Android Context used to address intents.
	   this.context = stateMachine.manager;
	   this.stateName = stateName;
	   this.logTag = logTag;
    }

    @Override
    public String getName() {
        return stateName;
    }

    @Override
    public void onEnter() {
        if (ManagerService.DEBUG) {
            Logger.logDebug(logTag, "onEnter");
        }
        // The entry time is stored as elapsedRealtime. LowAccuracyState and StationaryState
        // subtract it from the current clock to measure dwell time, so subclasses call
        // super.onEnter() before their own setup.
        stateMachine.manager.state.markStateEntered();
    }

    @Override
    public void onExit() {
        if (ManagerService.DEBUG) {
            Logger.logDebug(logTag, "onExit");
        }
    }

    @Override
    public void onResume() {
        if (ManagerService.DEBUG) {
            Logger.logDebug(logTag, "onResume");
        }
    }

    @Override
    public void onTimeout() {
        if (ManagerService.DEBUG) {
            Logger.logDebug(logTag, "onTimeout");
        }
    }

    @Override
    public void onStopUpdates() {
        if (ManagerService.DEBUG) {
            Logger.logDebug("Moves.MovesStateMachine", "onStopUpdates");
        }
        stateMachine.manager.stopLocationUpdates();
        stateMachine.manager.stopActivityRecognition();	   
    }

    @Override
    public boolean processMessage(Message msg) {
        // Only intents that carry an activity-recognition result are consumed here, by turning
        // recognition off; anything else returns false, meaning the message was not handled.
        boolean processed = false;
        if (msg.obj instanceof Intent && ActivityRecognitionResult.hasResult((Intent) msg.obj)) {			
            stateMachine.manager.stopActivityRecognition();
            processed = true;
        }        
        return processed;
    }     

    protected void sendIntent(Intent intent) {
        intent.setClass(context, CollectorService.class);
        // The wake-lock count is dropped so startWithWakeLock starts this delivery at 1 rather
        // than inheriting the count of the intent it was copied from.
        intent.removeExtra("MOVES_WAKELOCKCOUNT");
        if (ManagerService.DEBUG) {
            ActivityRecognitionResult recResult = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbable = recResult.getMostProbableActivity();
            Logger.logDebug(
                    "Moves.MovesStateMachine", "Sending " + activityName(mostProbable.getType()) + ":" + mostProbable.getConfidence());
        }
        WakeLockIntentService.startWithWakeLock(context, intent);
    }

    /**
     * Maps a DetectedActivity type to a short log label; any type not listed falls back to
     * "unknown".
     */
    protected String activityName(int type) {
        String name = "unknown";
        switch(type) {
        case DetectedActivity.ON_BICYCLE:
            name = "onBicycle";
            break;
        case DetectedActivity.ON_FOOT:
            name = "onFoot";
            break;
        case DetectedActivity.TILTING:
            name = "tilting";
            break;
        case DetectedActivity.IN_VEHICLE:
            name = "inVehicle";
            break;
        case DetectedActivity.STILL: 
            name = "still";
            break;
        }
        return name;
    }

    /**
     * Resets both inputs of LowAccuracyState's timeout decision, so the next decision only sees
     * movement and fixes recorded after this call.
     */
    protected void clearMovementState() {
        stateMachine.manager.state.clearLastAccurateLocation();
        stateMachine.manager.state.clearRecentMovement();
    }
}
