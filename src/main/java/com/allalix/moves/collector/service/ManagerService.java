package com.allalix.moves.collector.service;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.util.Intents;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Manages data collection through a state machine.  This class instantiates a data collection
 * state machine and transfers control to it, using a semaphore to allow the state machine to
 * signal its completion.
 */
public class ManagerService extends WakeLockIntentService {
    public static final String
            stateStart = AppConfig.actionKey("STATE_START"),
            stateTimeout = AppConfig.actionKey("STATE_TIMEOUT"),
            stateStop = AppConfig.actionKey("STATE_STOP"),
            activityRecognizedAction = AppConfig.actionKey("ACTION_ACTIVITY_RECOGNIZED");

    static final boolean DEBUG = DeepLinks.debugMode;
    static final String TAG = Logger.tagFor(ManagerService.class);
    static int retryLimit = 10;
    static int retryDelay = 1;
    static int waitTimeoutSeconds = 1 * 60;

    Semaphore workSemaphore;
    Semaphore clientSemaphore;

    CollectorScheduler app;
    ProfileStore settings;
    CollectorPreferences state;

    private MovesStateMachine handler;

    // events queued for writing when the service is destroyed
    ArrayList<MovesContract.Event> pendingEvents = new ArrayList<>();

    // google services client
    GoogleApiClient locationClient;

    public ManagerService() {
        super(ManagerService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG)
            Logger.logDebug(TAG, "onCreate");
        app = CollectorScheduler.create(this);
        settings = app.getSettings();
        state = app.getCollectorState();
        // Starts with no permits. handleIntent blocks on it until the state machine releases one
        // after finishing the work it was given.
        workSemaphore = new Semaphore(0);
        // A single permit guards locationClient. Whoever acquires it must make sure a release
        // happens on every path, sometimes in a different method.
        clientSemaphore = new Semaphore(1);

        // construct and start the state machine
        handler = new ManagerHandler(this, Looper.myLooper());
        handler.start();
    }

    @Override
    public void onDestroy() {
        if (DEBUG)
            Logger.logDebug(TAG, "onDestroy");

        // Stop the state machine before writing pendingEvents. Events queued by queueEvent are
        // persisted only here, when the service is destroyed.
        handler.halt();

        // write any pending events
        CollectorScheduler.recordEvents(this, pendingEvents);

        super.onDestroy();
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (DEBUG)
            Logger.logDebug(TAG, "onHandleIntentWakeLocked "+action);

        // A start request does nothing, but the location client is still disconnected at the end.
        if (stateStart.equals(action)) {
            // a start request needs no state machine work
        }

        // handle state stop command
        else if (stateStop.equals(action)) {
            if (DEBUG)
                Logger.logDebug(TAG, "Stopping sm");
            // Stop is handled before the tracking-disabled check, so the machine can always be
            // exited.
            handler.exit();
        }

        else if (settings.isTrackingDisabled()) {
            Logger.logError(TAG, "collector disabled but intent delivered to ManagerService: "+
                    Intents.toDebugString(intent));
        }

        // normal routing for all other intents
        else {

            state.swapSampleTimestamp();

            // invoke the state machine synchronously
            try {
                // A timeout re-enters the current state. Every other action is passed to the
                // machine as a message carrying the intent.
                if (stateTimeout.equals(action))
                    handler.enter();
                else
                    handler.sendMessage(handler.obtainMessage(0, intent));

                // deliver control
                handler.sendMessage(handler.obtainMessage(Integer.MIN_VALUE));

                try {
                    if (DEBUG)
                        Logger.logDebug(TAG, "waiting for sm to complete work");
                    // Waits with no time limit. If the state machine never releases a permit, this
                    // handler thread stays blocked.
                    workSemaphore.acquire();

                } catch (InterruptedException ex) {
                    Logger.logWarning(TAG, "interrupted while waiting sm to complete");
                }

            } catch (Exception ex) {
                Logger.logError(TAG, "unhandled error", ex);
                CollectorScheduler.reportException(ex);
                queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));
            }
        }

        // try clean up the google services client
        if (DEBUG)
            Logger.logDebug(TAG, "sm completed, disconnecting");
        // Runs after every intent. It waits on clientSemaphore, so a connect or request still in
        // progress finishes before the client is dropped.
        disconnectLocationClient();

        if (DEBUG)
            Logger.logDebug(TAG, "onHandleIntentWakeLocked "+action+" returning");
    }

    private void buildLocationClient(LocationClientListener listener) {
        // One listener handles both the connection and the failure callbacks, and carries the
        // request parameters.
        locationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(listener)
                .build();
    }

    void queueEvent(MovesContract.Event event) {
        pendingEvents.add(event);
    }

    // google client - activity recognition

    /**
     * Get a PendingIntent that delivers activity recognition updates to this service.
     */
    private PendingIntent activityRecognitionIntent() {
        // Request code 0 and an identical intent mean removeActivityUpdates matches the
        // PendingIntent that was registered. FLAG_UPDATE_CURRENT replaces the extras and keeps the
        // match.
        return PendingIntent.getService(
                this,
                0,
                new Intent(activityRecognizedAction, null, this, ManagerService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startActivityRecognition(long interval) {
        if (locationClient != null && locationClient.isConnected())
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                    locationClient, interval, activityRecognitionIntent());
        else
            Logger.logWarning(TAG, "Starting activity recognition updates, but activity recognition client not connected!");
    }

    public void stopActivityRecognition() {
        if (DEBUG)
            Logger.logDebug(TAG, "Stopping activity recognition updates");

        if (locationClient != null && locationClient.isConnected())
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                    locationClient, activityRecognitionIntent());
        else
            Logger.logWarning(TAG, "Stopping activity recognition updates, but activity recognition client not connected!");
    }

    // google client - location

    private void disconnectLocationClient() {
        try {
            // An interrupted acquire returns without touching the client, so locationClient can
            // stay set for the next intent.
            clientSemaphore.acquire();

        } catch (Exception ex) {
            CollectorScheduler.reportException(ex);
            queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));
            Logger.logError(TAG, "disconnectLocationClient interrupted!", ex);
            return;
        }

        try {
            if (locationClient != null) {
                if (locationClient.isConnecting() || locationClient.isConnected()) {
                    if (DEBUG)
                        Logger.logDebug(TAG, "Disconnecting location client");
                    locationClient.disconnect();
                } else {
                    Logger.logWarning(TAG, "Disconnecting location client, but not connected");
                }
            }
            // Always cleared, even when not connected, so the next request builds a new client.
            locationClient = null;

        } finally {
            clientSemaphore.release();
        }
    }

    /**
     * Get a PendingIntent that sends location updates to CollectorService.
     */
    private PendingIntent locationPendingIntent() {
        // Requesting and removing must use an equal PendingIntent, so both go through this method.
        return PendingIntent.getService(
                this,
                0,
                new Intent(CollectorService.locationChangedAction, null, this, CollectorService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends a request to the location client to start updates, then releases the client semaphore.
     */
    final void startLocationUpdates(int priority, long interval, long fastest, float distance, long duration) {
        try {
            if (DEBUG)
                Logger.logDebug(TAG, "Location client connected, starting updates, priority " + priority +
                        " interval " + interval / 1000 + " fastest " + fastest + " duration " + duration / 1000);

            // M requires permission check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Returning here still releases the permit in finally, but no updates are
                // requested.
                return;
            }

            // Build a location request for the specified priority and update periods
            LocationRequest locationRequest = LocationRequest.create()

                    // set fastest update interval
                    .setFastestInterval(fastest)

                    // set interval between updates, in milliseconds
                    .setInterval(interval)

                    // set minimum displacement
                    .setSmallestDisplacement(distance)

                    // set priority to request
                    .setPriority(priority);

            // set a duration if a positive one was supplied, otherwise run indefinitely
            if (duration > 0)
                locationRequest.setExpirationDuration(duration);

            // on KitKat, cancel any existing location pending intent
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                locationPendingIntent().cancel();

            // Send the request
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    locationClient,
                    locationRequest,
                    locationPendingIntent());

            // track updates started
            if (DEBUG) {
                queueEvent(MovesContract.Event.location("start",
                        "prio " + priority +
                                " interval " + interval / 1000 +
                                " fastest " + fastest / 1000 +
                                " duration " + duration / 1000));
            }

        } catch (Exception ex) {
            CollectorScheduler.reportException(ex);
            queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));

        } finally {
            // This releases the permit taken by requestLocationUpdates, or by whoever called this
            // method.
            clientSemaphore.release();
        }
    }

    /**
     * Stops receiving location updates, then releases the client semaphore.
     */
    final void removeLocationUpdates() {
        try {
            if (DEBUG)
                Logger.logDebug(TAG, "Location client connected, stopping updates");

            // remove location updates
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    locationClient, locationPendingIntent());

            // track updates stopped
            if (DEBUG)
                queueEvent(MovesContract.Event.location("stop", null));

        } catch (Exception ex) {
            CollectorScheduler.reportException(ex);
            queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));

        } finally {
            // This releases the permit taken by stopLocationUpdates.
            clientSemaphore.release();
        }
    }

    /*
     * Location updates
     */

    /** Common update method. */
    private void requestLocationUpdates(int priority, long interval, long fastest, float distance, long duration) {
        // acquire the client semaphore before touching the client
        try {
            // The permit is held from here until one of the branches below, or a method they call,
            // releases it.
            clientSemaphore.acquire();

        } catch (Exception ex) {
            CollectorScheduler.reportException(ex);
            queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));
            Logger.logError(TAG, "startLocationUpdates interrupted!", ex);
            return;
        }

        if (DEBUG)
            Logger.logDebug(TAG, "Requesting locations with "+priority+" priority, interval "+interval/1000+
                    " duration "+duration/1000);

        // if there's no client...
        if (locationClient == null) {
            try {
                // create a listener carrying the request parameters
                LocationClientListener listener = new LocationClientListener(
                        this,
                        priority,
                        interval,
                        fastest,
                        distance,
                        duration);

                // build client
                if (DEBUG)
                    Logger.logDebug(TAG, "Connecting location client");
                buildLocationClient(listener);
                // A successful connect call does not release the permit here. It stays held, and
                // startLocationUpdates releases it in its finally.
                locationClient.connect();

            } catch (Exception ex) {
                CollectorScheduler.reportException(ex);
                queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));
                // This releases the permit only when building or connecting the client throws.
                clientSemaphore.release();
            }
        }

        // client already connected, start updates directly
        else if (locationClient.isConnected())
            startLocationUpdates(priority, interval, fastest, distance, duration);

        else {
            // client exists but is not connected, log and release the semaphore
            Logger.logWarning(TAG, "Requesting location updates, but location client not connected!");
            queueEvent(MovesContract.Event.location("error", "requesting locations with priority "+priority+" interval "+interval/1000+
            " but not connected"));
            // The client is still connecting or has failed. The request is dropped and recorded as
            // an error event.
            clientSemaphore.release();
        }
    }

    /**
     * Stops receiving location updates.
     */
    public void stopLocationUpdates() {
        try {
            clientSemaphore.acquire();

        } catch (Exception ex) {
            CollectorScheduler.reportException(ex);
            queueEvent(MovesContract.Event.error("service", "unhandler error in manager service", ex));
            Logger.logError(TAG, "stopLocationUpdates interrupted!", ex);
            return;
        }

        if (DEBUG)
            Logger.logDebug(TAG, "Stopping location updates");

        if (locationClient != null && locationClient.isConnected()) {
            // removeLocationUpdates releases the permit acquired above.
            removeLocationUpdates();
        }
        else if (locationClient == null) {
            // This instance has no client: the updates were requested by an earlier one. A client
            // is connected to remove them; its onConnected releases the permit.
            LocationClientListener listener = new LocationClientListener(this, 0, 0, 0, 0.0f, 0);
            listener.removeOnConnect = true;
            try {
                buildLocationClient(listener);
                locationClient.connect();
            } catch (Exception ex) {
                CollectorScheduler.reportException(ex);
                clientSemaphore.release();
            }
        }
        else {
            Logger.logError(TAG, "Stopping location updates, but location client not connected!");
            clientSemaphore.release();
        }
    }

    /**
     * @param interval   Milliseconds between location updates.
     * @param fastest    Fastest rate location updates should be delivered, in milliseconds.
     * @param duration   Duration in milliseconds for which to run updates.
     */
    public void requestNoPowerLocations(long interval, long fastest, float distance, long duration) {
        if (DEBUG)
            Logger.logDebug(TAG, "Requesting no power locations");
        requestLocationUpdates(LocationRequest.PRIORITY_NO_POWER, interval, fastest, distance, duration);
    }

    /**
     * @param interval   Milliseconds between location updates.
     * @param fastest    Fastest rate location updates should be delivered, in milliseconds.
     * @param duration   Duration in milliseconds for which to run updates.
     */
    public void requestLowAccuracyLocations(long interval, long fastest, float distance, long duration) {
        if (DEBUG)
            Logger.logDebug(TAG, "Requesting low accuracy locations");
        requestLocationUpdates(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, interval, fastest, distance, duration);
    }

    /**
     * @param interval   Milliseconds between location updates.
     * @param fastest    Fastest rate location updates should be delivered, in milliseconds.
     * @param duration   Duration in milliseconds for which to run updates.
     */
    public void requestHighAccuracyLocations(long interval, long fastest, float distance, long duration) {
        if (DEBUG)
            Logger.logDebug(TAG, "Requesting high accuracy locations");
        requestLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY, interval, fastest, distance, duration);
    }

    /**
     * Receives the state timeout alarm and passes it to this service under a wake lock.
     */
    public static class AlarmReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            startWithWakeLock(context, new Intent(intent).setClass(context, ManagerService.class));
        }
    }
}
