/*
 * Android service that fetches the daily summary for a date URI, retrying with backoff, and
 * reports the outcome. Each start intent becomes a SyncEntry, which scheduleEntry posts as a
 * delayed message to SyncHandler on a background HandlerThread. The handler records the entry in
 * entries and hands it to an executor, where a SyncCallable talks to the account API and then
 * either reschedules the entry or posts a result. The handler then updates the stored status,
 * fires callbacks and calls removeEntry, which stops the service once nothing is pending. Events
 * gathered along the way are written out in onDestroy.
 */
package com.allalix.moves.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SummarySyncService extends Service {

    /**
     * The callback to call when the service is done including updating the
     * records. Optional. PendingIntent value.
     */
    public static final String EXTRA_CALLBACK = AppConfig.extraKey("EXTRA_CALLBACK");
    /**
     * Whether the update should run in serial to other updates with this
     * setting. Optional, defaults to false. Boolean value.
     */
    public static final String EXTRA_SERIAL = AppConfig.extraKey("EXTRA_SERIAL");
    /**
     * Whether the notification service should be started for the date once
     * the summary has been synced. Boolean value, optional, default is true.
     */
    public static final String EXTRA_UPDATE_RECORDS = AppConfig.extraKey("EXTRA_UPDATE_RECORDS");

    static final String TAG = Logger.tagFor(SummarySyncService.class);
    static final boolean DEBUG = DeepLinks.debugMode;

    // 1 min
    static final long MAX_TIMEOUT = 1000 * 60;
    // 1.5 s initial delay
    private static final long SHORT_TIMEOUT_DURATION = 500 * 3;

    /**
     * How many ideally short timeout attempts we do.
     */
    static final int NUM_SHORT_OPTIONS = 2;

    SyncHandler handler;
    ContentResolver resolver;
    CollectorPreferences collector;
    /**
     * Entries in flight, keyed by normalized date URI so that requests for the same date share one
     * slot; added and removed on the handler thread.
     */
    ConcurrentHashMap<Uri, SyncEntry> entries;
    /**
     * Error events gathered during syncing, handed to CollectorScheduler.recordEvents when the
     * service is destroyed.
     */
    ArrayList<MovesContract.Event> events;
    /**
     * Start id of the most recent non-null start intent, used by removeEntry so that the service
     * is stopped only for the latest start.
     */
    private int lastStartId;
    
    /**
     * Both executors are created lazily by executeEntry and shut down in onDestroy.
     */
    private ExecutorService pooledExecutor;
    private ExecutorService serialExecutor;
    
    @Override
    public void onCreate() {
        // A dedicated background looper, so handler messages, including delayed retries, run off
        // the main thread.
        HandlerThread thread = new HandlerThread(SummarySyncService.class
                .getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new SyncHandler(this, thread.getLooper());
        resolver = getContentResolver();
        entries = new ConcurrentHashMap<Uri, SyncEntry>();
        collector = CollectorPreferences.getInstance(this);
        events = new ArrayList<MovesContract.Event>();
    }
    
    final AccountApi getSummaryClient() {
        return ApiClientProvider.getAccountApi(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG)
            Logger.logDebug(TAG, "onStartCommand, startId: " + startId);
        if (intent != null) {
            lastStartId = startId;
            // The serial flag defaults to false and the records update to true; SyncEntry
            // normalizes the URI to its date.
            SyncEntry entry = new SyncEntry(intent.getData(), startId, 
                    intent.getBooleanExtra(EXTRA_SERIAL, false), 
                    intent.getBooleanExtra(EXTRA_UPDATE_RECORDS, true));
            if (intent.hasExtra(EXTRA_CALLBACK)) {
                entry.callback = intent.getParcelableExtra(EXTRA_CALLBACK);
            }
            scheduleEntry(entry);
        } else {
            // A null intent is stopped for its own id instead of being synced.
            Logger.logWarning(TAG, "not starting with null intent, service restarted?");
            stopSelfResult(startId);
        }
        // START_REDELIVER_INTENT makes the system redeliver the last intent if the process dies
        // before that start is stopped.
        return START_REDELIVER_INTENT;
    }
    
    final void scheduleEntry(SyncEntry entry) {
        // Backoff: the first two attempts wait 1.5 s and later ones double the previous delay,
        // giving 1.5, 1.5, 3, 6, 12, 24 and 48 s; the eighth call would need 96 s, above
        // MAX_TIMEOUT, so the entry is cancelled instead.
        entry.count++;
        if (entry.count <= NUM_SHORT_OPTIONS) {
            entry.delay = SHORT_TIMEOUT_DURATION;
        } else {
            entry.delay = entry.delay * 2;
        }
        if (entry.delay <= MAX_TIMEOUT) {
            Message msg = handler.obtainMessage(SyncHandler.WHAT_GET);
            msg.obj = entry;
            handler.sendMessageDelayed(msg, entry.delay);
            if (DEBUG)
                Logger.logDebug(TAG, "scheduled summary sync request entry: "
                        + entry);
        } else {
            Logger.logWarning(TAG,
                    "max timeout reached, giving up with entry: " + entry);
            // Cancel is reported with status code 0, which SyncHandler stores as the sync status.
            sendResult(entry, SyncHandler.RESULT_CANCEL, 0);
        }
    }

    final void sendResult(SyncEntry entry, int operationResult, int statusCode) {
        // Results go through the handler, so status updates and removeEntry run on the handler
        // thread rather than the executor thread.
        handler.sendMessage(handler.obtainMessage(SyncHandler.WHAT_RESULT, operationResult, statusCode, entry));
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            Logger.logDebug(TAG, "onDestroy, stopping executors");
        // shutdownNow interrupts running SyncTasks and drops queued ones, which are only counted
        // in the log.
        shutdownExecutors();
        
        CollectorScheduler.recordEvents(this, events);
        // the handler thread started in onCreate ends with the service
        handler.getLooper().quit();
        super.onDestroy();
    }
    
    final void executeEntry(SyncEntry entry) {
        // Serial entries share one single-thread executor, so they run one after another.
        if (entry.serial) {
            if (serialExecutor == null) {
                serialExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            serialExecutor.execute(new SyncTask(this, entry));
        } else {
            if (pooledExecutor == null) {
                // Four fixed threads; tasks waiting in the PriorityBlockingQueue are taken
                // newest-created first through SyncTask.compareTo.
                pooledExecutor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
            }
            pooledExecutor.execute(new SyncTask(this, entry));
        }
    }
    
    private void shutdownExecutors() {
        if (serialExecutor != null) {
            List<Runnable> tasks = serialExecutor.shutdownNow();
            if (tasks != null && !tasks.isEmpty()) {
                Logger.logWarning(TAG,
                        "serial executor contained " + tasks.size()
                                + " entries when shutting down");
            }
        }
        if (pooledExecutor != null) {
            List<Runnable> tasks = pooledExecutor.shutdownNow();
            if (tasks != null && !tasks.isEmpty()) {
                Logger.logWarning(TAG,
                        "pooled executor contained " + tasks.size()
                                + " entries when shutting down");
            }
        }
    }

    /**
     * Starts the ActivityNotificationService for the date of the entry.
     * 
     * @param entry the sync entry
     */
    final void startNotificationService(SyncEntry entry) {
        // start notification service for this date
        Intent notificationIntent = new Intent(
                ActivityNotificationService.updateRecordsAction, entry.uri,
                this, ActivityNotificationService.class).putExtra(ActivityNotificationService.notificationsExtra, false);
        // The intent carries the date URI, and its notifications extra is set to false.
        startService(notificationIntent);
    }


    /**
     * Removes this entry from the list of tracked requests, shutting down this
     * service if no upcoming messages are queued and no other
     * {@code startCommand} messages are in effect.
     * 
     * @param entry the entry to remove
     */
    final void removeEntry(SyncEntry entry) {
        // Removal uses the normalized URI, so any entry for the same date clears the slot.
        SyncEntry removedEntry = entries.remove(entry.uri);
        int numEntries = entries.size();
        if (removedEntry != null) {
            // Stop only when no WHAT_GET message is still queued, including delayed retries, and
            // no other date is in flight; stopSelf(lastStartId) leaves the service running if a
            // newer start has arrived.
            if (!handler.hasMessages(SyncHandler.WHAT_GET) && numEntries == 0) {
                if (DEBUG)
                    Logger.logDebug(
                            TAG,
                            "removed entry: "
                                    + removedEntry
                                    + ", no upcoming messages and  last entry removed, stopping service");
                stopSelf(lastStartId);
            } else {
                // Otherwise an entry older than the latest start is stopped by its own start id.
                if (entry.startId < lastStartId) {
                    Logger.logDebug(
                            TAG,
                            "removed entry: "
                                    + removedEntry
                                    + ", some upcoming sync messages "
                                    + " or entries still running, stopping with entry id, entires pending: "
                                    + numEntries);
                    stopSelf(entry.startId);
                }
            }
        } else {
            Logger.logWarning(TAG, "no such entry to remove: " + entry.uri);
        }
    }

}
