/*
 * Stores reports as raw text keyed by report id and reads them back through a ContentResolver.
 * insertReport writes the text with the current time as updated. readReportData returns the data
 * column of the first matching row, and deleteReport removes the rows at a URI.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.allalix.moves.log.Logger;
import com.allalix.moves.util.DatabaseFiles;

public final class ReportTable implements BaseColumns {

	public static final Uri contentUri = Uri.withAppendedPath(MovesContract.CONTENT_URI, "reports");
	public static final Uri recordsUri = contentUri.buildUpon().appendPath("records").build();

	public static final String noValue = null;

	public static String idFromUri(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	public static Uri buildUri(String reportId) {
		return contentUri.buildUpon().appendPath(reportId).build();
	}

	public static Cursor queryReport(ContentResolver cr, String reportId) {
		// A null projection returns every column; the caller owns the cursor and must close it.
		return cr.query(Uri.withAppendedPath(contentUri, reportId), null, null, null, null);
	}

	public static String readReportData(ContentResolver cr, String reportId) {
		final Cursor cursor = queryReport(cr, reportId);
		try {
			// Null when no report has this id; the cursor is closed either way.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("data")) : null;
		} finally {
			DatabaseFiles.closeQuietly(cursor);
		}
	}

	public static Uri insertReport(ContentResolver cr, String reportId, String rawData) {
		final ContentValues values = new ContentValues(2);
		values.put("data", rawData);
		values.put("report_id", reportId);
		values.put("updated", System.currentTimeMillis());
		if (MovesContract.DEBUG) Logger.logDebug(MovesContract.TAG,
				"inserting into reports, uri:" + contentUri + ", id: " + reportId + ", data: " + rawData);
		// The reports table replaces a row with the same report_id, so this also overwrites an
		// existing report.
		return cr.insert(contentUri, values);
	}

	public static int deleteReport(ContentResolver cr, Uri uri) {
		return cr.delete(uri, null, null);
	}

}
