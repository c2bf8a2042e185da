package com.allalix.moves.ui.model;

/**
 * Boxed fields let an absent value fall back to the defaults 30, 60 and 180.
 */
public class ProfileModel$Preferences$Tracker {
	private Integer highAccuracyDuration;
	private Integer stationaryDuration;
	private Integer lowAccuracyDuration;

	public int getHighAccuracyDuration() {
		return highAccuracyDuration == null ? (30) : highAccuracyDuration
				.intValue();
	}

	public int getStationaryDuration() {
		return stationaryDuration == null ? (60) : stationaryDuration
				.intValue();
	}

	public int getLowAccuracyDuration() {
		return lowAccuracyDuration == null ? (180) : lowAccuracyDuration
				.intValue();
	}
}
