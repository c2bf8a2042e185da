package com.allalix.moves.detector;

/**
 * Receives steps from a {@link StepDetector}.
 */
public interface StepListener {

	/**
	 * @param steps steps detected in this callback
	 * @param total of these, the steps that passed the walking filter
	 * @param timestamp wall-clock time of the detection, in ms
	 */
	void onStepsDetected(int steps, int total, long timestamp);
}
