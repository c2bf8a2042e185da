/*
 * Swaps one place for another in every stored segments array at a URI, on an AsyncTask background
 * thread. Each row's data column is parsed, and ActivityJson.updatePlace edits the array in place.
 * Each changed array becomes an update operation in a BatchOperation, which runs once after the
 * cursor is closed.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.allalix.moves.log.Logger;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.ui.model.PlaceModel;

import org.json.JSONArray;
import org.json.JSONException;

final class PlaceReplaceTask extends AsyncTask {
	final ContentResolver resolver;
	final Uri uri;
	final PlaceModel oldPlace;
	final PlaceModel newPlace;

	PlaceReplaceTask(ContentResolver resolver, Uri uri, PlaceModel oldPlace, PlaceModel newPlace) {
		this.resolver = resolver;
		this.uri = uri;
		this.oldPlace = oldPlace;
		this.newPlace = newPlace;
	}

	@Override
	protected Object doInBackground(Object... params) {
		final String[] projection = new String[] { "data" };
		final Cursor cursor = resolver.query(uri, projection, null, null, "sdate DESC");
		final BatchOperation batch = new BatchOperation(resolver);
		try {
			// moveToNext from the initial position visits every row, and an empty result queues
			// nothing.
			while (cursor.moveToNext()) {
				try {
					final String segmentsJson = cursor.getString(0);
					final JSONArray arr = new JSONArray(segmentsJson);
					if (ActivityJson.updatePlace(arr, oldPlace.toJSON(), newPlace.toJSON())) {
						if (MovesContract.DEBUG) {
							Logger.logDebug(MovesContract.TAG, "some of segments were updated" +
									" matching uri: " + uri +
									", oldPlace: " + oldPlace +
									", newPlace: " + newPlace);
						}
						batch.add(OperationBuilders.updateSegmentData(uri, arr.toString()));
					}
				} catch (JSONException e) {
					// A row with bad JSON is logged and skipped; later rows are still processed.
					Logger.logError(MovesContract.TAG, "error while replacing place data", e);
				}
			}
		}
		finally {
			DatabaseFiles.closeQuietly(cursor);
			// Runs in finally, so updates queued before a failure are still applied.
			batch.execute();
		}
		return null;
	}
}
