/*
 * Mutable state for one summary sync request: the date URI it targets, its start id, retry count
 * and delay, plus flags and an optional callback.
 */
package com.allalix.moves.service;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.SystemClock;

import com.allalix.moves.provider.DailySummaryTable;

class SyncEntry {

    final Uri uri;
    final int startId;
    long created;
    long delay;
    int count;
    boolean serial;
    boolean notifyWhenDone;
    PendingIntent callback;

    public SyncEntry(Uri uri, int startId, boolean serial, boolean notifyWhenDone) {
        // normalize to the Uri of the date
        this.uri = DailySummaryTable.buildUri(DailySummaryTable.dateOf(uri, true));
        // Uptime at creation lets queued tasks be ordered newest first.
        this.created = SystemClock.uptimeMillis();
        this.startId = startId;
        this.serial = serial;
        this.notifyWhenDone = notifyWhenDone;
    }

    @Override
    public String toString() {
        return "SyncEntry{uri=" + uri + ", created=" + created + ", startId="
                + startId + ", delay=" + delay + ", count=" + count + ", serial= " 
                + serial + ", callback=" + callback + "}";
    }

}
