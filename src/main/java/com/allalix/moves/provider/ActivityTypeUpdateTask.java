/*
 * Rewrites one activity's type inside the JSON array stored in the data column of the row at a
 * given URI, on an AsyncTask background thread. The constructor captures the resolver, URI,
 * timestamp and both type names. doInBackground reads the first row and lets
 * ActivityJson.replaceActivityAt edit the array in place. It writes the whole serialized array
 * back only when that call reports a match.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.allalix.moves.log.Logger;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.DatabaseFiles;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

final class ActivityTypeUpdateTask extends AsyncTask {
	final ContentResolver resolver;
	final Uri uri;
	final Date date;
	final String oldType;
	final String newType;

	ActivityTypeUpdateTask(ContentResolver resolver, Uri uri, Date date, String oldType, String newType) {
		this.resolver = resolver;
		this.uri = uri;
		this.date = date;
		this.oldType = oldType;
		this.newType = newType;
	}

	@Override
	protected Object doInBackground(Object... None) {
		Cursor cursor = resolver.query(uri,
				new String[]{"data"}, null, null, null);
		try {
			// Only the first row is read; an empty result does nothing and logs nothing.
			if (cursor.moveToFirst()) {
				JSONArray json = new JSONArray(cursor.getString(0));
				if (ActivityJson.replaceActivityAt(json, date, oldType, newType)) {
					if (MovesContract.DEBUG) Logger.logDebug(MovesContract.TAG, "activity type updated, storing");
					ContentValues values = new ContentValues();
					values.put("data", json.toString());
					resolver.update(uri,values,null,null);
				}
				else {
					Logger.logError(MovesContract.TAG,"no matching activity found, change not stored");
				}
			}
		}
		catch (JSONException e) {
			// Malformed JSON is logged and the row is left untouched; the cursor is still closed
			// in finally.
			Logger.logError(MovesContract.TAG, "failed to update activity", e);
		}
		finally {
			DatabaseFiles.closeQuietly(cursor);
		}
		return null;
	}
}
