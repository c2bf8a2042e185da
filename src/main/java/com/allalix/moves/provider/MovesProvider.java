/*
 * Serves the app's SQLite tables through the content provider interface. query, insert, update,
 * delete and getType each turn the uri into an integer code with UriRouter and switch on it to
 * pick the table and any row filter; a code a method does not handle throws
 * IllegalArgumentException. Writes notify observers of the uri so registered cursors refresh.
 * applyBatch runs a list of operations inside one transaction. bulkInsert writes data and places
 * rows through compiled statements, also in one transaction, and call offers one cleanup method.
 * The database helper is created in onCreate, which the framework runs before any of these calls.
 */
package com.allalix.moves.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.ArrayList;

public class MovesProvider extends ContentProvider {
	private static final String TAG = Logger.tag(MovesProvider.class.getSimpleName());
	private static final boolean DEBUG = DeepLinks.debugMode;

	/**
	 * Set once in onCreate and used by every call to reach the database.
	 */
	private MovesDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		Context context = getContext();
		dbHelper = new MovesDatabaseHelper(context);	// TODO: use getApplicationContext() for db helper?
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = queryTable(uri, projection, selection, selectionArgs, sortOrder);
		// Loaders and observing adapters watch the cursor; the writes below notify this uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Routes the uri to a table and filter. Cases that break continue to the shared ordering at
	 * the end. Cases that return early query with their own order, so for them the caller's
	 * sortOrder is ignored.
	 */
	private Cursor queryTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String groupBy = null;
		String having = null;
		String defaultOrder = null;
		String id;
		Coordinates center;
		// Collects the table name and the where terms taken from the uri; the caller's selection
		// is passed to query separately.
		WhereClauseBuilder where = new WhereClauseBuilder();
		
		final int match = UriRouter.match(uri);
		switch(match) {
			// The data table: all rows, one row by its id segment, or every row of one collection.
			case 100:
				where.setTables("data");
				defaultOrder = "_id ASC";
				break;
			case 101:
				id = DataUris.getDataId(uri);
				where.setTables("data");
				defaultOrder = "_id ASC";
				where.whereString("_id", id);			
				break;
			case 102:
				id = CollectionTable.idFromUri(uri);
				where.setTables("data");
				defaultOrder = "_id ASC";
				where.whereString("collection_id", id);			
				break;
			case 200:
				where.setTables("collection");
				defaultOrder = "opened_at ASC";
				break;
			case 201:
				id = CollectionTable.idFromUri(uri);
				where.setTables("collection");
				where.whereString("cid", id);
				// A single collection by cid, with no ordering.
				return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, null);
			case 202:
				where.setTables("collection");
				where.whereInt("state", 10);
				return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, null);
			case 300:
				where.setTables("dsummary");
				defaultOrder = "sdate DESC";
				break;
			case 301:
			case 302:
				// Both codes read a date from the uri and return that date's summary rows;
				// defaultOrder is still null here, so no order is applied.
				String date = DailySummaryTable.dateOf(uri);
				where.setTables("dsummary");
				where.whereString("sdate", date);
				return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, defaultOrder);
			case 400:
				where.setTables("segment");
				defaultOrder = "sdate DESC";
				break;
			case 401:
				// Segments are matched by the date taken from the uri, with no ordering.
				String segDate = SegmentTable.idFromUri(uri);
				where.setTables("segment");
				where.whereString("sdate", segDate);
				return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, defaultOrder);
			case 500:
				where.setTables("events");
				defaultOrder = "first_created DESC";
				break;
			case 600:
				where.setTables("places");
				defaultOrder = "name ASC";
				break;
			case 602:
				// Coordinates are scaled by a million and truncated, the same way bulkInsert
				// stores them, so an exact equality match finds stored places; for example, 12.5
				// becomes 12500000.
				center = PlaceTable.fillCoordinates(uri, null);
				where.setTables("places");
				where.whereLong("latitude", (long)(center.latitude * 1e6));
				where.whereLong(" AND longitude", (long)(center.longitude * 1e6));
				if (DEBUG) { Logger.logDebug(TAG, "places_by_latlon: " + where.buildQuery(projection, selection, groupBy, having, sortOrder, null)); }
				return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, null);
			case 700:
				where.setTables("operations");
				defaultOrder = "op_created ASC";
				break;
			case 701:
				String opId = OperationTable.idFromUri(uri);
				where.setTables("operations");
				where.whereString("_id", opId);
				defaultOrder = "op_created ASC";
				break;
			// Reports have no default order; without a sortOrder, rows come back in whatever order
			// SQLite returns them.
			case 800:
				where.setTables("reports");
				break;
			case 801:
				String reportDate = ReportTable.idFromUri(uri);
				where.setTables("reports");
				where.whereString("report_id", reportDate);
				return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, null);
			default:
				throw new IllegalArgumentException("unknown uri: " + uri);
		}
		
		// A caller's sortOrder wins; with null, the case's default applies, so code 300 sorts by
		// sdate DESC.
		final String orderBy = (sortOrder == null) ? defaultOrder : sortOrder;
		
		return where.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (DEBUG) { Logger.logDebug(TAG, "insert, uri: " + uri + ", values: " + values); }
		

		// Each case uses insertOrThrow, so a constraint failure surfaces as an SQLException
		// instead of a -1 id.
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int match = UriRouter.match(uri);
		long id;
		final Uri insertedUri;
		String table;

		switch(match) {
			case 200:
				table = "collection";
				id = db.insertOrThrow(table, null, values);
				// notify observers 
		        getContext().getContentResolver().notifyChange(uri, null);
				// The returned uri is built from the key column in values, cid here, not from the
				// row id; data, events and operations build theirs from the row id.
				insertedUri = CollectionTable.buildUri(values.getAsString("cid"));
				break;
			case 100:
				table = "data";
				id = db.insertOrThrow(table, null, values);
				// notify observers
		        getContext().getContentResolver().notifyChange(uri, null);
				insertedUri = DataUris.getUriForId(id);
				break;
			case 300:
				table = "dsummary";
				id = db.insertOrThrow(table, null, values);
				// notify observers
		        getContext().getContentResolver().notifyChange(uri, null);
				insertedUri = DailySummaryTable.buildUri(values.getAsString("sdate"));
				break;
			case 500:
				table = "events";
				id = db.insertOrThrow(table, null, values);
				// notify observers
		        getContext().getContentResolver().notifyChange(uri, null);
				insertedUri = EventTable.buildUri(id);
				break;
			case 700:
				table = "operations";
				id = db.insertOrThrow(table, null, values);
				// notify observers
		        getContext().getContentResolver().notifyChange(uri, null);
				insertedUri = OperationTable.buildUri(id);
				break;
			case 800:
				table = "reports";
				id = db.insertOrThrow(table, null, values);
				// notify observers
				insertedUri = ReportTable.buildUri(values.getAsString("report_id"));
		        // Here the notification goes to the new report's uri, not to the uri passed in.
		        getContext().getContentResolver().notifyChange(insertedUri, null);
				break;
			case 400:
				table = "segment";
				id = db.insertOrThrow(table, null, values);
				// notify observers
		        getContext().getContentResolver().notifyChange(uri, null);
				insertedUri = SegmentTable.buildUri(values.getAsString("sdate"));
				break;
			default:
				throw new IllegalArgumentException("unknown uri: " + uri);
		}

		return insertedUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (DEBUG) { Logger.logDebug(TAG, "update, uri: " + uri + ", values: " + values); }

		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int match = UriRouter.match(uri);

		int count;
		String table;

		switch (match) {
			case 200:
				table = "collection";
				count = db.update(table, values, selection, selectionArgs);
				break;
			case 201:
				final String cid = CollectionTable.idFromUri(uri);
				// With no caller selection, the cid test stands alone; otherwise it is joined in
				// front, so selection state=? becomes cid=? and state=? with args [cid, ...].
				if (TextUtils.isEmpty(selection)) {
					table = "collection";
					selection = "cid=?";
					count = db.update(table, values, selection, prependArg(cid, selectionArgs));
				} else {
					table = "collection";
					selection = "cid=?" + " and " + selection;
					count = db.update(table, values, selection, prependArg(cid, selectionArgs));
				}
				break;
			case 300:
				table = "dsummary";
				count = db.update(table, values, selection, selectionArgs);
				break;
			case 301:
			// dsummaries/yesterday (the daily alarm sync) updates the row of yesterday's date.
			case 302:
				String date = DailySummaryTable.dateOf(uri);
				if (TextUtils.isEmpty(selection)) {
					table = "dsummary";
					count = db.update(table, values, "sdate=?", prependArg(date, selectionArgs));
				} else {
					table = "dsummary";
					selection = "sdate=?" + " and " + selection;
					count = db.update(table, values, selection, prependArg(date, selectionArgs));
				}
				break;
			case 401:
				String segmentDate = SegmentTable.idFromUri(uri);
				table = "segment";
				// The caller's selection is not used here; the segment is matched by sdate alone.
				count = db.update(table, values, "sdate=?", prependArg(segmentDate, selectionArgs));
				break;
			default:
				throw new IllegalArgumentException("update not supported for: " + uri);
		}
		
		// Observers are told only when rows changed, so an update that matches nothing triggers no
		// refresh.
		if (count > 0) {
			// notify observers 
	        getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (DEBUG) { Logger.logDebug(TAG, "delete: " + uri); }
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final int match = UriRouter.match(uri);
		int count;
		String table;
		String[] where;
		
		switch(match) {
			case 200:
				table = "collection";
				count = db.delete(table, selection, selectionArgs);
				break;
			case 201:
				table = "collection";
				// A single collection is deleted by its cid; any caller selection is ignored.
				count = db.delete(table, "cid=?", new String[] { CollectionTable.idFromUri(uri) });
				break;
			case 300:
				table = "dsummary";
				count = db.delete(table, selection, selectionArgs);
				break;
			case 500:
				table = "events";
				count = db.delete(table, selection, selectionArgs);
				break;
			case 600:
				table = "places";
				count = db.delete(table, selection, selectionArgs);
				break;
			case 700:
				table = "operations";
				count = db.delete(table, selection, selectionArgs);
				break;
			case 701:
				table = "operations";
				String opId = OperationTable.idFromUri(uri);
				where = new String[] { opId };
				// A single operation is deleted by the _id taken from the uri.
				count = db.delete(table, "_id=?", where);
				break;
			case 800:
				table = "reports";
				count = db.delete(table, selection, selectionArgs);
				break;
			case 801:
				table = "reports";
				String reportDate = ReportTable.idFromUri(uri);
				where = new String[] { reportDate };
				count = db.delete(table, "report_id=?", where);
				break;
			case 400:
				table = "segment";
				count = db.delete(table, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("uri delete not supported: " + uri);
		}
		
		// As in update, observers are notified only if a row was removed.
		if (count > 0) {
			// notify observers 
	        getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Maps each code to a dir type for a whole table or an item type for a single row; codes
		// with no entry here, such as 202, 302, 600 and 602, throw.
		final int match = UriRouter.match(uri);
		switch (match) {
			case 400:
				return "vnd.android.cursor.dir/vnd.moves.segments";
			case 401:
				return "vnd.android.cursor.item/vnd.moves.segments";
			case 300:
				return "vnd.android.cursor.dir/vnd.moves.dsummaries";
			case 301:
				return "vnd.android.cursor.item/vnd.moves.dsummaries";
			case 200:
				return "vnd.android.cursor.dir/vnd.moves.collections";
			case 201:
				return "vnd.android.cursor.item/vnd.moves.collections";
			case 100:
			// a collection's data rows (CollectionsActivity views them)
			case 102:
				return "vnd.android.cursor.dir/vnd.moves.datas";
			case 101:
				return "vnd.android.cursor.item/vnd.moves.datas";
			case 700:
				return "vnd.android.cursor.dir/vnd.moves.operations";
			case 701:
				return "vnd.android.cursor.item/vnd.moves.operations";
			case 800:
				return "vnd.android.cursor.dir/vnd.moves.reports";
			case 801:
				return "vnd.android.cursor.item/vnd.moves.reports";
			case 500:
				return "vnd.android.cursor.dir/vnd.moves.events";
			case 501:
				return "vnd.android.cursor.item/vnd.moves.events";
			default:
				throw new IllegalArgumentException("invalid uri: " + uri);
		}
	}

	// utility calls

	private static String[] prependArg(String arg, String[] args) {
		// Puts the uri's key first so it binds to the leading ?; ("c1", {"a"}) gives {"c1", "a"},
		// and null or empty args give just {"c1"}.
		if (args == null || args.length == 0) {
			return new String[] { arg };
		}
		String[] result = new String[args.length + 1];
		result[0] = arg;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All operations share one transaction. Each apply runs through this provider's insert,
		// update or delete, and any exception skips setTransactionSuccessful, so endTransaction
		// rolls back every change.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				if (DEBUG) { Logger.logDebug(TAG, "applying operation for uri: " + operations.get(i).getUri()); }
				// The results array and index let an operation read earlier results as back
				// references.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		final int match = UriRouter.match(uri);
		// Only data and places take this path; other codes fall back to the framework default,
		// which calls insert once per row.
		switch (match) {
			case 100:
				db.beginTransaction();
				try {
					// Compiled once and rebound for each row inside one transaction, so the whole
					// array commits or none of it does.
					SQLiteStatement datasInsert = db.compileStatement(
							"insert into data (collection_id,data_type,data) values (?,?,?)");
					for (ContentValues value : values) {
						datasInsert.bindString(1, value.getAsString("collection_id"));
						datasInsert.bindString(2, value.getAsString("data_type"));
						datasInsert.bindString(3, value.getAsString("data"));
						datasInsert.execute();
					}
					db.setTransactionSuccessful();
					// notify observers
					getContext().getContentResolver().notifyChange(uri, null);
					// Returns the input length, since any failing row throws before this point.
					return values.length;
				} finally {
					db.endTransaction();
				}

			case 600:
				db.beginTransaction();
				try {
					SQLiteStatement placesInsert = db.compileStatement(
							"insert into places (latitude,longitude,name,name_type,raw_data,updated) values (?,?,?,?,?,?)");
					for (ContentValues value : values) {
						// Coordinates are stored as integers scaled by a million and truncated, so
						// 12.5 becomes 12500000. latitude, longitude, name and name_type must be
						// present, or binding throws.
						placesInsert.bindLong(1, (long)(value.getAsDouble("latitude") * 1e6));
						placesInsert.bindLong(2, (long)(value.getAsDouble("longitude") * 1e6));
						placesInsert.bindString(3, value.getAsString("name"));
						placesInsert.bindLong(4, value.getAsInteger("name_type"));
						// A missing raw_data is stored as an empty string.
						if (value.containsKey("raw_data")) {
							placesInsert.bindString(5, value.getAsString("raw_data"));
						} else {
							placesInsert.bindString(5, "");
						}
						// Each row is stamped with the current time in milliseconds, not with a
						// value from the caller.
						placesInsert.bindLong(6, System.currentTimeMillis());
						long id = placesInsert.executeInsert();
						if (DEBUG) { Logger.logDebug(TAG, "inserted place, _id: " + id + " from values: " + value); }
					}
					db.setTransactionSuccessful();
					// notify observers
					getContext().getContentResolver().notifyChange(uri, null);
					return values.length;
				} finally {
					db.endTransaction();
				}
				
			default:
				return super.bulkInsert(uri, values);
		}
		
	}
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Only deleteOrphanData does anything; other method names are ignored, and null is
		// returned in every case.
		if ("deleteOrphanData".equals(method)) {
			// clean up orphan datas for which there is no collection present
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Removes data rows whose collection_id matches no collection cid; no observers
				// are notified.
				db.execSQL("delete from data where data.collection_id not in (select cid from collection)");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return null;
	}

}
