/*
 * Reads and writes per-day summary rows keyed by a basic ISO date string, and records their sync
 * state. Dates go out through formatDate or formatLocalDate and come back through parseDate, and
 * the "yesterday" marker is resolved from DateHelper.startOfYesterday. markSyncStarted stores a
 * failure code that markSynced overwrites with 200. missingDayUris and hasUnloadedDays compare the
 * stored dates with a date range to find days without a row.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.model.GsonObjectFactory;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class DailySummaryTable implements BaseColumns {

	/**
	 * basicDate prints year, month and day as eight digits with no separators, so string order of
	 * sdate equals date order, which the sdate>=? AND sdate<=? selections rely on.
	 */
	private static final DateTimeFormatter dateFormat = ISODateTimeFormat.basicDate();

	public static final Uri contentUri = Uri.withAppendedPath(MovesContract.CONTENT_URI,"dsummaries");

	public static String dateOf(Uri uri, boolean seekYesterday) {
		final String date = uri.getPathSegments().get(1);
		// With seekYesterday, the "yesterday" marker resolves through today(), which formats
		// DateHelper.startOfYesterday(); any other segment is returned as is.
		return seekYesterday && "yesterday".equals(date) ? today() : date;
	}

	public static String dateOf(Uri uri) {
		return dateOf(uri,true);
	}

	public static Uri buildUri(String date) {
		return Uri.withAppendedPath(contentUri, date);
	}

	public static Uri buildUriForDate(Date date) {
		return buildUri(formatDate(date));
	}

	public static Uri yesterdayUri() {
		return buildUri("yesterday");
	}

	public static String formatDate(Date date) {
		// Prints the epoch millis in the formatter's zone, which is the default zone since none is
		// set on it.
		return dateFormat.print(date.getTime());
	}

	public static String formatLocalDate(LocalDate date) {
		return dateFormat.print(date);
	}

	public static String today() {
		return formatDate(DateHelper.startOfYesterday());
	}

	public static Date parseDate(String formatted) {
		// Accepts the same "yesterday" marker as dateOf; any other string must be a basic date, or
		// Joda throws IllegalArgumentException.
		return "yesterday".equals(formatted)
				? DateHelper.startOfYesterday()
				: dateFormat.parseLocalDate(formatted).toDate();
	}

	public static void markDirty(ContentResolver cr, Uri uri) {
		setDirty(cr, uri, true);
	}

	public static void setDirty(ContentResolver cr, Uri uri, boolean dirty) {
		ContentValues values = new ContentValues(1);
		values.put("dirty",dirty?1:0);
		// Setting dirty also nulls etag; clearing dirty leaves etag as it was.
		if (dirty) values.put("etag",(String)null);
		cr.update(uri,values,null,null);
	}

	public static void markSynced(ContentResolver cr, Uri uri) {
		ContentValues values = new ContentValues();
		values.put("last_sync_success",System.currentTimeMillis());
		values.put("last_sync_status",200);
		values.put("sync_status",(String) null);
		cr.update(uri,values,null,null);
	}

	public static void markSyncStarted(ContentResolver cr, Uri uri, int failureStatusCode) {
		ContentValues values = new ContentValues();
		values.put("last_sync_start",System.currentTimeMillis());
		// The failure code is stored up front, so it remains unless markSynced later replaces it
		// with 200.
		values.put("last_sync_status",failureStatusCode);
		values.put("sync_status", (String) null);
		cr.update(uri,values,null,null);
	}

	public static void markFetching(ContentResolver cr, Uri uri) {
		ContentValues values = new ContentValues();
		// sync_status "get" stays until markSynced or markSyncStarted sets it back to null.
		values.put("sync_status","get");
		values.put("last_sync_start",System.currentTimeMillis());
		cr.update(uri, values, null, null);
	}

	public static boolean insertPlaceholder(ContentResolver cr, Date date, long syncSuccessTs) {
		return insertPlaceholder(cr, formatDate(date), syncSuccessTs);
	}

	public static boolean insertPlaceholder(ContentResolver cr, String date, long syncSuccessTs) {
		// Any exception from the insert is logged at debug level and turned into false; the
		// placeholder holds an empty activity list and zero steps.
		try {
			ContentValues values = new ContentValues(3);
			values.put("sdate", date);
			values.put("data", "{\"activities\":[], \"steps\":0}");
			values.put("last_sync_success", syncSuccessTs);
			cr.insert(contentUri, values);
			if (MovesContract.DEBUG) {
				Logger.logDebug(MovesContract.TAG, "inserted summary placeholder for " + date);
			}
			return true;
		} catch (Exception e) {
			Logger.logDebug(MovesContract.TAG, "error inserting summary placeholder for " + date);
			return false;
		}
	}

	public static SummaryModel querySummary(ContentResolver cr, Uri uri) {
		Cursor cursor = cr.query(uri, new String[]{ "data" }, null, null, null);
		try {
			// Only the first row is parsed; no row gives null.
			if (cursor.moveToFirst()) return GsonObjectFactory.parseSummary(cursor.getString(0));
		}
		finally {
			DatabaseFiles.closeQuietly(cursor);
		}
		return null;
	}

	/*
	Returns the set of summary dates stored within the given range.
	*/
	private static HashSet<String> querySyncedDates(ContentResolver cr, LocalDate from, LocalDate until) {
		HashSet<String> existing = new HashSet<String>();
		String[] projection = { "sdate", "sync_status" };
		String[] args = new String[] {
				formatLocalDate(from),
				formatLocalDate(until)
		};
		Cursor cursor = null;
		try {
			// Both bounds are inclusive and compared as strings.
			cursor = cr.query(contentUri, projection,
					"sdate>=? AND sdate<=?", args,
					"sdate DESC");
			if (cursor.moveToFirst()) {
				do {
					// don't mind synchronisation status
					existing.add(cursor.getString(0));
				}
				while (cursor.moveToNext());
			}
		} finally {
			DatabaseFiles.closeQuietly(cursor);
		}
		return existing;
	}

	public static ArrayList<Uri> missingDayUris(ContentResolver cr, LocalDate from, LocalDate until) {
		HashSet<String> existing = querySyncedDates(cr, from, until);
		ArrayList<Uri> missing = new ArrayList<Uri>();
		// Walks from until back to from inclusive, so the list is newest first. Example: over
		// three days with only the middle one stored, the result holds the last day then the first
		// day; until before from gives an empty list.
		for (LocalDate date = new LocalDate(until); date.compareTo(from)>=0; date = date.minusDays(1)) {
			String d = formatLocalDate(date);
			if (!existing.contains(d)) {
				missing.add(buildUri(d));
			}
		}
		return missing;
	}

	public static boolean hasUnloadedDays(Context context) {
		ProfileStore store = ProfileStore.getInstance(context);
		LocalDate clockedStart = new LocalDate(store.getProfileStartDate());
		LocalDate today = LocalDate.now();

		int expectedDailyCount, actualCount;
		String[] projection = new String[] { "count(" + _ID + ")" };
		String[] selectionArgs = new String[] {
				formatLocalDate(clockedStart),
				formatLocalDate(today)
		};
		Cursor cursor = context.getContentResolver().query(
				contentUri, projection,
				"sdate>=? AND sdate<=?",
				selectionArgs,
				null);
		try {
			// daysBetween excludes the end date while the query includes both ends. Example: a
			// profile start three days before today gives expected 3 against a range of four
			// dates, so the result is true only when fewer than three rows fall there.
			expectedDailyCount = Days.daysBetween(clockedStart, today).getDays();
			if (cursor.moveToFirst()) {
				actualCount = cursor.getInt(0);
				if (MovesContract.DEBUG) {
					Logger.logDebug(MovesContract.TAG,"test unloaded days, expected: "+expectedDailyCount
							+", actual: "+actualCount);
				}
				return actualCount < expectedDailyCount;
			}
		}
		finally {
			DatabaseFiles.closeQuietly(cursor);
		}
		// An empty cursor counts as nothing left to load.
		return false;
	}

}
