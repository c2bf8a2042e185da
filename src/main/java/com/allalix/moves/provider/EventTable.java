/*
 * Holds the events table URI; buildUri appends a numeric row id as the final path segment.
 */
package com.allalix.moves.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class EventTable implements BaseColumns {

	public static final Uri contentUri =  Uri.withAppendedPath(MovesContract.CONTENT_URI, "events");

	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

}
