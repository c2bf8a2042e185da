/*
 * Defines the SQLite schema of moves.db at version 36 and migrates older files to it. onCreate
 * builds every table directly. onUpgrade adds columns and tables step by step from the stored
 * version, and rebuilds everything when it cannot reach 36. onOpen turns on foreign key
 * enforcement for writable connections. The places, operations, reports and events tables are
 * created by helpers shared by both paths, so fresh and upgraded databases get the same
 * definitions for them.
 */
package com.allalix.moves.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

public class MovesDatabaseHelper extends SQLiteOpenHelper {

    private static final String logTag = Logger.tagFor(MovesDatabaseHelper.class);
    /**
     * Read once when the class loads, so later changes to DeepLinks.debugMode do not reach this
     * helper.
     */
    private static boolean debug = DeepLinks.debugMode;

    public MovesDatabaseHelper(Context context) {
        // Raising this number needs a new case in onUpgrade, and the 36 set after case 35 and
        // tested in the rebuild check must change with it.
        super(context, "moves.db", null, 36);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (debug) Logger.logDebug(logTag, "onUpgrade: " + oldVersion + "-->" + newVersion);

        // Cases fall through on purpose, so starting at the old version every later step runs in
        // order. Example: from 29, the helper adds first_event, both sync time columns,
        // last_sync_status, segment.last_sync_success and the reports and events tables. Versions 30 to 32
        // share one step.
        switch (oldVersion) {

            // Versions 25 and below 24 have no case: they hit default, keep their number and go
            // through the rebuild, which drops every stored row.
            case 24:
                db.execSQL("alter table dsummary add column upload_from INTEGER");
                db.execSQL("alter table dsummary add column upload_until INTEGER");
                db.execSQL("alter table dsummary add column dirty INTEGER");

            case 26:
                createPlacesTable(db);

            case 27:
                createOperationsTable(db);

            case 28:
                db.execSQL("alter table dsummary add column sync_status TEXT");

            case 29:
                db.execSQL("alter table collection" +
                        " add column first_event INTEGER");

            case 30: case 31: case 32:
                db.execSQL("alter table dsummary" +
                        " add column last_sync_start INTEGER");
                db.execSQL("alter table dsummary" +
                        " add column last_sync_success INTEGER");

            case 33:
                db.execSQL("alter table dsummary" +
                       " add column last_sync_status INTEGER");

            case 34:
                db.execSQL("alter table segment" +
                        " add column last_sync_success INTEGER");

            case 35:
                createReportsTable(db);
                createEventsTable(db);
                // Every case from 24 on reaches this assignment by fall-through; setting 36 here
                // is what lets the check below skip the rebuild.
                oldVersion = 36;
                break;

            default:
                break;
		}

        // any version not handled above falls through to a full schema rebuild
        if (oldVersion != 36) {
            Logger.logWarning(logTag, "version after upgrade: " + oldVersion + ", recreating schema");
            // data is dropped before collection, the table its collection_id column references.
            db.execSQL("drop table if exists data");
            db.execSQL("drop table if exists collection");
            db.execSQL("drop table if exists dsummary");
            db.execSQL("drop table if exists segment");
            db.execSQL("drop table if exists events");
            db.execSQL("drop table if exists places");
            db.execSQL("drop table if exists operations");
            db.execSQL("drop table if exists reports");
            // Rebuilds every table from scratch, so a rebuilt database matches a fresh install.
            onCreate(db);
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key enforcement per connection and off by default, so it is set on
        // each open; without it the ON DELETE CASCADE from collection to data does nothing.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (debug) Logger.logDebug(logTag, "onCreate: " + db);

        // cid is the text key that data.collection_id points to, so it must stay unique.
        db.execSQL("CREATE TABLE collection"
                + " ("
                + CollectionTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "cid TEXT NOT NULL,"                // collection id, unique
                + "opened_at INTEGER NOT NULL,"
                + "closed_at INTEGER,"
                + "open_uptime INTEGER NOT NULL,"     // device uptime
                + "open_realtime INTEGER NOT NULL,"   // real time from boot
                + "state INTEGER NOT NULL,"           // collection state
                + "first_event INTEGER,"
                + "UNIQUE (cid)"
                + ")");

        // Rows here are removed along with their collection through the cascade once foreign keys
        // are on.
        db.execSQL("CREATE TABLE data"
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "data_type TEXT NOT NULL,"

                // foreign key with a constraint
                + "collection_id TEXT NOT NULL"
                + " REFERENCES collection"
                + "(cid)"
                + " ON DELETE CASCADE,"

                + "data BLOB NOT NULL"
                + ")");

        // One row per sdate; a second insert for the same date fails with ABORT instead of
        // replacing the row, unlike segment.
        db.execSQL("CREATE TABLE dsummary"
                + " ("
                + DailySummaryTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + "sdate TEXT NOT NULL,"
                + "data TEXT NOT NULL,"

                // summary requested range
                + "summary_from TEXT,"
                + "summary_until TEXT,"

                + "expires INTEGER,"

                // entity tag
                + "etag TEXT,"

                + "upload_from INTEGER,"
                + "upload_until INTEGER,"

                // modified locally
                + "dirty INTEGER,"

                + "sync_status TEXT,"
                + "last_sync_start INTEGER,"
                + "last_sync_success INTEGER,"
                + "last_sync_status INTEGER,"

                + "UNIQUE (sdate) ON CONFLICT ABORT"
                + ")");

        // Inserting an existing sdate here deletes the old row and inserts the new one, which gets
        // a new _id.
        db.execSQL("CREATE TABLE segment"
                + " ("
                + SegmentTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + "sdate TEXT NOT NULL,"

                + "data TEXT NOT NULL,"

                // HTTP entity tag
                + "etag TEXT,"

                + "last_sync_success INTEGER,"

                + "UNIQUE (sdate) ON CONFLICT REPLACE"
                + ")");

        createPlacesTable(db);
        createOperationsTable(db);
        createReportsTable(db);
        createEventsTable(db);
    }

    private void createPlacesTable(SQLiteDatabase db) {
        // The coordinate pair is the key; an insert for known coordinates replaces the old place.
        db.execSQL("CREATE TABLE places"
                + " ("
                + PlaceTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                // place data
                + "name TEXT NOT NULL,"
                + "latitude INTEGER NOT NULL,"
                + "longitude INTEGER NOT NULL,"
                + "name_type INTEGER NOT NULL,"
                + "raw_data TEXT,"

                // metadata
                + "updated INTEGER NOT NULL,"

                // key
                + "UNIQUE (latitude,longitude) ON CONFLICT REPLACE"
                + ")");
    }

    private void createOperationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE operations"
                +" ("
                + OperationTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "op_created INTEGER NOT NULL,"
                + "op_data TEXT NOT NULL"
                +")");
    }

    private void createReportsTable(SQLiteDatabase db) {
        // An insert with an existing report_id replaces that row, so ReportTable.insertReport
        // overwrites a report stored under the same id.
        db.execSQL("CREATE TABLE reports"
                +" ("
                + ReportTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "report_id TEXT NOT NULL,"
                + "data TEXT NOT NULL,"
                + "updated INTEGER NOT NULL,"
				+ "UNIQUE (report_id) ON CONFLICT REPLACE"
                +")");
    }

    /**
     * Routed by the provider (events, events/#) and listed by the developer events screen: one
     * row per batch of events, newest first by first_created (epoch milliseconds).
     */
    private void createEventsTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes this call harmless on a database that already has the table; the
        // other create helpers lack it and would fail there.
        db.execSQL("CREATE TABLE IF NOT EXISTS events"
                +" ("
                + EventTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "first_created INTEGER NOT NULL,"
                + "state INTEGER,"
                + "num_items INTEGER,"
                + "data TEXT"
                +")");
    }

}
