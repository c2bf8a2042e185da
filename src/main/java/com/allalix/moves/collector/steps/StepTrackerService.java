package com.allalix.moves.collector.steps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.detector.StepDetector;
import com.allalix.moves.detector.StepListener;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.provider.MovesContract.StepData;
import com.allalix.moves.util.Intents;

import java.util.ArrayList;

/**
 * Step tracking/counting service
 */
public class StepTrackerService extends Service implements StepListener {

    final static String TAG = Logger.tagFor(StepTrackerService.class);
    final static boolean DEBUG = DeepLinks.debugMode;

    /** Start the step tracking service */
    public final static String START_ACTION = AppConfig.actionKey("ACTION_START_STEPTRACKING");
    /** Stop the step tracking service */
    public final static String STOP_ACTION = AppConfig.actionKey("ACTION_STOP_STEPTRACKING");

    private StepHandler handler;
    private HandlerThread handlerThread;

    private CollectorPreferences stepStore;
    private ProfileStore settings;
    private LocalBroadcastManager broadcastManager;

    // whether this service is registered as listener at the detector
    private boolean registered;

    /** Pending steps count since segment start */
    private int pendingSteps;
    /** Pending secondary count reported by the detector since segment start */
    private int pendingSecondary;
    /** Start of the current step segment */
    private long segmentStart;

    /** Timestamp of the last detected steps */
    private long lastStepTime;

    private StepDetector detector;

    private ArrayList<StepData> pendingData;

    /**
     * The handler and pendingData exist before the close receiver is registered, because a close
     * broadcast flushes into pendingData.
     */
    @Override
    public void onCreate() {
        if (DEBUG) Logger.logDebug(TAG, "onCreate");
        super.onCreate();
        this.settings = ProfileStore.getInstance(this);
        this.stepStore = CollectorPreferences.getInstance(this);

        // create handler for start/stop intents
        // low priority, we'd lik to stay cool and not disturb other stuff
        handlerThread = new HandlerThread("StepTracker", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Start and stop messages are handled on this background thread, not on the main thread.
        handler = new StepHandler(this, handlerThread.getLooper());

        // this is for listening to close events broadcasting!
        this.broadcastManager = LocalBroadcastManager.getInstance(StepTrackerService.this);
        this.pendingData = new ArrayList<>();

        this.detector = StepDetector.getInstance(this);
        broadcastManager.registerReceiver(flushReceiver,
                new IntentFilter(CollectionManager.CLOSE_COLLECTION_ACTION));
        // report the detector's type
        dispatchEvent(Event.component("stepDetector", detector.getType()));
    }

    /**
     * Unregistering first stops step callbacks into this service before the receiver and handler
     * thread are torn down.
     */
    @Override
    public void onDestroy() {
        if (DEBUG) Logger.logDebug(TAG, "onDestroy");
        // important is to un-register detector!
        unregisterDetector();
        broadcastManager.unregisterReceiver(flushReceiver);
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Logger.logDebug(TAG, "onStartCommand "+ Intents.toDebugString(intent));
        // check if collector still enabled (will self stop when not)
        if (settings.isTrackingDisabled()) {
            if (DEBUG) Logger.logDebug(TAG, "collector already disabled, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }

        // distinguish intents on action and populate to handler
        String action = intent.getAction();
        // A start cancels any delayed stop, so a quick restart keeps the current segment going.
        if (START_ACTION.equals(action)) {
            // make sure we have no pending stop
            handler.removeMessages(StepHandler.WHAT_STOP);
            handler.sendEmptyMessage(StepHandler.WHAT_START);
        } else if (STOP_ACTION.equals(action)) {
            // schedule a stopper
            handler.sendEmptyMessageDelayed(StepHandler.WHAT_STOP, settings.getIdleTimeoutMs());
        } else {
            Logger.logWarning(TAG, "unknown intent: "+ action);
        }

        // we want to be restarted with the last intent redelivered
        return START_REDELIVER_INTENT;
    }


    /**
     * Sends a single event to the collection manager.
     */
    final void dispatchEvent(Event e) {
        CollectionManager dispatcher = CollectionManager.getInstance(this);
        dispatcher.addEvents(new Event[]{e});
    }


    /**
     * Counterpart to stop motion, start the tracker
     */
    final void startMotion() {
        // Does nothing while registered, so repeated starts neither reset the counters nor send
        // duplicate motion events.
        if (!registered) {
            if (DEBUG) Logger.logDebug(TAG, "Starting motion for step tracking");
            dispatchEvent(Event.motion(true));
            // first init, then go
            long now = System.currentTimeMillis();

            segmentStart = now;
            pendingSteps = 0;
            pendingSecondary = 0;
            // Zero marks that no step has been seen yet; saveStepSegment relies on it.
            lastStepTime = 0;
            registerDetector();
        }
    }

    /**
     * Unregistering before flushing means no callback adds steps after the final segment is saved;
     * the motion-off event follows the flush.
     */
    final void stopMotion() {
        if (DEBUG) Logger.logDebug(TAG, "Stopping motion for step tracking");
        // go with unregistering, then time stop event
        unregisterDetector();

        // flush pending steps, the timestamp ending the segment is now
        flushSteps();

        dispatchEvent(Event.motion(false));
        CollectionManager.getInstance(this).scheduleCloseCollection();
    }

    private void registerDetector() {
        if (!registered) {
            detector.registerListener(this);
            registered = true;
        } else {
            Logger.logWarning(TAG, "trying to register already registered listener");
        }
    }

    private void unregisterDetector() {
        if (registered && detector != null) {
                detector.unregisterListener(this);
            registered = false;
        } else Logger.logWarning(TAG, "trying to unregister not registered listener, detector: "+ detector);
    }

    /**
     * Steps detected call back.
     *
     * @param steps steps reported by detector
     * @param total count added to the cached steps
     * @param timestamp event timestamp
     */
    @Override
    public void onStepsDetected(int steps, int total, long timestamp) {
        // total goes to the persistent cache and the secondary count, and steps go to the step
        // count.
        if (DEBUG) Logger.logDebug(TAG, "onStepsDetected ");
        int cached = this.stepStore.getCachedSteps();
        cached += total;
        this.stepStore.setCachedSteps(cached);
        this.broadcastManager.sendBroadcast(MovesIntents.buildStepIntent(steps, total));

        long now = System.currentTimeMillis();
        long elapsedSegment = now - this.segmentStart;
        // check if we want to flush this on a 10 seconds boundary
        boolean segmentCompleted = elapsedSegment > 1000*10;
        // tell steps to memory store
        if (segmentCompleted) {
            saveStepSegment(segmentStart, now, pendingSteps, pendingSecondary);
            pendingSteps = steps;
            pendingSecondary = total;
        } else {
            pendingSteps += steps;
            pendingSecondary += total;
        }
        // This is set after saving, so a closed segment's step part ends at the previous callback.
        lastStepTime = now;
    }

    /**
     * Called from stopMotion and on close collection broadcasts. It ends the segment now and
     * starts the next one from now.
     */
    final void flushSteps() {
        // we use current time, segment creation merges a short gap after the last step time
        long now = System.currentTimeMillis();
        saveStepSegment(segmentStart, now, pendingSteps, pendingSecondary);
        // reset pending
        pendingSteps = 0;
        pendingSecondary = 0;
    }

    /**
     * Splits segmentStart..segmentEnd into a step part ending at lastStepTime and a zero-step part
     * after it. With start 0, last step 9,000 and end 12,000, steps cover 0–9,000 and 9,000–12,000
     * is unknown. With the last step at 10,500, the 1,500 ms gap is under 2 s, so steps cover
     * 0–12,000.
     */
    private synchronized void saveStepSegment(long segmentStart, long segmentEnd, int steps, int secondary) {
        long stepDuration;
        long unknownDuration;
        // a last step from an earlier segment counts as no step in this one
        if (this.lastStepTime >= segmentStart) {
            stepDuration = this.lastStepTime - segmentStart;
            unknownDuration = segmentEnd - this.lastStepTime;
            // less than two seconds of unknown time on segment end is included into step duration
            if (unknownDuration < 2000) {
                stepDuration = segmentEnd - segmentStart;
                unknownDuration = 0;
            }
        } else {
            // With no step yet the whole span is unknown, and lastStepTime moves to segmentStart
            // so the unknown record starts there.
            stepDuration = 0;
            unknownDuration = segmentEnd - segmentStart;
            this.lastStepTime = segmentStart;
        }
        // A span without steps adds no step record.
        if (steps > 0) {
            if (DEBUG) Logger.logDebug(TAG, "Step duration "+ stepDuration /1000+ " steps "+ steps);
            pendingData.add(new StepData(
                    detector.getType(), segmentStart, segmentStart +stepDuration, steps, secondary));
        }
        if (unknownDuration > 0) {
            if (DEBUG) Logger.logDebug(TAG, "No step duration "+ unknownDuration /1000);
            pendingData.add(new StepData(detector.getType(), this.lastStepTime, segmentEnd, 0, 0));
        }

        // flush pending data to the collector
        flushPending();
        // The next segment starts where this one ended, so segments stay contiguous.
        this.segmentStart = segmentEnd;
    }


    /**
     * Hands over a copy, so clearing pendingData does not empty the list the collection manager
     * received.
     */
    private void flushPending() {
        if (!pendingData.isEmpty()) {
            CollectionManager.getInstance(this)
                    .addStepData(new ArrayList<>(pendingData));
            pendingData.clear();
        }
    }

    private final BroadcastReceiver flushReceiver = new FlushReceiver(this);

}
