/*
 * High-accuracy tracking state. On entry it marks the mode, queues a state event, schedules a
 * timeout and motion sampling, and requests high-accuracy locations for the configured duration;
 * when the timeout fires it always moves to lowAccuracy.
 */
package com.allalix.moves.collector.service;

import com.allalix.moves.collector.AccuracyLevel;
import com.allalix.moves.provider.MovesContract;

class HighAccuracyState extends BaseState {
		
    public HighAccuracyState(MovesStateMachine stateMachine) {
        super(stateMachine, "highAccuracy", "Moves.HighAccuracyState");
    }
    
    private void applyHighAccuracySettings() {
    	// The timeout and the location expiry both use highAccuracyDurationMillis, so updates end
    	// about when onTimeout switches state; retryDelay is scaled by 1000 for both request
    	// intervals.
    	stateMachine.manager.app.scheduleStateMachineTimeouts(stateMachine.manager.settings.highAccuracyDurationMillis());
    	stateMachine.manager.app.scheduleMotionSampling(stateMachine.manager.settings.motionSamplingIntervalMillis());		        
        stateMachine.manager.requestHighAccuracyLocations(
        		ManagerService.retryDelay * 1000, 		        		
        		ManagerService.retryDelay * 1000, 
        		0.0f, 
        		stateMachine.manager.settings.highAccuracyDurationMillis());	
    }      

	@Override
	public void onEnter() {
		super.onEnter();
		stateMachine.manager.state.setMode(AccuracyLevel.HIGH_ACCURACY);
        stateMachine.manager.pendingEvents.add(MovesContract.Event.stateEvent("highAccuracy"));
        applyHighAccuracySettings();
	}

	@Override 
	public void onTimeout() {
		super.onTimeout();
        stateMachine.transitionTo("lowAccuracy");
	}
}
