package com.allalix.moves.ui.model;

/**
 * Boxed fields tell "absent" apart from false. An unset flag reads as true.
 */
public class ProfileModel$Preferences$Notifications {
	private Boolean records;
	private Boolean daily;
	private Boolean weekly;

	public boolean getDaily() {
		return daily != null ? daily.booleanValue() : true;
	}

	public boolean getRecords() {
		return records != null ? records.booleanValue() : true;
	}

	public void setDaily(boolean enabled) {
		this.daily = enabled;
	}

	public void setRecords(boolean enabled) {
		this.records = enabled;
	}

}
