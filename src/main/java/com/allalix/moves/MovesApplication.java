/*
 * Sets up the process at start: crash reporting, a library initializer, the settings store, an
 * optional demo database and, in debug builds, StrictMode. The static instance is assigned only
 * after all of this, so getInstance returns null until onCreate has finished. The application also
 * keeps an attribute map in memory and an active counter that never drops below zero.
 */
package com.allalix.moves;

import android.app.Application;
import android.os.StrictMode;

import com.facebook.w;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.CrashReporter;
import com.allalix.moves.util.DatabaseFiles;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MovesApplication extends Application {

    private static final String TAG = Logger.tagFor(MovesApplication.class);
    private static final boolean DEBUG = DeepLinks.debugMode;
    private static MovesApplication instance;

    private ProfileStore preferences;
    private Map<Object, Object> attributes;
    private final AtomicInteger activeCount = new AtomicInteger(0);

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) Logger.logDebug(TAG, "Moves application created");
        // The map lives only as long as the process, so attributes are lost when it restarts.
        attributes = new HashMap<>();

        CrashReporter.init(this);
        w.a(this);

        // initialize settings
        preferences = ProfileStore.getInstance(this);
        preferences.setFailOnError(false);

        initDemoData();

        configureStrictMode();

        // Assigned last, so code called during setup cannot reach the application through
        // getInstance.
        instance = this;
    }

    public static MovesApplication getInstance() {
        return instance;
    }

    private void configureStrictMode() {
        // With debug mode on, StrictMode logs every violation it detects for the main thread and
        // the VM, without crashing.
        if (DeepLinks.debugMode) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
    }

    private void initDemoData() {
        // Demo data is copied only when no database exists, so an existing database is never
        // overwritten.
        if (AppConfig.DEFAULT.isDemoDataMode()) {
            Logger.logWarning(TAG, "application started in demo data mode");
            String user = AppConfig.DEFAULT.getDefaultUser();
            boolean exists = DatabaseFiles.databaseExists(this);
            if (!exists) {
                Logger.logWarning(TAG, "initializing database from demo data");
                boolean success = DatabaseFiles.copyDatabaseFromAssets(this, user);
                // The copy result is only logged, and startup continues whether or not the copy
                // succeeded.
                String status = success? "demo data copied" : "initializing demo data failed";
                Logger.logWarning(TAG, status);
            } else {
                Logger.logDebug(TAG, "database already exists, not copying demo data");
            }
        }
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public int incrementActiveCount() {
        return activeCount.incrementAndGet();
    }

    public int decrementActiveCount() {
        // Clamped at zero. Example: a decrement at 0 gives -1, which is reset to 0, and 0 is
        // returned.
        int count = activeCount.decrementAndGet();
        if (count < 0) {
            activeCount.set(0);
            count = 0;
        }
        return count;
    }

    /**
     * True only when the count is exactly 1.
     */
    public boolean isOnlyActivity() {
        return activeCount.intValue() == 1;
    }

    public boolean isInactive() {
        return activeCount.intValue() == 0;
    }

}
