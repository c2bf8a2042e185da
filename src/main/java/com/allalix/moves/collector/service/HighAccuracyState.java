package com.allalix.moves.collector.service;

import com.allalix.moves.collector.AccuracyLevel;
import com.allalix.moves.provider.MovesContract;

class HighAccuracyState extends BaseState {
		
	final MovesStateMachine stateMachine2;
	
    public HighAccuracyState(MovesStateMachine stateMachine) {
        super(stateMachine, "highAccuracy", "Moves.HighAccuracyState");
        stateMachine2 = stateMachine;
    }
    
    /**
     * highAccuracyDurationMillis sets both the state timeout and the request's expiration.
     * Interval and fastest interval are both retryDelay seconds, e.g. 30 gives 30000 ms.
     */
    private void applyHighAccuracySettings() {
    	stateMachine2.manager.app.scheduleStateMachineTimeouts(stateMachine2.manager.settings.highAccuracyDurationMillis());
    	stateMachine2.manager.app.scheduleMotionSampling(stateMachine2.manager.settings.motionSamplingIntervalMillis());		        
        stateMachine2.manager.requestHighAccuracyLocations(
        		ManagerService.retryDelay * 1000, 		        		
        		ManagerService.retryDelay * 1000, 
        		0.0f, 
        		stateMachine2.manager.settings.highAccuracyDurationMillis());	
    }      

	@Override
	public void onEnter() {
		super.onEnter();
		stateMachine2.manager.state.setMode(AccuracyLevel.HIGH_ACCURACY);
        stateMachine2.manager.pendingEvents.add(MovesContract.Event.stateEvent("highAccuracy"));
        applyHighAccuracySettings();
	}

	@Override 
	public void onTimeout() {
		super.onTimeout();
        // High accuracy always falls back to low accuracy when its timeout fires.
        stateMachine2.transitionTo("lowAccuracy");
	}
}
