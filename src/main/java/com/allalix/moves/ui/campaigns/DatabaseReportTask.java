/*
 * Counts the rows behind six content URIs on a background thread and writes the result into a
 * preference summary on the UI thread. The owner supplies the content resolver and log tag. The
 * preference passed in is the one whose summary is replaced. Since an AsyncTask runs only once,
 * each refresh builds a new task.
 */
package com.allalix.moves.ui.campaigns;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.provider.BaseColumns;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.provider.OperationTable;
import com.allalix.moves.provider.PlaceTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.util.DatabaseFiles;

class DatabaseReportTask extends AsyncTask<Void, Void, String> {
    final BasePreferences owner;
    final Preference preference;

    DatabaseReportTask(BasePreferences owner, Preference preference) {
        this.owner = owner;
        this.preference = preference;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return this.queryRecordCounts(voids);
    }

    @Override
    protected void onPostExecute(String report) {
        this.showReport(report);
    }

    protected String queryRecordCounts(Void... voids) {
        StringBuilder report = new StringBuilder();
        ContentResolver resolver = this.owner.getContentResolver();
        Cursor cursor;
        final Uri[] uris = {
            CollectionTable.contentUri, DataUris.CONTENT_URI, DailySummaryTable.contentUri,
            OperationTable.contentUri, PlaceTable.contentUri, SegmentTable.contentUri
        };

        // Only the id column is requested, because just the row count is used.
        String[] projection = { BaseColumns._ID };

        for(Uri contentUri : uris) {
            cursor = resolver.query(contentUri, projection, null, null, null);
            try {
                // Each URI adds a line with its last path segment and row count; a URI ending in
                // items with 3 rows adds "items: 3 records". The report therefore starts with a
                // newline.
                report.append("\n").append(contentUri.getLastPathSegment()).append(": ").append(cursor.getCount()).append(" records");
            }
            finally {
                // Closed in finally, so a failed append does not leave the cursor open before the
                // next query.
                DatabaseFiles.closeQuietly(cursor);
            }
        }
        return report.toString();
    }

    protected void showReport(String report) {
        Logger.logDebug(BasePreferences.logTag, "Database report: " + report);
        this.preference.setSummary(report);
    }
}
