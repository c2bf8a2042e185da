/*
 * Maps coordinates to location URIs and reads a place's name and name type back from the provider
 * by coordinates.
 */
package com.allalix.moves.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.allalix.moves.place.Place;
import com.allalix.moves.util.DatabaseFiles;

import java.util.List;

public final class PlaceTable implements BaseColumns {

	public static final Uri contentUri = Uri.withAppendedPath(MovesContract.CONTENT_URI, "places");

	public static Coordinates fillCoordinates(Uri placeUri, Coordinates coordinates) {
		if (coordinates==null) {
			coordinates = new Coordinates();
		}
		// Expects the layout from buildLocationUri, with latitude and longitude at path indexes 2
		// and 3; a non-numeric segment throws NumberFormatException. The passed object is reused,
		// and a new one is made only when it is null.
		List<String> parts = placeUri.getPathSegments();
		coordinates.latitude = Double.parseDouble(parts.get(2));
		coordinates.longitude = Double.parseDouble(parts.get(3));
		return coordinates;
	}

	public static Uri buildLocationUri(double latitude, double longitude) {
		// String.valueOf and Double.parseDouble round-trip a double exactly, so fillCoordinates
		// recovers the same values.
		return contentUri.buildUpon()
				.appendPath("location")
				.appendPath(String.valueOf(latitude))
				.appendPath(String.valueOf(longitude))
				.build();
	}

	public static Place queryPlace(ContentResolver cr, double latitude, double longitude) {
		final Cursor cursor = cr.query(buildLocationUri(latitude, longitude),
				new String[] { "name", "name_type" }, null, null, null);
		try {
			// No stored row for these coordinates gives null.
			if (cursor.moveToFirst()) {
				return new Place(cursor.getString(0), cursor.getInt(1), latitude, longitude);
			}
		}
		finally {
			DatabaseFiles.closeQuietly(cursor);
		}
		return null;
	}

}
