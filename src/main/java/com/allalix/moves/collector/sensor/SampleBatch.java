/*
 * Holds one batch of accelerometer samples with its collection id, start times, mean and
 * deviation, for SampleWriter.
 */
package com.allalix.moves.collector.sensor;

import java.util.ArrayList;

/**
 * Representation for a batch of samples logged.
 */
public final class SampleBatch {

	public String collectionId;
	public long collectionStartTime;
	/**
	 * Stays -1 until set; SampleWriter rejects a batch whose start lies before the collection
	 * start.
	 */
	public long sampleStartTime = -1;
	public double mean;
	public double deviation;
	public ArrayList<SensorSample> samples = new ArrayList<SensorSample>(60);

	public boolean isEmpty() {
		return samples.isEmpty();
	}
	
	@Override
	public String toString() {
		return "stampleTimestamp: " + sampleStartTime
			 + ", deviation: " + deviation
			 + ", mean: " + mean
			 + ", events: " + samples.size();
	}

}
