/*
 * Runs the collector's work under a wake lock, one intent at a time, and routes each action to
 * motion sampling, hardware step logging, location recording, event logging, collection recycling
 * or enabling. Motion sampling blocks the handling thread while this service, registered as an
 * accelerometer listener, fills a batch from the sensor callback thread; the two threads share the
 * volatile timestamp and count fields. Once the listener is unregistered, the batch's statistics
 * are computed and the batch is stored, and its deviation is forwarded to ManagerService. Every
 * intent that reaches dispatch ends with a flush of the collection manager.
 */
package com.allalix.moves.collector.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.SystemClock;

import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertManager;
import com.allalix.moves.collector.AccuracyLevel;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.sensor.SampleBatch;
import com.allalix.moves.collector.sensor.SensorRateTester;
import com.allalix.moves.collector.sensor.SensorSample;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.LocationRecord;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.steps.StepEvent;
import com.allalix.moves.util.AccelerationStats;
import com.allalix.moves.util.Intents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs accelerometer sampling, logs step data and forwards location updates.
 */
public class CollectorService extends WakeLockIntentService implements SensorEventListener {
    private static final String TAG = Logger.tagFor(CollectorService.class);

    /**
     * Intents reach this service keyed by these actions. valueExtra is read as a boolean by the
     * enable action and as an int by the recycle action.
     */
    public static final String
            takeMotionSampleAction =        AppConfig.actionKey("ACTION_TAKE_MOTION_SAMPLE"),
            takeMotionSampleInDozeAction =  AppConfig.actionKey("ACTION_TAKE_MOTION_SAMPLE_IN_DOZE"),
            recycleCollectionAction =       AppConfig.actionKey("ACTION_RECYCLE_COLLECTION"),
            locationChangedAction =         AppConfig.actionKey("ACTION_LOCATION_CHANGED"),
            calibrateSensorsAction =        AppConfig.actionKey("ACTION_CALIBRATE_SENSORS"),
            enableCollectionAction =        AppConfig.actionKey("ACTION_ENABLE_COLLECTION"),
            activityRecognizedAction =      AppConfig.actionKey("ACTION_ACTIVITY_RECOGNIZED"),
            eventAction =                   AppConfig.actionKey("ACTION_EVENT"),
            eventExtra =                    AppConfig.extraKey("EXTRA_EVENT"),
            eventArrayExtra =               AppConfig.extraKey("EXTRA_EVENT_ARRAY"),
            writeMotionPlaceholderExtra =   AppConfig.extraKey("EXTRA_WRITE_MOTION_PLACEHOLDER"),
            valueExtra =                    AppConfig.extraKey("EXTRA_VALUE");

    private static final boolean
            DEBUG =                         DeepLinks.debugMode;

    /**
     * Sink for every event, motion batch, step record and location written here. handleIntent
     * flushes it after each dispatched intent.
     */
    private CollectionManager collectionManager;

    private int sampleRateHz;
    /**
     * Requested sensor period in microseconds, set in initSensors to 1000000 / 20 - 5000 = 45000,
     * a little shorter than the 50000 that 20 Hz needs.
     */
    private int sensorDelayUs;
    /**
     * Set to 3 s * 20 Hz = 60; a run that collects fewer samples goes through the failure rules in
     * collectMotionSample.
     */
    private int expectedSampleCount;
    private int sampleSeconds;
    /**
     * Read only in onCreate, so a changed setting takes effect only when the service is created
     * again.
     */
    private float accuracyThreshold;

    /**
     * Event-time span the samples must cover, in nanoseconds: 3000 ms * 1000000 = 3000000000.
     */
    private long sampleDurationNanos;

    /**
     * The sensor callback writes these while the sampling loop reads them on another thread, so
     * they are volatile.
     */
    private volatile int sampleCount;
    private volatile long firstTimestampNanos;
    private volatile long lastMotionTimestampNanos;
    /**
     * Gate checked in onSensorChanged; callbacks that arrive while it is false leave the batch
     * untouched.
     */
    private volatile boolean sampling;
    /**
     * Replaced with a new batch by each initSensors call, so each sampling run writes its own
     * object.
     */
    private SampleBatch motionSample;

    private ProfileStore settings;
    private CollectorPreferences stepState;
    private SensorManager sensorManager;
    private Sensor motionSensor;

    public CollectorService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        collectionManager = CollectionManager.getInstance(this);
        settings = ProfileStore.getInstance(this);
        stepState = CollectorPreferences.getInstance(this);
        accuracyThreshold = settings.getDistanceThreshold();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "CollectorService.onDestroy");
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The tracking check comes before the null check, so a disabled collector drops even a
        // null intent; neither early return reaches the flush.
        if (settings.isTrackingDisabled()) {
            Logger.logError(TAG, "collector disabled but intent delivered to ManagerService: "+
                    Intents.toDebugString(intent) + "; collector enabled="+settings.isTrackingEnabled());
            return;
        }
        if (intent == null) {
            Logger.logWarning(TAG, "refusing to handle null intent");
            return;
        }

        // Runs for every dispatched action, including unknown ones, before the action is handled.
        stepState.swapSampleTimestamp();

        String action = null;
        try {
            action = intent.getAction();

            // Sampling blocks this thread for at least 3 s and at most about 6 s. It also sets
            // sensorManager, which sampleHardwareSteps reads next, so the two calls keep this
            // order.
            if (takeMotionSampleAction.equals(action)) {
                collectMotionSample();
                sampleHardwareSteps();
            }
            else if (takeMotionSampleInDozeAction.equals(action)) {
                collectMotionSample();
                sampleHardwareSteps();
                recordEvent(MovesContract.Event.motion("doze", "Collect in doze mode"));
                // In doze, the watchdog alarm is scheduled again after each collection.
                CollectorScheduler.create(this).scheduleMotionSamplingWatchdog();
            }
            else if (recycleCollectionAction.equals(action))
                recycleCollection(intent);
            else if (locationChangedAction.equals(action))
                handleLocation(intent);
            else if (eventAction.equals(action))
                recordEventIntent(intent);
            else if (calibrateSensorsAction.equals(action))
                calibrateSensors();
            else if (enableCollectionAction.equals(action))
                setCollecting(intent.getBooleanExtra(valueExtra, true));
            else if (activityRecognizedAction.equals(action)) {
                // a still result, forwarded by StationaryState, stands in for a quiet motion sample
                if (intent.getBooleanExtra(writeMotionPlaceholderExtra, false))
                    writeMotionPlaceholder();
            }
            else
                recordEvent(MovesContract.Event.error("service", "unknown action: "+action, null));

        } catch (Exception ex) {
            // A RuntimeException from collectMotionSample has already recorded its own motion
            // event, so that failure yields two events.
            CollectorScheduler.reportException(ex);
            collectionManager.recordEvents(new MovesContract.Event[] {
                MovesContract.Event.error("service", "unhandled error in CollectorService", ex)
            });

        } finally {
            // In finally, so events recorded before a failure are still flushed.
            collectionManager.flush();
        }
    }

    private void setCollecting(boolean collect){
        collectionManager.setCollecting(collect, false);
        collectionManager.flush();
    }

    /**
     * Depends on the sensorManager field, which only initSensors or calibrateSensors assign; here
     * it is called right after collectMotionSample.
     */
    private void sampleHardwareSteps() {
        // record hardware steps if available
        if (!SimpleStepCounterService.hasStepSensor(settings, sensorManager))
            Logger.logDebug(TAG, "no hardware step counter available");

        else {
            StepEvent latest = SimpleStepCounterService.getCounter(true);
            if (latest != null) {
                if (DEBUG) {
                    Logger.logDebug(TAG, "latest event collected: "+latest);
                }

                // get prior sample params
                long lastTime = stepState.getLastHardwareStepMillis();
                int lastSteps = stepState.getLastHardwareSteps();

                // get current sample params
                long time = latest.timestamp;
                // Worked case: stored 1200 steps at lastTime, counter now 1250, so 50 steps are
                // stored for the span from lastTime to time.
                int steps = latest.steps;

                // calculate new step count
                int newSteps = steps - lastSteps;

                // only enqueue a data point if we had a last step time, otherwise
                // we don't know what period to assign it to
                if (lastTime != 0) {
                    // If the counter restarts lower, say at 30 against a stored 1200, newSteps is
                    // -1170 and is only logged. The stored values below still move to 30, so the
                    // next delta counts from there.
                    if (newSteps >= 0) {
                        MovesContract.StepData stepData = new MovesContract.StepData(
                                "HW",
                                lastTime,
                                time,
                                newSteps,
                                0);
                        // Only reached after a stored previous time, so the first reading after a
                        // reset sets the baseline and writes no step data.
                        collectionManager.addStepData(stepData, true);

                    } else {
                        // negative delta, skip it
                        recordEvent(MovesContract.Event.error(
                                "steps",
                                "skipping negative new step count, new: " + newSteps + ", last: " + lastSteps + ", current: " + steps,
                                null));
                    }
                }

                // update sample params
                stepState.setLastHardwareSteps(steps)
                    .setLastHardwareStepMillis(time)
                    .commitEdits();
            }

            else {
                // no step event found in sensor counter service, go ahead and reset

                recordEvent(MovesContract.Event.create("hwSteps", "no step events but sensor available, start service"));

                // reset the stored hardware step count and restart the counter service
                stepState.resetHardwareStepCount().commitEdits();
                // Restarts the counter service after the stored count is reset, so a later sample
                // can find a step event again.
                startService(new Intent(this, SimpleStepCounterService.class));
            }
        }
    }

    /**
     * A single event extra takes precedence over an array extra when both are present.
     */
    private void recordEventIntent(Intent intent) {
        if (intent.hasExtra(eventExtra)) {
            MovesContract.Event e = intent.getParcelableExtra(eventExtra);
            collectionManager.recordEvents(new MovesContract.Event[] { e });

        } else if (intent.hasExtra(eventArrayExtra)) {
            Parcelable[] parcels = intent.getParcelableArrayExtra(eventArrayExtra);
            collectionManager.recordEvents(MovesContract.Event.fromParcelables(parcels));

        } else {
            Logger.logWarning(TAG, "invoked with event intent that did not contain extra data to log");
        }
    }

    /**
     * The measured delay is only logged and is not used for sampling; the call also sets
     * sensorManager as a side effect.
     */
    private void calibrateSensors() {
        Logger.logDebug(TAG, "calibrating sensors");
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            SensorRateTester tester = new SensorRateTester(sensorManager, Sensor.TYPE_ACCELEROMETER);
            long delay = tester.measureDelay(20);
            Logger.logDebug(TAG, "tested delay is "+delay);

        } catch (Exception ex) {
            Logger.logError(TAG, "calibrating failed", ex);
            recordEvent(MovesContract.Event.error("calibrate-fail",
                    ex.getMessage(),
                    ex));
        }
    }

    /** A still placeholder in the motion track, now, as a quiet sample's batch gets. */
    private void writeMotionPlaceholder() {
        // A batch holding one zero-acceleration sample. Its timestamp is uptime converted to
        // nanoseconds, e.g. 5000 ms gives 5000000000, while its start time is elapsedRealtime, as
        // in initSensors.
        SampleBatch placeholder = new SampleBatch();
        placeholder.sampleStartTime = SystemClock.elapsedRealtime();
        placeholder.samples.add(new SensorSample(0f, 0f, 0f, SystemClock.uptimeMillis() * 1000000L));
        collectionManager.addMotionSample(placeholder);
    }

    private void recordEvent(MovesContract.Event event) {
        collectionManager.recordEvents(new MovesContract.Event[] { event });
    }

    private void handleLocation(Intent intent) {
        if (DEBUG) {
            Logger.logDebug(TAG, "handle location: "+intent);
        }

        // If the platform key is absent, the fused provider's extra key is tried; an intent with
        // neither is ignored without an event.
        Location l = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (l == null) {
            l = (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
        }
        if (l != null) {
            // ignore locations older than the collection start time
            long delta = l.getTime() - collectionManager.getCurrentCollection().startTime;
            if (delta < 0) {
                recordEvent(MovesContract.Event.error(
                        "location",
                        "location timestamp in past, delta: " + delta,
                        null));
                Logger.logWarning(TAG, "location is older than collection start time, ignored, delta: " + delta);
            }

            else {
                // if this location is accurate enough, mark it
                if (l.hasAccuracy() && l.getAccuracy() <= accuracyThreshold) {
                    stepState.markAccurateLocation();
                }

                // LocationRecord gets 10 in high-accuracy mode and 1000 in any other mode.
                int sanity = stepState.getMode() == AccuracyLevel.HIGH_ACCURACY ? 10 : 1000;

                // record the location
                collectionManager.addLocation(new LocationRecord(l, sanity));
            }
        }
    }

    private void recycleCollection(Intent intent) {
        if (DEBUG) {
            Logger.logDebug(TAG, "handleCollectionRecycle: " + Intents.toDebugString(intent));
        }

        // -1 is passed on when the intent carries no type.
        int type = intent.getIntExtra(valueExtra, -1);
        collectionManager.recycle(type);

        // log active providers
        try {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            boolean wifiOn = wifiManager.isWifiEnabled();

            JSONObject status = new JSONObject();
            status.put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            status.put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            status.put("wifi", wifiOn);

            // The status event holds JSON such as {"gps":true,"network":false,"wifi":true}.
            recordEvent(MovesContract.Event.location("status", status.toString()));

        } catch (JSONException ex) {
            Logger.logError(TAG, "JSON error", ex);
        }
    }


    /**
     * Runs at the start of every sampling run, so the rate, the counts and a new empty batch are
     * set fresh each time.
     */
    private void initSensors() {
        // initialize sensor parameters
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sampleRateHz = 20;
        sampleSeconds = 3;
        sensorDelayUs = 1000000 / sampleRateHz - 5000;
        expectedSampleCount = sampleSeconds * sampleRateHz;

        // prep sample
        motionSample = new SampleBatch();
        // The batch start time uses elapsedRealtime, while the loop's timeout uses uptimeMillis.
        motionSample.sampleStartTime = SystemClock.elapsedRealtime();
    }

    private void collectMotionSample() {
        initSensors();

        long startTime = SystemClock.uptimeMillis();

        // Collection may run up to twice the minimum sample time to account for missing events.
        // If the events still don't cover the sample duration, motion collection is considered
        // to have failed.
        final long minSampleTime = sampleSeconds * 1000;
        // 3000 ms minimum and 6000 ms maximum.
        final long maxSampleTime = minSampleTime * 2;
        sampleCount = 0;
        firstTimestampNanos = 0;
        lastMotionTimestampNanos = 0;
        // Set before registering, so the first callbacks after registration are accepted.
        sampling = true;
        sampleDurationNanos = minSampleTime * 1000000;

        long endTime;
        try {
            // A failed registration is only recorded. The loop then runs until timeout, because
            // the timestamps stay 0 and the span never reaches the duration.
            if (!sensorManager.registerListener(
                    this,
                    motionSensor,
                    sensorDelayUs)) {
                recordEvent(MovesContract.Event.error(
                        TAG,
                        "sensormanager registerlistener fail. Sensor:" + motionSensor + ", sensor delay:" + sensorDelayUs,
                        new IllegalStateException()));
            }

            // sleep for the minimum sample time
            Thread.sleep(minSampleTime);

            // wait until the received events cover the sample duration or the maximum time passes
            while (lastMotionTimestampNanos - firstTimestampNanos < sampleDurationNanos) {
                long totalTime = lastMotionTimestampNanos - firstTimestampNanos;
                long sleepMS = Math.min((sampleDurationNanos-totalTime)/1000000, 1000);
                Thread.sleep(sleepMS);

                // check if timed out
                if (SystemClock.uptimeMillis()-startTime > maxSampleTime) {
                    Logger.logWarning(TAG, "motion events did not cover expected sample time of (ms) "+minSampleTime+
                            " in max time (ms) "+maxSampleTime+", aborting");
                    recordEvent(MovesContract.Event.motion(
                            "timeout",
                            "time:" + (SystemClock.uptimeMillis() - startTime) + ", samples:" + sampleCount + ", mLastMotionTimestamp:" + lastMotionTimestampNanos + ", first:" + firstTimestampNanos));
                    break;
                }
            }
            endTime = SystemClock.uptimeMillis();

        } catch (InterruptedException ex) {
            // After an interruption the run still falls through to storing whatever samples
            // arrived.
            endTime = SystemClock.uptimeMillis();
            Logger.logError(TAG, "timeout before "+expectedSampleCount+"received", ex);
            recordEvent(MovesContract.Event.motion("error", "motion sampling interrupted"));

        } catch (RuntimeException ex) {
            recordEvent(MovesContract.Event.motion("error", "exception" + ex.toString()));
            // Rethrown after the finally block unregisters, so no batch is written and
            // handleIntent records the error.
            throw ex;

        } finally {
            // unregister listener to stop further onSensorChanged events
            synchronized (this) {
                sampling = false;
            }
            sensorManager.unregisterListener(this);
        }

        // process and store recently collected accelerometer samples
        writeMotionSample();

        // record attempted motion collection
        stepState.markMotionSample();

        // update periodic motion error counter
        if (sampleCount < expectedSampleCount) {
            String errorMessage = "expected "+expectedSampleCount+" but only received: "+sampleCount;

            // too few samples while moving, or almost no samples at all, count as a failure
            if ( (sampleCount < 32 && motionSample.deviation > 0.007) || sampleCount < 8) {
                stepState.incrementStepCount();

                // if the failure count exceeds 10, send an alert
                if (stepState.getStepCount() > 10) {
                    AlertManager.getInstance(this).addAlerts(Alert.trackingErrorAlert(this));
                    recordEvent(MovesContract.Event.motion("alert", errorMessage));
                    stepState.resetStepCount();
                }

                recordEvent(MovesContract.Event.motion("error", errorMessage));

            } else {
                stepState.decrementStepCount();
            }

            Logger.logWarning(TAG, errorMessage);

        } else {
            stepState.decrementStepCount();
        }

        if (DEBUG) {
            // output some diagnostic info
            float duration = (endTime - startTime) / 1000f;
            int rate = (int) (sampleCount / duration);
            // Converts the first event timestamp to milliseconds and subtracts the uptime start
            // time.
            long first = (firstTimestampNanos/1000000L) - startTime;

            // stats per block
            try {
                JSONObject stats = new JSONObject();
                stats.put("rate", rate);
                stats.put("delay", sensorDelayUs);
                stats.put("first", first);
                stats.put("events", sampleCount);
                stats.put("time", duration);
                String s = stats.toString();
                Logger.logDebug(TAG, "motion sample stats, seconds: " + duration + s);
                recordEvent(MovesContract.Event.motion("enter", s));
            } catch (JSONException ex) {
                Logger.logError(TAG, "writing motion stats to event failed", ex);
            }
        }
    }

    /**
     * computeStats must run first, because the movement check and the forwarded intent both read
     * the deviation it sets.
     */
    private void writeMotionSample() {
        try {
            // compute acceleration stats for the sample
            AccelerationStats.computeStats(motionSample);

            // if the sample shows movement
            if (motionSample.deviation > 0.007) {
                stepState.markRecentMovement();
            }
            else {
                stepState.clearRecentMovement();
            }

            // write the sample out to DB
            if (DEBUG)
                Logger.logDebug(TAG, "writing motion for collection: "+motionSample.collectionId);

            collectionManager.addMotionSample(motionSample);

            Intent i = MovesIntents.buildMotionIntent(motionSample.deviation);
            i.setClass(this, ManagerService.class); // explicit intent
            // Explicit target, so ManagerService receives the deviation under a wake lock after
            // the batch is stored.
            startWithWakeLock(this, i);

        } catch (Exception ex) {
            String message = "writing motion sample failed: " + ex;
            Logger.logError(TAG, message, ex);
            recordEvent(MovesContract.Event.motion("error", message));
        }
    }

    /*
     * >>>>>>>>>>>>>>>
     * SensorListener >>
     * <<<<<<<<<<<<<<<
     */

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (DEBUG)
            Logger.logDebug(TAG, "acceleration accuracy changed: "+ accuracy);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (!sampling)
            return;

        // event timestamps are in nanoseconds
        if (firstTimestampNanos == 0) {
            firstTimestampNanos = event.timestamp;
        }

        // ignore events not in timestamp order
        if (event.timestamp < lastMotionTimestampNanos) {
            if (DEBUG)
                Logger.logWarning(TAG, "Motion event not in time order: " + event.timestamp +
                        " < " + lastMotionTimestampNanos + ", discarding");

        } else {
            lastMotionTimestampNanos = event.timestamp;
            motionSample.samples.add(SensorSample.fromEvent(event));
            sampleCount++;
        }
    }

    /**
     * Hands a sampling intent from the job scheduler to this service under a wake lock.
     */
    public static void enqueueIntent(Context context, Intent intent) {
        // Uses the intent as given, so the caller must already have set this service as its
        // target.
        startWithWakeLock(context, intent);
    }

    /**
     * Receives the sampling and recycle alarms and passes them, with their extras, to this
     * service under a wake lock.
     */
    public static class AlarmReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the alarm intent with its action and extras, and retargets the copy at this
            // service.
            startWithWakeLock(context, new Intent(intent).setClass(context, CollectorService.class));
        }
    }

    /**
     * Forwards only location-changed broadcasts to this service, as a retargeted copy under a wake
     * lock; other broadcasts and null intents are ignored.
     */
    public static class LocationReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && locationChangedAction.equals(intent.getAction()))
                startWithWakeLock(context, new Intent(intent)
                        .setClass(context, CollectorService.class));
        }
    }
}
