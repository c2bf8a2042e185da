/*
 * Starts, stops and schedules the background collector. Starting enables tracking components and
 * sets up repeating alarms or jobs for collection recycle, uploads, profile sync, daily
 * notifications, state-machine timeouts and motion sampling; stopping tears all of these down.
 * doStartCollector and stopCollector hold one static ReentrantLock, so their sequences never
 * interleave, even across separate scheduler objects. Whether the collector and motion sampling
 * are running is judged from elapsed-realtime timestamps in CollectorPreferences, with a 60 second
 * window. Each scheduled task is a PendingIntent with its own request code, and each cancel method
 * rebuilds the same intent and code so the system matches it to the alarm that was set.
 */
package com.allalix.moves;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.service.ManagerService;
import com.allalix.moves.collector.service.SimpleStepCounterService;
import com.allalix.moves.collector.service.StepCounterService;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.collector.service.WakeLockIntentService;
import com.allalix.moves.collector.steps.StepTrackerService;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.receivers.BootReceiver;
import com.allalix.moves.receivers.ConnectivityChangedReceiver;
import com.allalix.moves.receivers.IdleModeChangeReceiver;
import com.allalix.moves.receivers.PowerStateChangedReceiver;
import com.allalix.moves.receivers.TimeZoneChangedReceiver;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.service.ActivityNotificationService;
import com.allalix.moves.service.NetworkOperationsService;
import com.allalix.moves.service.SummarySyncService;
import com.allalix.moves.util.CrashReporter;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.Intents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectorScheduler {

    private static final String TAG = Logger.tag(CollectorScheduler.class.getSimpleName());
    private static final boolean DEBUG = DeepLinks.debugMode;
    /**
     * Static, so start and stop sequences from every CollectorScheduler object are serialized
     * against each other.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Seeded from wall-clock time plus uptime. It is used only for the random minutes added to the
     * daily notification time.
     */
    private static final Random random = new Random(System.currentTimeMillis() + SystemClock.uptimeMillis());

    private final Context context;
    private final CollectorPreferences collectorState;
    private final ProfileStore settings;

    /**
     * Filled lazily by getAlarmManager and reused for later calls on this object.
     */
    private AlarmManager alarmManager;
    private JobScheduler jobScheduler;

    /**
     * Static so that a scheduler created later can unregister a receiver that an earlier object
     * registered.
     */
    private static BroadcastReceiver powerStateReceiver;
    private static BroadcastReceiver idleModeReceiver;

    /**
     * Keeps the application context, so a long-lived scheduler does not hold on to the Activity or
     * Service that created it.
     */
    private CollectorScheduler(Context context) {
        this.context = context.getApplicationContext();
        this.collectorState = CollectorPreferences.getInstance(context);
        this.settings = ProfileStore.getInstance(context);
    }

    public static CollectorScheduler create(Context context) {
        return new CollectorScheduler(context);
    }

    public ProfileStore getSettings() {
        return settings;
    }

    public CollectorPreferences getCollectorState() {
        return collectorState;
    }

    public static void startSummarySync(Context context, Uri day) {
        startSummarySync(context, day, true);
    }

    /**
     * Sends ACTION_SYNC with the day Uri as the intent data to SummarySyncService. A null context
     * only logs a warning and starts nothing.
     */
    public static void startSummarySync(Context context, Uri date, boolean report) {
        if (context == null) {
            Logger.logWarning(TAG, "calling syncDailySummary with null context, activity detached?");
        } else {
            Intent syncSummary = new Intent(Intent.ACTION_SYNC, date,
                    context, SummarySyncService.class);
            context.startService(syncSummary);
        }
    }

    public static void startSync(Context context) {
        context.startService(new Intent(context, SyncService.class));
    }

    /**
     * force skips the isCollectorRunning check, so the full start sequence runs again even when
     * samples are recent.
     */
    public void startCollector(boolean force) {
        boolean running = isCollectorRunning();
        Logger.logDebug(TAG, "start Collector, force:" + force + ", collector running=" + running);
        if (force || !running) {
            doStartCollector();
        } else {
            if (DEBUG) Logger.logDebug(TAG, "already running, not forced");
        }
    }

    private void doStartCollector() {
        try {
            lock.lock();
            // With tracking disabled nothing is started, but the finally block still releases the
            // lock and runs the connectivity check.
            if (settings.isTrackingEnabled()) {
                Logger.logDebug(TAG, "starting collector");
                CollectionManager.getInstance(context).setRunning(true, false);

                // record the startup event
                try {
                    JSONObject serviceStart = new JSONObject();
                    serviceStart.put("appInfo", DeviceInfo.getVersionString(context));
                    serviceStart.put("osVersion", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
                    // Seconds since boot: elapsedRealtime is in milliseconds and is divided by
                    // 1000.
                    serviceStart.put("uptime", SystemClock.elapsedRealtime()/1000);
                    Event start = Event.create("start", serviceStart.toString());
                    recordEvent(start);
                } catch (JSONException je) {
                    Logger.logError(TAG, "cannot record start event", je);
                }

                collectorState.clearCurrentState();
                startSimpleStepCounter();
                // Removes any state-machine timeout alarm left over from an earlier run before
                // ManagerService is told to start.
                cancelStateMachineTimeouts();
                startManagerService();
                scheduleCollectionRecycle();
                scheduleCollectionUploads();
                scheduleDailyProfileSync();
                scheduleDailyNotification();
                // Receivers are enabled at package level before the power and idle receivers are
                // registered at runtime. The disabled ones are turned back on in the same start.
                enableBroadcastReceivers();
                registerPowerStateReceiver();
                registerIdleModeReceiver();
                startStepTracker(context);
            } else {
                Logger.logDebug(TAG, "collector disabled, not starting");
            }
        } finally {
            // The lock is released before the connectivity check, so that check runs outside the
            // lock, with a null intent, on every call.
            lock.unlock();
            // force a connectivity check
            new ConnectivityChangedReceiver().onReceive(context, null);
        }
    }

    public void stopCollector(String reason) {
        stopCollector(false, reason);
    }

    public void stopCollectorWithoutReason(boolean clearPreferences) {
        stopCollector(clearPreferences, "not-set");
    }

    /**
     * The stop event is recorded before any service is stopped. With clearPreferences true,
     * tracking is saved as disabled, which makes scheduleCollectionUploads,
     * scheduleStateMachineTimeout and scheduleMotionSampling return early from then on.
     */
    public void stopCollector(boolean clearPreferences, String reason) {
        lock.lock();
        try {
            Logger.logDebug(TAG, "stopping collector");
            recordEvent(Event.stop());
            if (clearPreferences) {
                this.settings.setTrackingEnabled(false).commitChanges();
            }
            this.collectorState.resetSampleTimestamp();
            requestManagerStop();
            unregisterPowerStateReceiver();
            unregisterIdleModeReceiver();
            cancelStateMachineTimeouts();
            cancelMotionSampling(reason + ".stopCollector");
            cancelCollectionRecycle();
            cancelCollectionUploads();
            cancelDailyProfileSync();
            disableBroadcastReceivers();
            stopSimpleStepCounter();
            unscheduleDailyNotifications();
            stopAllServices();
            // Runs last, after every alarm and service has been cancelled, so the collection
            // manager is reset and marked not running at the very end.
            CollectionManager.getInstance(context).reset().setRunning(false, true);
        } finally {
            lock.unlock();
        }
    }

    public boolean isCollectorRunning() {
        long now = SystemClock.elapsedRealtime();
        long last = this.collectorState.getSampleTimestamp();
        // Example: last=100000 and now=150000 gives 50000, which is under 60000, so the collector
        // counts as running. At now=170000 the gap is 70000 and the result is false. A last of 0
        // means no sample was recorded, so the result is always false.
        long elapsedPerLastSample = now - last;
        if (DEBUG) Logger.logDebug(TAG, "time since collector component last run: "+ DateUtils.formatElapsedTime(elapsedPerLastSample/1000) + ", now: " + now + ", last: " + last);
        // consider the collector not running if our last run was over a minute ago
        return last == 0L ? false : elapsedPerLastSample < 60000L;
    }

    public boolean isMotionSamplingRunning() {
        long last = this.collectorState.getLastMotionSample();
        // if the last sample time is negative, then the phone just booted,
        // so we return false here to indicate that sampling probably
        //   isn't running
        if (last < 0) {
            if (DEBUG) {
                long elapsed = SystemClock.elapsedRealtime() / 1000;
                Logger.logDebug(TAG, "motion sampling timestamp negative, phone booted, elapsed time " + elapsed);
            }
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        long elapsedPerLastSample = now - last;
        if (DEBUG) Logger.logDebug(TAG, "time since motion sampling last run: "+ DateUtils.formatElapsedTime(elapsedPerLastSample/1000) + ", now: " + now/1000 + ", last: " + last/1000);
        // consider motion sampling not running if our last run was over a minute ago
        return elapsedPerLastSample < 60000L;
    }

    /**
     * Stops nine services by class. The step tracker gets a STOP_ACTION command through
     * startService instead, and the account history sync is cancelled.
     */
    public void stopAllServices() {
        Logger.logDebug(TAG, "stopping all services");
        context.stopService(new Intent(context, ManagerService.class));
        context.stopService(new Intent(context, CollectorService.class));
        context.stopService(new Intent(context, SyncService.class));
        context.stopService(new Intent(context, SummarySyncService.class));
        context.stopService(new Intent(context, AccountSyncService.class));
        context.stopService(new Intent(context, StepCounterService.class));
        context.stopService(new Intent(context, SimpleStepCounterService.class));
        context.stopService(new Intent(context, ActivityNotificationService.class));
        context.stopService(new Intent(context, NetworkOperationsService.class));
        stopStepTracker(context);
        AccountSyncService.cancelHistorySync(context);
    }

    public static void reportException(Exception ex) {
        CrashReporter.logException(ex);
    }

    private AlarmManager getAlarmManager() {
        if (alarmManager == null) {
            // looked up once and kept for repeated use
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    private JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        return jobScheduler;
    }

    /**
     * Schedule periodic collection uploads through the SyncService.
     */
    public void scheduleCollectionUploads() {
        if (settings.isTrackingDisabled()) {
            logOperationAfterStop("scheduleCollectionUploads");
            return;
        }
        if (DEBUG) Logger.logDebug(TAG, "scheduling collection uploads");
        // The interval includes the session grace period, unlike the plain session interval used
        // by scheduleCollectionRecycle.
        long syncInterval = this.settings.getSessionIntervalWithGraceMs();
        AlarmManager manager = getAlarmManager();
        // A first trigger of 0 on the ELAPSED_REALTIME clock is already in the past, so the first
        // upload is due at once. Because the alarm does not wake the device and repeats inexactly,
        // the system may delay and batch it.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, syncInterval, getCollectionUploadIntent());
    }

    private void logOperationAfterStop(String op) {
        Logger.logDebug(TAG, "operation attempted after collector stopped: " + op);
    }

    private void scheduleDailyProfileSync() {
        if (DEBUG) Logger.logDebug(TAG, "scheduling daily profile sync");
        AlarmManager manager = getAlarmManager();
        // The first profile sync is due 15 minutes from now (a quarter of INTERVAL_HOUR) and then
        // roughly once a day.
        long initFrame = SystemClock.elapsedRealtime() + (AlarmManager.INTERVAL_HOUR / 4);
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                initFrame, AlarmManager.INTERVAL_DAY, getProfileSyncIntent());
    }

    private void cancelDailyProfileSync() {
        if (DEBUG) Logger.logDebug(TAG, "cancelling daily profile sync");
        AlarmManager manager = getAlarmManager();
        manager.cancel(getProfileSyncIntent());
    }

    private PendingIntent getProfileSyncIntent() {
        Intent intent = Intents.accountSyncPeriodicIntent(context);
        // Request code 17 and this intent identify the profile-sync alarm. FLAG_CANCEL_CURRENT
        // cancels any earlier PendingIntent for it before making a new one, both when scheduling
        // and when cancelling.
        return PendingIntent.getService(context, 17, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void scheduleDailyNotification() {
        scheduleDailyNotification(0);
    }

    public void scheduleDailyNotification(int delayMinutes) {
        if (settings.isDailyNotificationsEnabled()) {
            // Starts from the current local time. Only the hour is moved forward, so the current
            // minutes carry into the result.
            Calendar nextAlarmTime = Calendar.getInstance();

            // six hours after the coming midnight
            nextAlarmTime.add(Calendar.HOUR_OF_DAY,  (24 - nextAlarmTime.get(Calendar.HOUR_OF_DAY)) + 6);

            // random minutes
            final int noiseInMinutes = 60*4;
            // Example at 14:20: the hour step adds 24-14+6=16 hours, giving 06:20 the next day.
            // nextInt(240)-1 then adds between -1 and 238 minutes, so a draw of 100 gives 07:59.
            nextAlarmTime.add(Calendar.MINUTE, random.nextInt(noiseInMinutes) - 1);

            if (DEBUG) Logger.logDebug(TAG, "scheduling next daily notification to run at: " + nextAlarmTime.getTime());

            AlarmManager manager = DeviceInfo.getAlarmManager(context);
            // RTC follows wall-clock time and does not wake the device. The alarm repeats every
            // INTERVAL_DAY from the first computed time.
            manager.setRepeating(AlarmManager.RTC, nextAlarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, getDailyNotificationIntent());
        }
    }

    public void unscheduleDailyNotifications() {
        if (DEBUG) Logger.logDebug(TAG, "unscheduling daily notifications");
        AlarmManager manager = DeviceInfo.getAlarmManager(context);
        manager.cancel(getDailyNotificationIntent());
    }

    public void cancelCollectionUploads() {
        if (DEBUG) Logger.logDebug(TAG, "canceling collection uploads");
        AlarmManager manager = getAlarmManager();
        manager.cancel(getCollectionUploadIntent());
    }

    /**
     * Get the PendingIntent to run daily notification tasks.
     * A summary sync is started which carries the notification service
     * PendingIntent as its callback.
     * @return PendingIntent to be fired on a daily basis
     */
    private PendingIntent getDailyNotificationIntent() {
        // The service that posts the notification is wrapped as a PendingIntent with request code
        // 15. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        Intent next = new Intent(ActivityNotificationService.notifyDailyAction, null,
                                 context, ActivityNotificationService.class);
        PendingIntent notificationIntent = PendingIntent.getService(context, 15, next, PendingIntent.FLAG_UPDATE_CURRENT);

        // Default to syncing yesterday's data
        Uri yesterday = DailySummaryTable.yesterdayUri();
        // The day sync carries the notification PendingIntent as EXTRA_CALLBACK, so
        // SummarySyncService holds the step to run after syncing.
        Intent sync = new Intent(Intent.ACTION_SYNC, yesterday,
                                 context, SummarySyncService.class)
                              .putExtra(SummarySyncService.EXTRA_CALLBACK, notificationIntent);
        // Request code 16 is the one the alarm fires. unscheduleDailyNotifications rebuilds the
        // same PendingIntent to cancel it.
        return PendingIntent.getService(context, 16, sync, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getCollectionUploadIntent() {
        Intent syncService = new Intent(context, SyncService.class);
        // Flags 0 return the existing PendingIntent for this intent and request code 14, so
        // cancelCollectionUploads matches the alarm set by scheduleCollectionUploads.
        return PendingIntent.getService(context, 14, syncService, 0);
    }

    public void scheduleCollectionRecycle() {
        Logger.logDebug(TAG, "scheduling collection recycle");
        AlarmManager manager = getAlarmManager();
        long interval = settings.getSessionIntervalMs();
        PendingIntent intent = getCollectionRecycleIntent();
        // The first recycle is one full interval from now, then the alarm repeats with a device
        // wakeup. Example: an interval of 3600000 ms puts the first recycle an hour out.
        long first = SystemClock.elapsedRealtime() + interval;
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, interval, intent);
    }

    public void cancelCollectionRecycle() {
        Logger.logDebug(TAG, "canceling collection recycle");
        AlarmManager manager = getAlarmManager();
        manager.cancel(getCollectionRecycleIntent());
    }

    private PendingIntent getCollectionRecycleIntent() {
        Intent collectionRecycle = new Intent(CollectorService.recycleCollectionAction, null,
                context, CollectorService.AlarmReceiver.class);
        // Alarm-driven recycles always carry 0 in valueExtra. recycleCollection passes the
        // caller's reason in the same extra.
        collectionRecycle.putExtra(CollectorService.valueExtra, 0);
        return PendingIntent.getBroadcast(context, 13, collectionRecycle, 0);
    }

    private void startManagerService() {
        // Clears the stored collector state before ManagerService gets stateStart. The start goes
        // through WakeLockIntentService.startWithWakeLock rather than plain startService.
        this.collectorState.clearCurrentState();
        Intent intent = new Intent(ManagerService.stateStart, null, context, ManagerService.class);
        WakeLockIntentService.startWithWakeLock(context, intent);
    }

    /**
     * first is an absolute elapsed-realtime time, not a delay. FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent with request code 10, so a new series takes the place of the old one.
     */
    public void scheduleStateMachineTimeout(long first, long interval) {
        if (this.settings.isTrackingDisabled()) {
            logOperationAfterStop("scheduleStateMachineTimeout");
            return;
        }
        AlarmManager manager = getAlarmManager();
        PendingIntent intent = getManagerIntent(PendingIntent.FLAG_CANCEL_CURRENT);
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, interval, intent);
    }

    public void scheduleStateMachineTimeouts(long interval) {
        if (DEBUG) Logger.logDebug(TAG, "scheduling state machine timeouts");
        // Example: an interval of 30000 ms puts the first timeout 30 seconds from now, then every
        // 30 seconds.
        long first = SystemClock.elapsedRealtime() + interval;
        scheduleStateMachineTimeout(first, interval);
    }

    public void cancelStateMachineTimeouts() {
        if (DEBUG) Logger.logDebug(TAG, "canceling state machine timeouts");
        AlarmManager manager = getAlarmManager();
        PendingIntent intent = getManagerIntent(0);
        manager.cancel(intent);
    }

    public void scheduleMotionSampling(long samplingIntervalInMs) {
        if (this.settings.isTrackingDisabled()) {
            logOperationAfterStop("scheduleMotionSampling");
            return;
        }

        // Rescheduling happens only when the requested interval differs from the stored one, or
        // when isMotionSamplingRunning says no sample came within the last minute. Example: 60000
        // was stored, 60000 is requested and a sample came 20 seconds ago, so nothing changes.
        long scheduled = this.collectorState.getScheduledSamplingInterval();
        boolean running = isMotionSamplingRunning();
        if (scheduled != samplingIntervalInMs || !running) {
            if (DEBUG) Logger.logDebug(TAG, "scheduling new motion sampling callback, previous interval: " + scheduled + ", new: " + samplingIntervalInMs);
            this.collectorState.setScheduledSamplingInterval(samplingIntervalInMs);
            // The new interval and sample mark are stored before anything is scheduled.
            this.collectorState.markMotionSample();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (DEBUG) Logger.logDebug(TAG, "using jobscheduler: " + scheduled + ", new: " + samplingIntervalInMs);
                ComponentName service = new ComponentName(context, MovesMotionSampleJobService.class);
                // Job id 1 is the same id that cancelMotionSampling removes. The platform may
                // raise a short periodic interval to its own minimum.
                JobInfo job = new JobInfo.Builder(1, service)
                                         .setPeriodic(samplingIntervalInMs)
                                         .build();
                // cancelAll removes every job this app has scheduled, not only job 1, before the
                // new periodic job is added.
                getJobScheduler().cancelAll();
                getJobScheduler().schedule(job);
            } else {
                // legacy alarm manager sampling approach
                AlarmManager manager = getAlarmManager();
                // Before Lollipop, the repeating broadcast alarm starts one second from now and
                // uses the sampling interval.
                long firstInMs = SystemClock.elapsedRealtime() + 1000;
                manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstInMs,
                        samplingIntervalInMs, getMotionSamplingIntent(PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // schedule the watchdog
            scheduleMotionSamplingWatchdog();
        } else {
            Logger.logDebug(TAG, "motion sampling already scheduled with same interval: " + samplingIntervalInMs);
        }
    }

    /**
     * On Marshmallow and later, sets a one-shot exact alarm 15 minutes (900000 ms) ahead that may
     * fire in idle mode. On older versions nothing is scheduled.
     */
    public void scheduleMotionSamplingWatchdog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManager manager = getAlarmManager();
            long fifteenMinutes = 1000 * 60 * 15;
            long firstInMs = SystemClock.elapsedRealtime() + fifteenMinutes;
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstInMs,
                    getMotionSamplingWatchdogIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    public void cancelMotionSampling(String reason) {
        if (DEBUG) Logger.logDebug(TAG, "canceling motion sampling");
        AlarmManager manager = getAlarmManager();
        // Flags 0 match the alarm scheduled with request code 12. The watchdog with code 18 and
        // job 1 are cleared below, so all three sampling paths stop.
        PendingIntent intent = getMotionSamplingIntent(0);
        manager.cancel(intent);
        // the job and the doze watchdog scheduled by scheduleMotionSampling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getJobScheduler().cancel(1);
        }
        manager.cancel(getMotionSamplingWatchdogIntent(0));
        // Clears the stored interval along with the alarm, job and watchdog.
        this.collectorState.setScheduledSamplingInterval(null);
    }

    /**
     * Scheduling passes FLAG_UPDATE_CURRENT and cancelling passes 0. The intent and request code
     * 12 are the same in both, so the two PendingIntents match.
     */
    private PendingIntent getMotionSamplingIntent(int flags) {
        Intent scheduleSample = new Intent(CollectorService.takeMotionSampleAction, null,
                context, CollectorService.AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 12, scheduleSample, flags);
    }

    private PendingIntent getMotionSamplingWatchdogIntent(int flags) {
        Intent scheduledSampleWatchdog = new Intent(CollectorService.takeMotionSampleInDozeAction, null,
                context, CollectorService.AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 18, scheduledSampleWatchdog, flags);
    }

    /**
     * Public, and shared by scheduling (FLAG_CANCEL_CURRENT) and cancelling (0). Both must build
     * the same stateTimeout broadcast with request code 10.
     */
    public PendingIntent getManagerIntent(int flags) {
        Intent stateMachineTimeout = new Intent(ManagerService.stateTimeout, null,
                context, ManagerService.AlarmReceiver.class);
        return PendingIntent.getBroadcast(context, 10, stateMachineTimeout, flags);
    }

    private void requestManagerStop() {
        // Stopping is sent as a stateStop command through startService, so ManagerService handles
        // it itself. stopAllServices stops the service later in stopCollector.
        Intent intent = new Intent(ManagerService.stateStop, null, context, ManagerService.class);
        if (DEBUG) {
            Logger.logDebug(TAG, "Stopping updates");
        }
        context.startService(intent);
    }

    /**
     * Reuses the static receiver object if there is one. Registration happens on every call, and
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is given the current battery
     * state right away.
     */
    private synchronized void registerPowerStateReceiver() {
        if (powerStateReceiver == null) {
            powerStateReceiver = new PowerStateChangedReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        context.registerReceiver(powerStateReceiver, filter);
    }

    private synchronized void registerIdleModeReceiver() {
        // The device idle mode action exists only from Marshmallow on, so the receiver is not
        // registered at all on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (idleModeReceiver == null) {
                idleModeReceiver = new IdleModeChangeReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            context.registerReceiver(idleModeReceiver, filter);
        }
    }

    private void startSimpleStepCounter() {
        context.startService(new Intent(context, SimpleStepCounterService.class));
    }

    private void stopSimpleStepCounter() {
        context.stopService(new Intent(context, SimpleStepCounterService.class));
    }

    /**
     * Clearing the field after unregistering lets the next register create a fresh receiver. If
     * unregistering throws IllegalArgumentException, an error event is recorded and the field
     * keeps its old receiver.
     */
    private synchronized void unregisterPowerStateReceiver() {
        try {
            if (powerStateReceiver != null) {
                context.unregisterReceiver(powerStateReceiver);
                powerStateReceiver = null;
            }
        } catch (IllegalArgumentException iae) {
            recordEvent(Event.error("service", "error unregistering powerStateChangeReceiver, never registered?"));
        }
    }

    private synchronized void unregisterIdleModeReceiver() {
        try {
            if (idleModeReceiver != null) {
                context.unregisterReceiver(idleModeReceiver);
                idleModeReceiver = null;
            }
        } catch (IllegalArgumentException iae) {
            recordEvent(Event.error("service", "error unregistering idleModeChangeReceiver, never registered?"));
        }
    }

    /**
     * Static and sent directly to CollectorService, with the caller's reason in valueExtra. A null
     * context only logs a warning.
     */
    public static void recycleCollection(Context context, int reason) {
        if (context == null) {
            Logger.logWarning(TAG, "called recycle collection with null context");
        } else {
            Intent recycle = new Intent(CollectorService.recycleCollectionAction,
                    null, context, CollectorService.class);
            recycle.putExtra(CollectorService.valueExtra, reason);
            context.startService(recycle);
        }
    }

    public static void startStepTracker(Context context) {
        context.startService(new Intent(StepTrackerService.START_ACTION, null,
                context, StepTrackerService.class));
    }

    /**
     * Stopping goes through startService with STOP_ACTION, so StepTrackerService gets a command
     * rather than an immediate stopService.
     */
    public static void stopStepTracker(Context context) {
        context.startService(new Intent(StepTrackerService.STOP_ACTION, null,
                context, StepTrackerService.class));
    }

    /**
     * Instance events go to the collector service as an intent. The static recordEvents methods
     * instead write straight to CollectionManager.
     */
    private void recordEvent(Event event) {
        Intents.startCollectorService(context, event);
    }

    /**
     * A null or empty list does nothing. Otherwise the list is copied into an array and handed to
     * the varargs overload.
     */
    public static void recordEvents(Context context, ArrayList<Event> events) {
        if (events != null && !events.isEmpty()) {
            recordEvents(context, events.toArray(new Event[events.size()]));
        }
    }

    public static void recordEvents(Context context, Event ... event) {
        if (event != null && event.length != 0) {
            // Adds the events and calls flush with 20000L in one chain. A null or empty array
            // never reaches CollectionManager.
            CollectionManager.getInstance(context)
                             .addEvents(event)
                             .flush(20000L);
        }
    }

    /**
     * Disables the same four manifest receivers that enableBroadcastReceivers turns on. A
     * package-level component setting stays in place after the process ends.
     */
    private void disableBroadcastReceivers() {
        if (DEBUG) Logger.logDebug(TAG, "disabling broadcast receivers");
        setComponentState(PowerStateChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        setComponentState(ConnectivityChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        setComponentState(BootReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        setComponentState(TimeZoneChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void enableBroadcastReceivers() {
        if (DEBUG) Logger.logDebug(TAG, "enabling broadcast receivers");
        setComponentState(PowerStateChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        setComponentState(ConnectivityChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        setComponentState(BootReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        setComponentState(TimeZoneChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * The PackageManager setting applies to the component class named, inside this app's package.
     */
    private void setComponentState(Class component, int state) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, component);
        // don't kill the application when setting components to disabled
        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
    }
}
