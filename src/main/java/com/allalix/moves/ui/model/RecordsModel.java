package com.allalix.moves.ui.model;

import android.content.ContentResolver;
import android.database.Cursor;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.ReportTable;
import com.allalix.moves.util.DatabaseFiles;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the best value per activity in two lists, monthly and all time. The model is stored as one
 * JSON report under the key "records".
 */
public final class RecordsModel {
	private static final String TAG = Logger.tagFor(RecordsModel.class);
	private static boolean LOCAL_LOGD = DeepLinks.debugMode;

	// types
	public static final int RECORD_TYPE_UNKNOWN = 0;
	public static final int RECORD_TYPE_ALL_TIME = 1;
	public static final int RECORD_TYPE_MONTHLY = 2;

	// all time minimum number of days required to enable records
	public static final int RECORDS_ALL_TIME_MIN_DAYS = 3;

	// monthly minimum number of days required to enable records
	public static final int RECORDS_MONTHLY_MIN_DAYS = 31;

	// minimum record thresholds (values must be above to count)
	public static final long RECORD_VALUE_THRESHOLD_WALKING = 2000;
	public static final long RECORD_VALUE_THRESHOLD_RUNNING = 1000;
	public static final long RECORD_VALUE_THRESHOLD_CYCLING = 1000;

	// canonical records
	public List<ActivityRecord> monthlyRecords = new ArrayList<ActivityRecord>();
	public List<ActivityRecord> allTimeRecords = new ArrayList<ActivityRecord>();

	/**
	 * Gson skips transient fields, so this is always false right after load().
	 */
	transient public boolean hasNewNotifications; // notifications not persisted

	// load
	public static RecordsModel load(ContentResolver cr) {
		// Returns null when no "records" report is stored, so callers must handle a missing model.
		String json = ReportTable.readReportData(cr, "records");
		RecordsModel rm = null;
		if (json != null) {
			rm = RecordsModel.fromJSON(json);
		}
		return rm;
	}

	// store
	public static void store(ContentResolver cr, RecordsModel rm, boolean compact) {
		if (compact) {
			// This compacts the caller's model in place, so the in-memory lists lose the
			// duplicates too, not just the stored copy.
			rm.compact();
		}
		ReportTable.insertReport(cr, "records", rm.toJson());
	}

	// returns true if the collections have any entries
	public boolean hasRecords() {
		return !(monthlyRecords.isEmpty() && allTimeRecords.isEmpty());
	}

	// returns a list with all the records combined
	public List<ActivityRecord> allRecords() {
		List<ActivityRecord> allRecords = new ArrayList<ActivityRecord>(monthlyRecords);
		allRecords.addAll(allTimeRecords);
		return allRecords;
	}

	/**
	 * Removes monthly records that also exist in the all time collection
	 */
	public RecordsModel compact() {

		// Day and activity alone decide the match, so the monthly entry is dropped even when its
		// value differs from the all-time one.
		for (ActivityRecord all : allTimeRecords) {

			Iterator<ActivityRecord> iterator = monthlyRecords.iterator();
			while (iterator.hasNext()) {
				ActivityRecord monthly = iterator.next();

				// same day & activity = same entry
				if (all.day.equals(monthly.day) && all.activity.equals(monthly.activity)) {
					if (LOCAL_LOGD) Logger.logDebug(TAG, "removed monthly record in favor of all time record, day:" +
							monthly.day + ", activity: " + monthly.activity + ", montly value: " + monthly.value +
							", all time value: " + all.value);
					iterator.remove();
				}
			}
		}
		return this;
	}

	/**
	 * Iterates trough all the database and calculates the all time records
	 *
	 * @return the number of records calculated
	 */
	public static int calculateAllTime(ContentResolver cr, RecordsModel rm) {
		// A negative minDays means no date filter, so every daily summary is scanned.
		return updateRecords(cr, rm, -1, false, true);
	}

	/**
	 * Calculates the records and stores them. Overwrite previously stored ones.
	 */
	public static void calculateAllAndStore(ContentResolver cr, RecordsModel rm, boolean monthly, boolean alltime) {
		// Both steps merge into rm. Storing with compact removes monthly entries that an all-time
		// entry already covers.
		if (monthly) RecordsModel.calculateMonthly(cr, rm);
		if (alltime) RecordsModel.calculateAllTime(cr, rm);
		RecordsModel.store(cr, rm, true);
	}

	/**
	 * Clears all records and resets notification indicator
	 */
	public void clear() {
		monthlyRecords.clear();
		allTimeRecords.clear();
		hasNewNotifications = false;
	}

	/**
	 * Removes the given record from the underlying set
	 *
	 * @param record the record to remove
	 * @return true if the set contained the given element, false otherwise
	 */
	public boolean remove(ActivityRecord record) {
		// If the record is found in the all-time list, the monthly list is left untouched.
		// ActivityRecord does not override equals, so only the same instance is removed.
		return allTimeRecords.remove(record)
				? true : monthlyRecords.remove(record);
	}

	/**
	 * Iterates trough the monthly entries and calculates the monthly records
	 *
	 * @return the number of records calculated
	 */
	public static int calculateMonthly(ContentResolver cr, RecordsModel rm) {
		return updateRecords(cr, rm, RECORDS_MONTHLY_MIN_DAYS, true, false);
	}

	/**
	 * Calculates monthly and/or all time records from daily summary entries
	 */
	private static int updateRecords(ContentResolver cr, RecordsModel rm, int minDays, boolean monthly, boolean alltime) {

		String[] projection = new String[]{"data", "sdate"};
		// Results are built in a fresh model, so earlier records are replaced, not increased.
		// mergeRecords carries over only the notified flag.
		RecordsModel temp = new RecordsModel();

		String where = null;
		String[] args = null;

		// monthly query
		if (minDays >= 1) {
			// start from the first date included in the days range
			Calendar cal = Calendar.getInstance();
			// For minDays 31, this covers summaries from 31 days before now onward. Math.abs makes
			// the sign of minDays irrelevant.
			cal.add(Calendar.DATE, -1 * Math.abs(minDays));
			where = "sdate>=?";
			args = new String[]{DailySummaryTable.formatDate(cal.getTime())};
		}
		// sort records from oldest to newest
		String order = "sdate ASC";

		// query the daily summaries in the date range
		Cursor c = cr.query(DailySummaryTable.contentUri, projection, where, args, order);
		try {

			// With no rows, the temp lists stay empty, and the merge below replaces rm's records
			// of that kind with empty lists.
			if (c.moveToFirst()) {
				do {
					// indexes from projection
					String json = c.getString(0); // data
					String day = c.getString(1); // date
					SummaryModel sm = GsonObjectFactory.parseSummary(json);
					// Rows arrive oldest first, and a record changes only on a strictly greater
					// value. On a tie, the earliest day keeps the record.
					if (monthly) updateEntries(temp.monthlyRecords, RECORD_TYPE_MONTHLY, day, sm);
					if (alltime) updateEntries(temp.allTimeRecords, RECORD_TYPE_ALL_TIME, day, sm);

				} while (c.moveToNext()); // next record
			}
			if (monthly) rm.monthlyRecords = mergeRecords(rm.monthlyRecords, temp.monthlyRecords);
			if (alltime) rm.allTimeRecords = mergeRecords(rm.allTimeRecords, temp.allTimeRecords);
			// This counts summary rows scanned, not records produced.
			return c.getCount();
		} finally {
			DatabaseFiles.closeQuietly(c);
		}
	}

	public static RecordsModel fromJSON(String json) {
		return GsonObjectFactory.parseJson(json, RecordsModel.class);
	}

	public String toJson() {
		return GsonObjectFactory.toJson(this);
	}

	@Override
	public String toString() {
		return toJson() + ", hasNewNotifications: " + hasNewNotifications;
	}

	// -- internal -------------------------------------------------------------

	/**
	 * NOTE: the method presumes {@code newSet} is always the newer set
	 */
	private static List<ActivityRecord> mergeRecords(List<ActivityRecord> oldSet, List<ActivityRecord> newSet) {
		// The result is always newSet. Old records with no match in it are dropped. Entries match
		// on type and activity, and only notified is copied.
		ActivityRecord orec, nrec;

		for (int nit = 0, nsize = newSet.size(), osize = oldSet.size(); nit < nsize; nit++) {
			nrec = newSet.get(nit);

			for (int oit = 0; oit < osize; oit++) {
				orec = oldSet.get(oit);

				if (nrec.isSame(orec)) {
					// use the same value for notified
					if (LOCAL_LOGD) {
						Logger.logDebug(TAG, "merging records, new: " + nrec + ", existing: " + orec);
					}
					// If several old records match, the last one wins.
					nrec.notified = orec.notified;
				}
			}
		}

		return newSet;
	}

	/**
	 * @return true if new collection entries have been added, false otherwise
	 */
	private static boolean updateEntries(List<ActivityRecord> records, int type, String day, SummaryModel sm) {

		boolean added = false;
		for (int i = 0, length = sm.activities.length; i < length; i++) {
			SummaryModel.Activity activity = sm.activities[i];
			if (updateFrom(records, type, day, activity)) {
				added = true;
			}
		}
		return added;
	}

	private static boolean updateFrom(List<ActivityRecord> records, int type, String day, SummaryModel.Activity activity) {
		boolean added = false;

		long rawValue = chooseRecordValue(activity);

		// Values must be strictly above the threshold, so exactly 2000 walking steps does not
		// count. Unknown codes get Long.MAX_VALUE and never pass.
		if (rawValue > getRecordValueThreshold(activity.activity)) {

			// Each list holds at most one record per activity code.
			ActivityRecord match = findRecordForActivity(records, activity.activity);

			if (match != null) {
				// update the match if the raw value is greater
				if (match.value < rawValue) {
					match.value = rawValue;
					// The stored activity JSON is replaced together with the value, so it
					// describes the day that set the record.
					match.recordActivity = activity.toJson();
					// use the day of the new record

					if (!match.day.equals(day)) match.day = day;
				}

			} else {
				records.add(new ActivityRecord(type, activity, day, rawValue));
				added = true;
			}
		}

		return added;
	}

	public boolean containsNewRecords(SummaryModel model) {

		for (SummaryModel.Activity activity : model.activities) {
			for (ActivityRecord r : allRecords()) {
				// Returns true as soon as one activity above its threshold is larger than a
				// stored record of the same activity, monthly or all time. With no records, the result is false.
				if (exceedsThreshold(activity) && r.activity.equals(activity.activity)
						&& (r.compareTo(activity) > 0)) {
					return true;
				}
			}
		}
		return false;
	}

	// -- internal query helpers -----------------------------------------------

	public static boolean exceedsThreshold(SummaryModel.Activity activity) {

		// for activity to get records, it must have amount more than the set threshold
		long amount = chooseRecordValue(activity);
		boolean result = false;
		// Only walk, cycle and run can qualify; every other activity returns false.
		if (activity.isWalk()) {
			// require more than 2000 steps of walking to get a record
			result = (amount > RecordsModel.RECORD_VALUE_THRESHOLD_WALKING);
		} else if (activity.isCycle()) {
			// require more than 1000 of cycling distance to get a record
			result = (amount > RecordsModel.RECORD_VALUE_THRESHOLD_CYCLING);
		} else if (activity.isRun()) {
			// require more than 1000 of running distance to get a record
			result = (amount > RecordsModel.RECORD_VALUE_THRESHOLD_RUNNING);
		}

		return result;
	}

	public static long chooseRecordValue(SummaryModel.Activity activity) {

		String code = activity.activity;
		// Other codes yield -1, which never exceeds a threshold.
		long rawValue = -1;
		if ("wlk".equals(code)) {
			rawValue = activity.steps;
		} else if ("run".equals(code) || "cyc".equals(code)) {
			rawValue = activity.distance.longValue();
		}

		return rawValue;
	}

	public static String chooseRecordUnit(String activity) {

		String unit = null;
		if ("wlk".equals(activity)) {
			unit = "steps";
		} else if ("run".equals(activity) || "cyc".equals(activity)) {
			unit = "distance";
		}

		return unit;
	}

	public static long getRecordValueThreshold(String activity) {

		long threshold;
		if ("wlk".equals(activity)) {
			threshold = RECORD_VALUE_THRESHOLD_WALKING;

		} else if ("run".equals(activity) || "cyc".equals(activity)) {
			// Cycling uses the running constant; both are 1000.
			threshold = RECORD_VALUE_THRESHOLD_RUNNING;

		} else {
			threshold = Long.MAX_VALUE;
		}

		return threshold;
	}

	/**
	 * Searches on the given list of records the one that matches the given {@code activity}
	 */
	private static ActivityRecord findRecordForActivity(List<ActivityRecord> records, String activity) {
		// Returns null for a null or empty list, which makes the caller add a new record.
		if (records == null || records.isEmpty()) return null;

		for (int i = 0, size = records.size(); i < size; i++) {
			ActivityRecord rec = records.get(i);
			if (rec.activity.equals(activity)) {
				return rec;
			}
		}
		return null; // not found
	}

	public static class ActivityRecord {
		public int type; // monthly or all time
		public Long updated;
		public String activity;
		public String recordActivity;

		public String day;
		public long value;
		public boolean notified;

		public ActivityRecord() {
		}

		public ActivityRecord(int type, SummaryModel.Activity activity, String day, long value) {
			this.type = type;
			this.activity = activity.activity;
			this.recordActivity = activity.toJson();
			this.day = day;
			this.value = value;
			this.updated = System.currentTimeMillis();
		}

		/**
		 * Changes only on a strictly greater value and reports whether it changed. recordActivity
		 * is not updated here.
		 */
		public boolean updateFrom(String day, long value) {
			boolean updated = false;
			if (this.value < value) {
				this.value = value;

				// use the day of the new value
				if (!this.day.equals(day)) this.day = day;
				updated = true;
			}
			return updated;
		}

		/**
		 * Positive means the given activity beats this record. For example, a record of 3000
		 * against 4500 gives 1.
		 */
		public int compareTo(SummaryModel.Activity activity) {
			int r = 0;
			long newValue = RecordsModel.chooseRecordValue(activity);
			if (this.value > newValue) {
				// new entry smaller
				r = -1;

			} else if (this.value < newValue) {
				// new entry bigger
				r = 1;
			}
			return r;
		}

		/**
		 * Day and value are ignored. A null other gives false.
		 */
		public boolean isSame(ActivityRecord other) {
			return (other != null
					&& this.type == other.type && this.activity.equals(other.activity));
		}

		@Override
		public String toString() {
			return "type: " + type + ", day: " + day + ", activity: " + activity +
					", value: " + value + ", updated: " + updated + ", notified: " + notified +
					", recordActivity: " + recordActivity;
		}

		public Date getDate() {
			return DailySummaryTable.parseDate(day);
		}
	}
}
