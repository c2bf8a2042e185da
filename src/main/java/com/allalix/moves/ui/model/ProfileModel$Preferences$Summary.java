package com.allalix.moves.ui.model;

import android.text.TextUtils;

public class ProfileModel$Preferences$Summary {
	/**
	 * Transient caches of the parsed lists. Gson skips them, and each is filled on first use by
	 * getUnitForActivity.
	 */
	private transient String mCycValues[];
	private transient String mRunValues[];
	private transient String mWlkValues[];

	private String cyc;
	private String run;
	private String wlk;

	/**
	 * Splits a comma list, e.g. "distance,duration" gives ["distance", "duration"]. Null or empty
	 * input throws. "," splits to length 0, which also throws.
	 */
	public static String[] toArray(String units) {
		if (TextUtils.isEmpty(units))
			throw new IllegalArgumentException("bad value for preferred units: "
					+ units);
		final String[] unitsArray = units.split(",");
		if (unitsArray.length < 1)
			throw new IllegalArgumentException(
					"expected at least one activity unit: " + units);
		return unitsArray;
	}

	public String getCyc() {
		// Defaults when unset. The first entry is what getUnitForActivity returns.
		return cyc != null ? cyc : "distance,duration";
	}

	public void setCyc(String cyc) {
		this.cyc = cyc;
	}

	public String getRun() {
		return run != null ? run : "distance,duration,steps";
	}

	public void setRun(String run) {
		this.run = run;
	}

	public String getWlk() {
		return wlk != null ? wlk : "steps,distance,duration";
	}

	public void setWlk(String wlk) {
		this.wlk = wlk;
	}

	/**
	 * Accepts only "wlk", "cyc" or "run", and throws for anything else. Returns the first unit,
	 * e.g. "steps" for the walking default.
	 */
	public String getUnitForActivity(String activity) {
		final String[] units;
		if ("wlk".equals(activity)) {
			if (mWlkValues == null) {
				mWlkValues = ProfileModel$Preferences$Summary.toArray(getWlk());
			}
			units = mWlkValues;
		} else if ("cyc".equals(activity)) {
			if (mCycValues == null) {
				mCycValues = ProfileModel$Preferences$Summary.toArray(getCyc());
			}
			units = mCycValues;
		} else if ("run".equals(activity)) {
			if (mRunValues == null) {
				mRunValues = ProfileModel$Preferences$Summary.toArray(getRun());
			}
			units = mRunValues;
		} else {
			throw new IllegalArgumentException("activity type not handled: "
					+ activity);
		}
		return units[0];
	}

	/**
	 * Gives the unit's position, or 0 when the unit is empty or not found. For example, ["steps",
	 * "distance"] with "distance" gives 1, and with "kcal" gives 0.
	 */
	public static int indexOf(String[] units, String unit) {
		int result = 0;
		if (units == null) {
			throw new IllegalArgumentException(
					"units array needs to be non null");
		}
		if (!TextUtils.isEmpty(unit)) {
			int i = 0;
			final int length = units.length;
			while (i < length) {
				if (units[i].equals(unit)) {
					result = i;
					break;
				}
				++i;
			}
		}
		return result;
	}

}
