/*
 * Addresses segment rows by date string and starts background edits on them. summaryUriOf maps a
 * segment URI to the daily summary URI for the same date. updateActivityType and replacePlace only
 * start an AsyncTask and return at once, giving the caller no result and no completion signal.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.allalix.moves.ui.model.PlaceModel;

import java.util.Date;

public final class SegmentTable implements BaseColumns {

	public static final Uri contentUri = Uri.withAppendedPath(MovesContract.CONTENT_URI,"segments");

	public static Uri buildUri(String date) {
		return contentUri.buildUpon().appendPath(date).build();
	}

	public static String idFromUri(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	public static Uri summaryUriOf(Uri uri) {
		return DailySummaryTable.buildUri(idFromUri(uri));
	}

	public static void updateActivityType(ContentResolver cr, Uri uri, Date time, String from, String to) {
		new ActivityTypeUpdateTask(cr, uri, time, from, to).execute();
	}

	public static void replacePlace(ContentResolver cr, Uri uri, PlaceModel replaced, PlaceModel replacement) {
		new PlaceReplaceTask(cr, uri, replaced, replacement).execute();
	}

}
