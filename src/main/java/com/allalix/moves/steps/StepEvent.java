package com.allalix.moves.steps;

import android.hardware.SensorEvent;

/**
 * One reading of the hardware step counter: the counter value since boot and the wall-clock
 * time (ms) it was received at.
 */
public class StepEvent {

	public int steps;
	public long timestamp;

	/**
	 * Reads the counter from values[0]; the event's own timestamp is on the boot clock, so the
	 * receive time is used instead.
	 */
	public StepEvent(SensorEvent event) {
		this.steps = (int) event.values[0];
		this.timestamp = System.currentTimeMillis();
	}

	public StepEvent(StepEvent other) {
		this.steps = other.steps;
		this.timestamp = other.timestamp;
	}

	@Override
	public String toString() {
		return "{steps: " + steps + ", timestamp: " + timestamp + "}";
	}
}
