package com.allalix.moves.ui.model;

/**
 * Total time of one activity type inside a place segment. Repeated entries of the same type are
 * summed into totalTime (seconds).
 */
public class ActivityModel {

	public final String type;
	public int totalTime;

	public ActivityModel(String type, int totalTime) {
		this.type = type;
		this.totalTime = totalTime;
	}

	@Override
	public String toString() {
		return "ActivityModel[type: " + type + ", totalTime: " + totalTime + "]";
	}

}
