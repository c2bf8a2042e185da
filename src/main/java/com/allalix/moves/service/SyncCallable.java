/*
 * Performs one fetch attempt for a SyncEntry on an executor thread. It reads the stored etag,
 * dirty flag and upload range for the date, then lets the account API fetch and store the summary
 * through a SummaryResponseHandler. The HTTP status and any exceptions then lead to a retry
 * through scheduleEntry, a result message through sendResult, or a stop of the service. The return
 * value is always null.
 */
package com.allalix.moves.service;

import android.database.Cursor;
import android.net.Uri;

import com.allalix.moves.AccountManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.response.SummaryResponseHandler;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DatabaseFiles;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

class SyncCallable implements Callable<Object> {

    final SummarySyncService service;
    private final SyncEntry entry;

    public SyncCallable(SummarySyncService service, SyncEntry entry) {
        this.service = service;
        this.entry = entry;
    }

    @Override
    public Object call() {
        final Uri uri = entry.uri;
        final String dateString = DailySummaryTable.dateOf(uri, true);
        // Only the first attempt marks the row as fetching, because scheduleEntry increments count
        // before each post. A failure here is logged and recorded, but the fetch still goes ahead.
        if (entry.count == 1) {
            // set syncing status
            try {
                DailySummaryTable.markFetching(service.resolver, uri);
            } catch (Exception e) {
                String error = "failed to set sync status at sync entry: " + e;
                Logger.logError(SummarySyncService.TAG, error);
                service.events.add(MovesContract.Event.create("service", error, (Throwable) null));
            }
        }
        String[] projection = new String[] { 
                "etag",
                "sync_status",
                "dirty",
                "upload_from",
                "upload_until" };
        
        SummaryResponseHandler handler = new SummaryResponseHandler(service.resolver, dateString);
        String etag = null;
        Cursor c = service.resolver.query(uri, projection, null, null, null);
        Date date;
        try {
            date = DailySummaryTable.parseDate(dateString);
            // When a stored row exists, its etag is sent and the handler is told to update it,
            // carrying over the dirty flag (1 means dirty) and the upload range columns.
            if (c.moveToFirst()) {
                etag = c.getString(0);
                handler.setWasDirty(c.getInt(2) == 1);
                handler.setUploadRange(c.getLong(3), c.getLong(4));
                handler.setUpdate(true);
            } else {
                // no stored record, request without etag
                if (SummarySyncService.DEBUG)
                    Logger.logDebug(SummarySyncService.TAG,
                            "no previous record, not using etag, uri: " + uri);
            }
            
            // A true result reschedules the entry for another round even when the status is a
            // success.
            boolean uploaded = service.getSummaryClient().fetchData(handler, etag, date, true);
            
            int status = handler.getStatusCode();
            if (SummarySyncService.DEBUG)
                Logger.logDebug(SummarySyncService.TAG, "status " + status + " for date: " + dateString);
            // For example, 503, 407 or 408 retry with backoff, 200 or 304 count as success, and
            // 404 or 401 fail and are stored as the sync status.
            if (status >= 500 && status <= 599 || status == 407 || status == 408) {
                // server error, request timeout, retry
                service.scheduleEntry(entry);
            } else if (status >= 200 && status < 400) {
                // 2xx or 3xx indicate success
                if (uploaded) {
                    // schedule another round for this entry
                    service.scheduleEntry(entry);
                } else {
                    // The date is reported synced only when nothing was uploaded; for today the
                    // collector's cached step count is also reset to 0.
                    if (DateHelper.isToday(date)) {
                        // reset the cached steps for today
                        service.collector.setCachedSteps(0);
                    }
                    if (SummarySyncService.DEBUG)
                        Logger.logDebug(SummarySyncService.TAG, "summary up-to-date for entry: "
                                + entry);
                    // everything up-to-date, signal success
                    service.sendResult(entry, SyncHandler.RESULT_SUCCESS, status);
                    ProfileStore.getInstance(service).updateLastSync().applyChanges();
                }
            } else {
                service.sendResult(entry, SyncHandler.RESULT_FAIL, status);
            }
        } catch (OutdatedVersionException e) {
            // An outdated version clears the account and stops the service without posting a
            // result for this entry.
            AccountManager.create(service).clearAccount();
            service.stopSelf();
        } catch (IOException e) {
            // communication failed, schedule retry
            Logger.logDebug(SummarySyncService.TAG, "IO error while updating summary, rescheduling", e);
            // IO errors retry through the same backoff, so after enough failures scheduleEntry
            // cancels the entry.
            service.scheduleEntry(entry);
        } catch (IllegalStateException e) {
            // don't retry, stop the service
            Logger.logError(SummarySyncService.TAG, "IllegalStateException while synching summary, stopping", e);
            // Stops the service without posting a result.
            service.stopSelf();
        } catch (Exception e) {
            Logger.logError(SummarySyncService.TAG, "unexpected error while updating summary", e);
            // reschedule
            service.scheduleEntry(entry);
            // A null cursor fails at moveToFirst and also ends up here, so it is retried and
            // recorded as an event.
            service.events.add(MovesContract.Event.create("service", "unexpected error in sync summary", e));
        } finally {
            // Once the query has returned, the cursor is closed whichever branch runs.
            DatabaseFiles.closeQuietly(c);
        }
        return null;
    }
}
