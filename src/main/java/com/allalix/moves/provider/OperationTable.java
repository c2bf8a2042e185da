/*
 * Locates rows of the operations table: buildUri appends a numeric id, and idFromUri returns path
 * segment index 1 as text.
 */
package com.allalix.moves.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class OperationTable implements BaseColumns {

	public static final Uri contentUri = Uri.withAppendedPath(MovesContract.CONTENT_URI, "operations");

	public static String idFromUri(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	public static Uri buildUri(long id) {
		return ContentUris.withAppendedId(contentUri, id);
	}

}
