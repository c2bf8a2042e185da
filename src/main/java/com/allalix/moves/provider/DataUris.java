/*
 * Builds uris for data rows and stores each of a collection's recorded series as a single data
 * row. Each insert method serializes a list into one byte buffer through the shared Jackson
 * generator, tags it with a type code and the collection id, and inserts it through the given
 * resolver. An empty list inserts nothing and returns null. An IOException from writing
 * propagates, and nothing is inserted.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.provider.MovesContract.StepData;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.LocationComparator;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class DataUris implements BaseColumns {

	public static final Uri CONTENT_URI = Uri.withAppendedPath(MovesContract.CONTENT_URI, "datas");

	/**
	 * Returns the second path segment as text, not parsed to a number; a uri with fewer than two
	 * segments makes get(1) throw.
	 */
	public static String getDataId(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	public static Uri getUriForId(long dataId) {
		return ContentUris.withAppendedId(CONTENT_URI, dataId);
	}

	/**
	 * Appends a datas segment to the collection's own uri to address that collection's data rows.
	 */
	public static Uri getCollectionDataUri(String cid) {
		return CollectionTable.buildUri(cid).buildUpon().appendPath("datas").build();
	}

	/**
	 * Stores the locations information associated with the collection.
	 */
	public static Uri insertLocations(ContentResolver resolver, String cid, ArrayList<LocationRecord> locationsList) throws IOException {
		final int count = locationsList.size();
		if (locationsList.isEmpty()) {
			Logger.logWarning(MovesContract.TAG, "empty locations list, nothing to insert");
			return null;
		}

		// Only a starting capacity, about 160 bytes per record; the stream grows if more is
		// written.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(count * 160);
		JsonGenerator json = ActivityJson.serializer.createGenerator(bytes);
		// Each record is compared with the one before it; the first is compared with null.
		LocationRecord prev = null;
		for (int j = 0; j < count; j++) {
			LocationRecord rec = locationsList.get(j);
			// When a record matches the previous location, only the time difference between the
			// two is written, not the full location; for records A, A, B this writes A, a delta,
			// then B.
			if (LocationComparator.sameLocation(rec, prev)) {
				ActivityJson.writeTimeDelta(json, prev, rec);
			} else {
				ActivityJson.writeLocation(json, rec);
			}

			// Separators are written raw because no JSON array is started; three records come out
			// as item,item,item with no brackets.
			if (j < (count -1)) {
				json.writeRaw(',');
			}
			prev = rec;
		}
		
		// Closing flushes the generator's buffer into bytes; reading the array before this could
		// miss the tail.
		json.close();
		
		ContentValues values = new ContentValues();
		values.put("collection_id", cid);
		values.put("data_type", "LOC");
		// The whole series goes in as one blob, tagged LOC to tell it apart from the other series
		// kinds in the same table.
		values.put("data", bytes.toByteArray());
		
		// Returns the uri the provider gives for the new row.
		return resolver.insert(CONTENT_URI, values);
	}

	public static Uri insertEvents(ContentResolver resolver, String cid, ArrayList<Event> eventList) throws IOException {
		final int count = eventList.size();
		if (count == 0) {
			Logger.logWarning(MovesContract.TAG, "empty event list, nothing to insert");
			return null;
		}

		// Starts at 32 bytes per event; the stream grows as needed.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(count * 32);
		JsonGenerator json = ActivityJson.serializer.createGenerator(bytes);
		for (int j = 0; j < count; j++) {
			Event event = eventList.get(j);
			ActivityJson.writeEvent(json, event);
            if (j < (count -1)) {
                json.writeRaw(',');
            }
		}
		json.close();
		
		ContentValues values = new ContentValues();
		values.put("collection_id", cid);
		values.put("data_type", "EVT");
		values.put("data", bytes.toByteArray());
		
		return resolver.insert(CONTENT_URI, values);
	}

	public static Uri insertSteps(ContentResolver resolver, String cid, ArrayList<StepData> stepData) throws IOException {
		final int count = stepData.size();
		if (count == 0) {
			Logger.logWarning(MovesContract.TAG, "empty steps list, nothing to insert");
			return null;
		}
		
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(count * 32);
		JsonGenerator json = ActivityJson.serializer.createGenerator(bytes);
		for (int j = 0; j < count; j++) {
			StepData steps = stepData.get(j);
			ActivityJson.writeSteps(json, steps);
			if (j < (count -1)) {
				json.writeRaw(',');
			}
		}

		json.close();
		
		ContentValues values = new ContentValues();
		values.put("collection_id", cid);
		values.put("data_type", "STP");
		values.put("data", bytes.toByteArray());
		
		return resolver.insert(CONTENT_URI, values);
	}

	public static Uri insertHardwareSteps(ContentResolver resolver, String cid, ArrayList<StepData> hwstepData) throws IOException {
		final int count = hwstepData.size();
		if (count == 0) {
			Logger.logWarning(MovesContract.TAG, "empty hardware steps, nothing to insert");
			return null;
		}

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(count * 32);
		JsonGenerator json = ActivityJson.serializer.createGenerator(bytes);
		// Unlike the other inserts, this one wraps the records in a JSON array, so the generator
		// writes the commas itself.
		json.writeStartArray();
		for (int j = 0; j < count; j++) {
			StepData steps = hwstepData.get(j);
			ActivityJson.writeStepTotals(json, steps);
		}
		json.writeEndArray();
		json.close();

		ContentValues values = new ContentValues();
		values.put("collection_id", cid);
		values.put("data_type", "HWS");
		values.put("data", bytes.toByteArray());
		
		if (MovesContract.DEBUG) {
			// Decodes with the platform default charset, for the debug log only.
			Logger.logDebug(MovesContract.TAG, "wrote hwsteps as: " + new String(bytes.toByteArray()));
		}
		
		return resolver.insert(CONTENT_URI, values);
	}
	
	public static Uri insertTimezones(ContentResolver resolver, String cid, ArrayList<TimestampedZone> timezoneData) throws IOException {
		final int count = timezoneData.size();
		if (count == 0) {
			Logger.logWarning(MovesContract.TAG, "empty timezone list, nothing to insert");
			return null;
		}

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(count * 32);
		JsonGenerator json = ActivityJson.serializer.createGenerator(bytes);
		for (int j = 0; j < count; j++) {
			TimestampedZone timestamp = timezoneData.get(j);
			ActivityJson.writeTimestampedName(json, timestamp);
			if (j < (count -1)) {
				json.writeRaw(',');
			}
		}
		json.close();
		
		ContentValues values = new ContentValues();
		values.put("collection_id", cid);
		values.put("data_type", "TZ");
		values.put("data", bytes.toByteArray());
		
		return resolver.insert(CONTENT_URI, values);
	}

}
