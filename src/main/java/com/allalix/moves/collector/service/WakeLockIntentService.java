/*
 * Base IntentService that keeps the device awake from the moment work is queued until a subclass
 * has handled it. startWithWakeLock acquires one shared, reference-counted partial wake lock and
 * records the acquisition in the MOVES_WAKELOCKCOUNT extra. onStartCommand acquires as well for
 * intents that arrive without a count or are redelivered. onHandleIntent releases once per counted
 * acquisition after handleIntent returns or throws. referenceCount tracks acquires minus releases
 * for logging.
 */
package com.allalix.moves.collector.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple service that acquires/releases a partial wake lock 
 * and passes off work to the service handling the intent. 
 */
public abstract class WakeLockIntentService extends IntentService {
    private static final boolean debugEnabled = DeepLinks.debugMode;
    private static final String logTag = Logger.tagFor(new Class[]{WakeLockIntentService.class});
    /**
     * Static, so every subclass shares this single lock and its reference count.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;
    private static final AtomicInteger referenceCount = new AtomicInteger();

    public WakeLockIntentService(String name) {
        super(name);
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            // With reference counting, each acquire needs its own release before the lock is
            // actually let go.
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wakeLock = getWakeLock(this.getApplicationContext());
        synchronized (WakeLockIntentService.class) {
            // An intent started with plain startService has no extra, giving 1, so the lock is
            // taken here and the count set to 1. Via startWithWakeLock the extra is already 1,
            // giving 2, and no second acquire happens. A redelivered intent is acquired here too,
            // and its count is reset to 1.
            int wakeLockCount = intent.getIntExtra("MOVES_WAKELOCKCOUNT", 0) + 1;
            if (wakeLockCount == 1 || (flags & START_FLAG_REDELIVERY) != 0) {
                wakeLock.acquire();
                intent.putExtra("MOVES_WAKELOCKCOUNT", 1);
                int balance = referenceCount.incrementAndGet();
                Logger.logDebug(logTag, "WakeLock acquire, balance " + balance);
            }
        }
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT makes the system resend an unfinished intent after the process is
        // killed; the redelivery check above covers those deliveries.
        return START_REDELIVER_INTENT;
    }

    /** Starts a subclass of IntentService while securing a partial wake lock. */
    public static void startWithWakeLock(Context context, Intent intent) {
        // Acquired before startService, so the lock is already held while the intent waits for
        // onStartCommand.
        getWakeLock(context.getApplicationContext()).acquire();
        int balance = referenceCount.incrementAndGet();
        Logger.logDebug(logTag, "WakeLock aquire, balance " + balance);
        // Adds to any count already on the intent, so onHandleIntent releases every acquisition
        // made for it.
        int wakeLockCount = intent.getIntExtra("MOVES_WAKELOCKCOUNT", 0) + 1;
        intent.putExtra("MOVES_WAKELOCKCOUNT", wakeLockCount);
        context.startService(intent);
    }

    protected static void releaseWakeLock(Context context) {
        PowerManager.WakeLock wakeLock = getWakeLock(context);
        synchronized (WakeLockIntentService.class) {
            // Releasing a reference-counted wake lock that is not held throws, so an unheld lock
            // is only logged.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                int balance = referenceCount.decrementAndGet();
                Logger.logDebug(logTag, "WakeLock release, balance " + balance);
            } else {
                Logger.logDebug(logTag, "WakeLock no-op, balance " + referenceCount.get() + ", leaving onHandleIntent where no lock was held");
            }
        }
    }
	
    /** Handles the intent and exhausts the wake lock count from the intent. */
    @Override protected final void onHandleIntent(Intent intent) {
        if (debugEnabled) {
            Logger.logDebug(logTag, "onHandleIntent " + this.getClass().getSimpleName()); 
        }		
        try {
            handleIntent(intent);
        } finally {
            // Inside finally, so the releases run even when handleIntent throws; a count of 2, for
            // example, calls releaseWakeLock twice.
            int wakeLockCount = intent.getIntExtra("MOVES_WAKELOCKCOUNT", 0);			
            if (debugEnabled) {
                Logger.logDebug(logTag, "onHandleIntent " 
                            + this.getClass().getSimpleName() + " returning, wakelockCount " + wakeLockCount);
            }
            while (wakeLockCount-- > 0) { releaseWakeLock(this.getApplicationContext()); }
            intent.removeExtra("MOVES_WAKELOCKCOUNT");
        }
    }

    /**
     * Subclass work runs on the IntentService worker thread while the wake lock is held.
     */
    protected abstract void handleIntent(Intent intent);
}
