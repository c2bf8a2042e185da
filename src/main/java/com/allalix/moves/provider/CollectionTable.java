/*
 * Builds collection URIs and writes collection rows through a ContentResolver. insertOpen creates
 * a row with state 10, and updateEvents later stores its first and last event times. closeOpen
 * moves every row still at state 10 to state 20.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.allalix.moves.log.Logger;

public final class CollectionTable implements BaseColumns {

	public static final Uri contentUri = Uri.withAppendedPath(MovesContract.CONTENT_URI, "collections");
	public static final Uri openUri = contentUri.buildUpon().appendPath("open").build();

	public static Uri insertOpen(ContentResolver resolver, String cid, long opened_at, long open_uptime, long open_realtime) {
		ContentValues values = new ContentValues();
		values.put("cid", cid);
		values.put("opened_at", opened_at);
		values.put("open_uptime", open_uptime);
		values.put("open_realtime", open_realtime);
		values.put("state", 10);
		return resolver.insert(contentUri, values);
	}

	/**
	 * last_event_at is stored in closed_at, so the collection's close time is the time of its last
	 * event. Any update count other than exactly 1 is logged as an error.
	 */
	public static void updateEvents(ContentResolver resolver, Uri uri, long first_event_at, long last_event_at) {
		ContentValues values = new ContentValues(2);
		values.put("first_event", first_event_at);
		values.put("closed_at", last_event_at);
		int updated = resolver.update(uri, values, null, null) ;
		if (updated!=1) {
			Logger.logError(MovesContract.TAG, "updating first/last event millis for collection: "+uri
					+" did not match any records");
		}
	}

	public static int closeOpen(ContentResolver resolver) {
		ContentValues values = new ContentValues(2);
		values.put("state", 20);
		// Selects by state rather than by URI, so it works without knowing which collection is
		// open; returns the number of rows moved.
		int changed = resolver.update(contentUri,values,"state=10",null);
		if (changed>1) {
			// expecting to update at most one open collection
			Logger.logWarning(MovesContract.TAG, "unexpected number of closed collections: " + changed);
		}
		return changed;
	}

	public static Uri buildUri(String id) {
		return Uri.withAppendedPath(contentUri, id);
	}

	public static String idFromUri(Uri uri) {
		// Returns path segment index 1 as text; a URI with fewer segments throws
		// IndexOutOfBoundsException.
		return uri.getPathSegments().get(1);
	}

}
