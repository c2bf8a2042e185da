/*
 * Runs on the service's HandlerThread and handles the two message kinds one at a time: WHAT_GET
 * starts or retries a fetch, and WHAT_RESULT stores the outcome and releases the entry. Because
 * entries is added to and removed from only here, duplicate requests for a date are detected
 * without racing each other.
 */
package com.allalix.moves.service;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract;

import java.util.concurrent.RejectedExecutionException;

final class SyncHandler extends Handler {

    static final int WHAT_GET = 1;
    static final int WHAT_RESULT = 2;
    static final int RESULT_SUCCESS = 1;
    static final int RESULT_CANCEL = 2;
    static final int RESULT_FAIL = 3;

    final SummarySyncService service;

    public SyncHandler(SummarySyncService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        final SyncEntry entry = (SyncEntry) msg.obj;
        try {
            if (msg.what == WHAT_GET) {
                // A new date is registered and run, a retry (count above 1) of a date already in
                // flight runs again without re-registering, and a first request for a date already
                // loading is dropped.
                if (!service.entries.containsKey(entry.uri)) {
                    service.entries.put(entry.uri, entry);
                    service.executeEntry(entry);
                } else if (entry.count > 1) {
                    service.executeEntry(entry);
                } else {
                    if (SummarySyncService.DEBUG)
                        Logger.logDebug(SummarySyncService.TAG,
                                "already loading, entry: " + entry
                                        + ", num entries: "
                                        + service.entries.size());
                }
            } else if (msg.what == WHAT_RESULT) {
                // arg1 holds the RESULT_ code and arg2 the HTTP status, which is 0 for a cancel.
                final int result = msg.arg1;
                final int statusCode = msg.arg2;
                PendingIntent callback = entry.callback;
                try {
                    if (result == RESULT_SUCCESS) {
                        DailySummaryTable.markSynced(service.resolver, entry.uri);
                        if (callback != null) {
                            try {
                                // The callback is sent with RESULT_SUCCESS as its result code; if
                                // sending fails, it is logged and the notification step still
                                // runs.
                                callback.send(RESULT_SUCCESS);
                            } catch (Exception e) {
                                Logger.logError(SummarySyncService.TAG,
                                        "sending success callback failed", e);
                            }
                        }
                        if (entry.notifyWhenDone) {
                            service.startNotificationService(entry);
                        }
                    } else if (result == RESULT_FAIL || result == RESULT_CANCEL) {
                        // Fail and cancel both store the status code, so a cancelled entry stores
                        // 0.
                        DailySummaryTable.markSyncStarted(service.resolver, entry.uri, statusCode);
                    }
                } catch (Exception e) {
                    String errorMessage = "updating summary status failed, status: " + result + ", code: " + statusCode + ", uri: " + entry.uri;
                    Logger.logError(SummarySyncService.TAG, errorMessage);
                    service.events.add(MovesContract.Event.create("service", errorMessage, e));
                }
                // Runs even if the status update threw, so a failing database write does not leave
                // the date stuck in entries.
                service.removeEntry(entry);
            } else {
                Logger.logError(SummarySyncService.TAG, "unknown msg.what: " + msg.what);
            }
        } catch (RejectedExecutionException e) {
            // Thrown by executeEntry when the executor refuses the task, for example after
            // shutdownNow; the entry is released so the service can stop.
            String error = "sync entry rejected, entry: " + entry;
            Logger.logError(SummarySyncService.TAG, error, e);
            service.events.add(MovesContract.Event.create("service", error, e));
            service.removeEntry(entry);
        }
    }

}
