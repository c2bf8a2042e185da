/*
 * Tests DatabaseFiles.backupDatabase by storing one daily summary row and reading it back from the
 * copy written to external storage.
 */
package com.allalix.moves.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.provider.DailySummaryTable;

import java.io.File;

/** The developer's database backup (the demo-data seeding: DemoDataTest). */
public class DatabaseFilesTest extends AppTestCase {

	@Test
	public void backupCopiesTheStoredDaysToExternalStorage() throws Exception {
		// A placeholder day gives the backup a known row with sdate "20240401".
		DailySummaryTable.insertPlaceholder(app.getContentResolver(), "20240401", 1);

		DatabaseFiles.backupDatabase(app);

		// The backup is expected as moves.db at the root of external storage, and is opened
		// read-only as a separate SQLite file.
		File backup = new File(Environment.getExternalStorageDirectory(), "moves.db");
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// dsummary/sdate is the stored table and column behind DailySummaryTable; the first row
		// must be the inserted day.
		try (Cursor cursor = copy.query("dsummary", new String[] { "sdate" }, null, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("20240401", cursor.getString(0));
		} finally {
			copy.close();
		}
	}
}
