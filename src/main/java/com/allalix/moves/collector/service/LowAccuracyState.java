/*
 * Low-accuracy tracking state. On entry it marks the mode, queues a state event and clears the
 * movement and accurate-fix flags, then schedules a timeout and motion sampling and asks for
 * low-accuracy locations. Its timeout chooses the next state from flags set since entry or since
 * the last decision. Movement without a fresh accurate fix goes to highAccuracy, movement with one
 * stays here with a renewed request, and no movement goes to stationary. Motion-result intents
 * also run that decision once the state has outlasted its configured duration.
 */
package com.allalix.moves.collector.service;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;

import com.allalix.moves.MovesIntents;
import com.allalix.moves.collector.AccuracyLevel;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;

class LowAccuracyState extends BaseState {

    public LowAccuracyState(MovesStateMachine stateMachine) {
        super(stateMachine, "lowAccuracy", "Moves.LowAccuracyState");
    }

    private void applyLowAccuracySettings() {
        // The timeout and the location expiry share lowAccuracyDurationMillis; the first request
        // passes 1000 as the second interval, while a renewal from onTimeout passes retryDelay *
        // 1000.
        stateMachine.manager.app.scheduleStateMachineTimeouts(stateMachine.manager.settings.lowAccuracyDurationMillis());
        stateMachine.manager.app.scheduleMotionSampling(stateMachine.manager.settings.motionSamplingIntervalMillis());		        
        stateMachine.manager.requestLowAccuracyLocations(
                ManagerService.retryLimit * 1000, 
                1000, 
                0.0f, 
                stateMachine.manager.settings.lowAccuracyDurationMillis());                    
    }	

    @Override public void onEnter() {
        super.onEnter();
        stateMachine.manager.state.setMode(AccuracyLevel.LOW_ACCURACY);	
        stateMachine.manager.pendingEvents.add(MovesContract.Event.stateEvent("lowAccuracy"));
        // Clearing before the request starts means the first timeout reacts only to movement and
        // accurate fixes seen while in this state.
        clearMovementState();				
        applyLowAccuracySettings();
    }

    @Override public void onTimeout() {
        super.onTimeout();
        // are we still moving? if so change something
        if (stateMachine.manager.state.hasRecentMovement()) {
            // no recent accurate location: try high accuracy
            if (!stateMachine.manager.state.hasRecentAccurateLocation()) { 	
                if (ManagerService.DEBUG) {
                    Logger.logDebug(
                            "Moves.LowAccuracyState", "recent motion and no recent accurate locations: " 
                                            + "lowAccuracy --> highAccuracy");
                }
                stateMachine.transitionTo("highAccuracy");
            } else {
                // recent accurate location: stay in low accuracy
                if (ManagerService.DEBUG) {
                    Logger.logDebug(
                            "Moves.LowAccuracyState", "recent motion and recent accurate locations: " 
                                            + "lowAccuracy --> lowAccuracy");
                }
                // No transition happens here, so only the location request is renewed and the
                // entry time from onEnter stays unchanged; later motion results therefore keep
                // finding stateTime above the limit and repeat this decision.
                stateMachine.manager.requestLowAccuracyLocations(
                        ManagerService.retryLimit * 1000, 
                        ManagerService.retryDelay * 1000, 
                        0.0f, 
                        stateMachine.manager.settings.lowAccuracyDurationMillis());
            }
        } else { 
            // probably stationary now            	
            if (ManagerService.DEBUG) {
                Logger.logDebug(
                        "Moves.LowAccuracyState", "no recent motion: " 
                                        + "lowAccuracy --> stationary");
            }
            stateMachine.transitionTo("stationary");		    		    		    		
        }
        // Runs after every branch, so each decision window starts with no movement and no accurate
        // fix recorded.
        clearMovementState();
    }		

    @Override public boolean processMessage(Message msg) {
        // Defaults to handled; only intents other than motion results, and messages that are not
        // intents, are passed to BaseState.
        boolean processed = true;
        if (msg.obj instanceof Intent) {
            Intent intent = (Intent) msg.obj;
            if (MovesIntents.ACTION_MOTION_RESULT.equals(intent.getAction())) {
                long stateEnterTime = stateMachine.manager.state.getStateEnterTime();
                // Example: entered at 10000 ms with a message at 400000 ms gives 390000. With a
                // 300000 ms duration that exceeds the limit, so onTimeout runs directly, in
                // addition to the scheduled timeout.
                long stateTime = SystemClock.elapsedRealtime() - stateEnterTime;
                long limit = stateMachine.manager.settings.lowAccuracyDurationMillis();
                if (stateTime > limit) {
                    if (ManagerService.DEBUG) {
                        Logger.logDebug("Moves.LowAccuracyState", "state time " 
                                + (stateTime / 1000) + ", checking transition");
                    }
                    onTimeout();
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
