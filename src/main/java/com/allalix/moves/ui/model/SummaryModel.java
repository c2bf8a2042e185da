/*
 * Holds a summary as an array of per-activity totals (type code, duration, distance, steps), with
 * lookup by type code, value selection by a unit name, value-based equality and hashing, and
 * builders for an all-zero placeholder and random sample data. The nested Activity type carries
 * the numbers, and SummaryModel only owns and searches the array. PLACEHOLDER is a shared
 * single-entry summary wrapping Activity.EMPTY, so callers that change either one change it for
 * every other user.
 */
package com.allalix.moves.ui.model;

import java.util.ArrayList;
import java.util.Arrays;

import com.allalix.moves.util.RandomUtils;

public class SummaryModel extends BaseModel {
	public static class Activity extends BaseModel {
		/**
		 * Built once by empty() when the class loads. It is public and not final, and PLACEHOLDER
		 * holds the same instance.
		 */
		public static Activity EMPTY = empty();

		public String activity;
		public Double duration;
		public Double distance;
		public Long steps;

		public Activity() {
			
		}
		
		public Activity(String activity, Double duration, Double distance, Long steps) {
			this.activity = activity;
			this.duration = duration;
			this.distance = distance;
			this.steps = steps;
		}

		/**
		 * Maps "distance", "duration" or "steps" to the matching field and widens steps to double.
		 * For example, steps 1200 with "steps" gives 1200.0. A null field gives null, and any
		 * other unit, including null, throws IllegalArgumentException.
		 */
		public Double getValueForUnit(String unit) {
			Double value;
			if ("distance".equals(unit)) {
				value = distance;
			} else if ("duration".equals(unit)) {
				value = duration;
			} else if ("steps".equals(unit)) {
				value = steps != null ? steps.doubleValue() : null;
			} else {
				throw new IllegalArgumentException("cannot return value for unit: " + unit);
			}
			return value;
		}
		
		public boolean isWalk() {
			return isOfType("wlk");
		}

		public boolean isRun() {
			return isOfType("run");
		}

		public boolean isCycle() {
			return isOfType("cyc");
		}

		/**
		 * The type argument is the receiver, so a null activity field gives false, but a null type
		 * argument throws NullPointerException.
		 */
		public boolean isOfType(String type) {
			return type.equals(activity);
		}

		/**
		 * Returns a fresh walk entry with every number set to zero, rather than null fields.
		 */
		public static Activity empty() {
			Activity activity = new Activity();
			activity.activity = "wlk";
			activity.distance = 0.0d;
			activity.duration = 0.0d;
			activity.steps = 0l;
			return activity;
		}

		/**
		 * Folds the same four fields that equals compares, starting from 7 with multiplier 59. A
		 * null field contributes 0.
		 */
		@Override
		public int hashCode() {
			final int prime = 59;
			int result = 7;
			result = prime * result + ((activity == null) ? 0 : activity.hashCode());
			result = prime * result + ((duration == null) ? 0 : duration.hashCode());
			result = prime * result + ((distance == null) ? 0 : distance.hashCode());
			result = prime * result + ((steps == null) ? 0 : steps.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			// The getClass comparison means an instance of a subclass never equals a plain
			// Activity.
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			Activity other = (Activity) obj;
			return (activity == null ? other.activity == null : activity.equals(other.activity))
					&& (duration == other.duration || (duration != null && duration.equals(other.duration)))
					&& (distance == other.distance || (distance != null && distance.equals(other.distance)))
					&& (steps == other.steps || (steps != null && steps.equals(other.steps)));
		}

		public static Activity randomActivity(String type) {
			Activity activity = new Activity();
			activity.activity = type;
			activity.distance = RandomUtils.randomInRange(0.0d, 10000d);
			// The upper bound is six hours in seconds: 6 * 3600 = 21600.
			activity.duration = RandomUtils.randomInRange(0.0d, 6d * 3600d);
			activity.steps = (long) RandomUtils.random.nextInt(50000);
			return activity;
		}
	}

	/**
	 * The field initializer runs before the static block below, so the array is attached to an
	 * existing instance.
	 */
	public static final SummaryModel PLACEHOLDER = new SummaryModel();
	static {
		PLACEHOLDER.activities = new Activity[] {
			Activity.EMPTY
		};
	}

	public Activity[] activities;

	/**
	 * A null array counts as zero entries, which lets getActivityByType loop without its own null
	 * check.
	 */
	public int getActivityCount() {
		return activities != null ? activities.length : 0;
	}

	/**
	 * Entries are added in the fixed order cycle, run, walk, whatever order the flags are passed
	 * in. With all flags false, the result is an empty array, not null.
	 */
	public static SummaryModel randomSummary(boolean includeWalk, boolean includeRun, boolean includeCycle) {
		SummaryModel summary = new SummaryModel();
		ArrayList<Activity> list = new ArrayList<Activity>();
		if (includeCycle) {
			list.add(Activity.randomActivity("cyc"));
		}
		if (includeRun) {
			list.add(Activity.randomActivity("run"));
		}
		if (includeWalk) {
			list.add(Activity.randomActivity("wlk"));
		}
		summary.activities = list.toArray(new Activity[list.size()]);
		return summary;
	}

	/**
	 * Linear scan that returns the first entry whose type code matches, or null. With a null array
	 * the count is 0, so the loop never runs.
	 */
	public Activity getActivityByType(String type) {
		Activity result = null;
		for (int k = 0, len = getActivityCount(); k < len; k++) {
			Activity candidate = activities[k];
			if (candidate.activity.equals(type)) {
				result = candidate;
				break;
			}
		}
		return result;
	}

	/**
	 * Two summaries that both have null arrays are equal, while one null and one non-null array
	 * are not. Otherwise Arrays.equals compares the entries pairwise through Activity.equals, so
	 * order matters.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof SummaryModel)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		
		SummaryModel other = (SummaryModel) obj;
		if (activities != null || other.activities != null) {
			if (activities == null || other.activities == null) {
				return false;
			}
			
			if (activities.length != other.activities.length) {
				return false;
			}
			
			if (!Arrays.equals(activities, other.activities)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// deepHashCode of a null array is 0, giving 301. Equal arrays hash equally entry by entry,
		// which keeps this consistent with equals.
		return 301 + Arrays.deepHashCode(activities);
	}
}
