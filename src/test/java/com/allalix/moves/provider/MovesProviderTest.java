/*
 * Exercises the content provider through the application's ContentResolver. The first test writes
 * and reads back collections and their data, daily summaries, segments, places, operations,
 * reports and events, then checks that the two clearing helpers empty their tables. A second test
 * turns a fresh database into one at schema 35 and reopens it so the upgrade runs. A third checks
 * that the yesterday alias URI resolves to the row of yesterday's date. The count and column
 * helpers query a URI and close the cursor each time.
 */
package com.allalix.moves.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.util.DateHelper;

import java.util.ArrayList;
import java.util.Collections;

/** The local store, every table the router serves, through the ContentResolver. */
public class MovesProviderTest extends AppTestCase {

	/**
	 * Read when the test instance is built, from the Robolectric application of the running test.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void storesAndServesEveryTableThroughTheResolver() throws Exception {
		// collections and their data
		Uri collection = CollectionTable.insertOpen(resolver, "c1", 1000, 1, 2);
		// The new collection is open, so the open-collections URI lists it.
		assertEquals(1, count(CollectionTable.openUri));
		DataUris.insertTimezones(resolver, "c1", new ArrayList<TimestampedZone>(Collections.singletonList(TimestampedZone.createDefault())));
		assertEquals(1, count(DataUris.getCollectionDataUri("c1")));
		// closeOpen returns how many collections it closed: the one open collection gives 1, after
		// which none are open.
		assertEquals(1, CollectionTable.closeOpen(resolver));
		assertEquals(0, count(CollectionTable.openUri));
		// The closed collection can still be updated and queried by its own URI.
		CollectionTable.updateEvents(resolver, collection, 5, 6);
		assertEquals(1, count(collection));
		// deleting the collection drops its data with it
		MovesContract.clearData(RuntimeEnvironment.getApplication());
		assertEquals(0, count(CollectionTable.contentUri));
		assertEquals(0, count(DataUris.CONTENT_URI));

		// daily summaries and segments by date
		assertTrue(DailySummaryTable.insertPlaceholder(resolver, "20240301", 7));
		assertFalse(DailySummaryTable.insertPlaceholder(resolver, "20240301", 8));
		DailySummaryTable.markDirty(resolver, DailySummaryTable.buildUri("20240301"));
		// Read as text, the dirty flag comes back as "1".
		assertEquals("1", column(DailySummaryTable.buildUri("20240301"), "dirty"));
		ContentValues segment = new ContentValues();
		segment.put("sdate", "20240301");
		segment.put("data", "[]");
		resolver.insert(SegmentTable.contentUri, segment);
		assertEquals("[]", column(SegmentTable.buildUri("20240301"), "data"));

		// places by location, operations, reports, events
		ContentValues place = new ContentValues();
		place.put("latitude", 60.1698);
		place.put("longitude", 24.9384);
		place.put("name", "Kamppi");
		place.put("name_type", 1);
		// Inserted in bulk and looked up by the same coordinates, not by row id.
		resolver.bulkInsert(PlaceTable.contentUri, new ContentValues[] { place });
		assertEquals("Kamppi", column(PlaceTable.buildLocationUri(60.1698, 24.9384), "name"));
		ContentValues operation = new ContentValues();
		operation.put("op_created", 1);
		operation.put("op_data", "{}");
		Uri op = resolver.insert(OperationTable.contentUri, operation);
		assertEquals("{}", column(op, "op_data"));
		assertEquals(1, resolver.delete(op, null, null));
		ReportTable.insertReport(resolver, "records", "{\"a\":1}");
		ReportTable.insertReport(resolver, "records", "{\"a\":2}");
		// Two reports are stored under one name, and the read returns the later one.
		assertEquals("{\"a\":2}", ReportTable.readReportData(resolver, "records"));
		ContentValues event = new ContentValues();
		event.put("first_created", 3);
		event.put("data", "[]");
		resolver.insert(EventTable.contentUri, event);
		assertEquals(1, count(EventTable.contentUri));

		// deleteAllData is checked on every table below, and each assertion names its URI so a
		// failure shows which table kept rows.
		MovesContract.deleteAllData(resolver);
		for (Uri table : new Uri[] { DailySummaryTable.contentUri, SegmentTable.contentUri, PlaceTable.contentUri,
				OperationTable.contentUri, ReportTable.contentUri, EventTable.contentUri }) {
			assertEquals(table.toString(), 0, count(table));
		}
	}

	/** An install on schema 35 is upgraded in place: its days stay, and the reports and events tables are added. */
	@Test
	public void upgradeFromSchema35KeepsTheDaysAndAddsTheEventsTable() {
		assertTrue(DailySummaryTable.insertPlaceholder(resolver, "20240301", 7));
		// Simulates an older install: opening the helper creates the current schema, the two newer
		// tables are dropped and the version is set back to 35. Closing it lets the next helper
		// open run the upgrade.
		MovesDatabaseHelper installed = new MovesDatabaseHelper(app);
		SQLiteDatabase db = installed.getWritableDatabase();
		db.execSQL("drop table reports");
		db.execSQL("drop table events");
		db.setVersion(35);
		installed.close();

		SQLiteDatabase upgraded = new MovesDatabaseHelper(app).getWritableDatabase();
		// The placeholder day written before the downgrade is still there, so the upgrade kept the
		// dsummary rows.
		assertEquals(1, DatabaseUtils.queryNumEntries(upgraded, "dsummary"));
		ContentValues event = new ContentValues();
		event.put("first_created", 3);
		event.put("data", "[]");
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, so a positive id shows
		// the events table exists again.
		assertTrue(upgraded.insert("events", null, event) > 0);
	}

	@Test
	public void yesterdayAliasReadsTheRowOfYesterdaysDate() {
		// dateOf extracts the date from the alias URI, and it must equal the start of yesterday
		// formatted the same way.
		String yesterday = DailySummaryTable.dateOf(DailySummaryTable.yesterdayUri());
		assertEquals(DailySummaryTable.formatDate(DateHelper.startOfYesterday()), yesterday);
		DailySummaryTable.insertPlaceholder(resolver, yesterday, 1);
		DailySummaryTable.markSynced(resolver, DailySummaryTable.yesterdayUri());
		// markSynced through the alias wrote status 200 into the row of the actual date.
		assertEquals("200", column(DailySummaryTable.buildUri(yesterday), "last_sync_status"));
		// A date with no row gives an empty cursor, which the column helper turns into null.
		assertNull(column(DailySummaryTable.buildUri("19990101"), "last_sync_status"));
	}

	private int count(Uri uri) {
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private String column(Uri uri, String name) {
		try (Cursor cursor = resolver.query(uri, new String[] { name }, null, null, null)) {
			// Returns the first row's value, or null when the query yields no rows.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
