package com.allalix.moves.collector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.sensor.SampleBatch;
import com.allalix.moves.collector.sensor.SampleWriter;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.provider.LocationRecord;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.provider.MovesContract.StepData;
import com.allalix.moves.provider.TimestampedZone;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The store of collected data. Data is gathered into a collection: a row in the collection table
 * (state 10 while open, 20 once closed and ready for upload) with data rows for events, motion
 * samples, locations, steps, hardware steps and time zones. Callers post their data; the work
 * runs on one background thread through {@link CollectionHandler}, in the order it was posted.
 * Events are written at once; motion samples, locations, steps and time zones are buffered and
 * written when the collection closes, or when release() is called.
 */
public class CollectionManager {

	public static final boolean DEBUG = DeepLinks.debugMode;
	public static final String TAG = Logger.tagFor(CollectionManager.class);

	/** Local broadcast delivered before a collection is closed, so the step tracker's pending steps go into it. */
	public static final String CLOSE_COLLECTION_ACTION = AppConfig.actionKey("ACTION_CLOSE_COLLECTION");
	/** Local broadcast sent after a new collection was opened. */
	public static final String ACTION_COLLECTION_CREATED = AppConfig.actionKey("ACTION_COLLECTION_CREATED");

	/** Longest wait of flush() for the posted work to be done. */
	static final long defaultFlushTimeoutMs = 20000L;

	private static CollectionManager instance;

	private final Context context;
	private final HandlerThread thread;
	private final CollectionHandler handler;
	private final SampleWriter sampleWriter;

	/** Whether data is accepted; set only on the handler thread (message 4). */
	volatile boolean enabled;
	/** The open collection, or null; set only on the handler thread. */
	volatile Collection currentCollection;

	// buffers, written when the collection closes
	ArrayList<LocationRecord> locations;
	ArrayList<StepData> steps;
	ArrayList<StepData> aggregatedSteps;
	ArrayList<TimestampedZone> zones;

	/** The collection the buffers were filled for; null after they were written at a close. */
	private Collection bufferedCollection;
	private boolean restored;

	private CollectionManager(Context context) {
		this.context = context.getApplicationContext();
		this.sampleWriter = new SampleWriter(this.context.getContentResolver());
		// the collector's own switch decides whether data is accepted until it is set explicitly
		this.enabled = ProfileStore.getInstance(this.context).isTrackingEnabled();

		thread = new HandlerThread("CollectionManager", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		handler = new CollectionHandler(this);

		// first work on the thread: take over a collection left open by an earlier process
		handler.sendMessage(handler.obtainMessage(3));
	}

	public static synchronized CollectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new CollectionManager(context);
		}
		return instance;
	}

	Context getContext() {
		return context;
	}

	Looper getLooper() {
		return thread.getLooper();
	}

	/*
	 * Public API, callable from any thread.
	 */

	/**
	 * Starts or stops accepting data for the collector. Starting opens a collection; stopping
	 * closes the open one. With wait the call returns once that is done.
	 */
	public CollectionManager setRunning(boolean running, boolean wait) {
		if (DEBUG) Logger.logDebug(TAG, "setRunning: " + running);
		setCollecting(running, wait);
		return this;
	}

	/**
	 * Enables or disables collection. Disabling closes the open collection; enabling opens one.
	 * With wait the call returns once that is done.
	 */
	public void setCollecting(boolean collecting, boolean wait) {
		if (!collecting) {
			flushSteps();
		}
		handler.sendMessage(handler.obtainMessage(4, Boolean.valueOf(collecting)));
		if (wait) {
			flush();
		} else {
			handler.sendMessage(handler.obtainMessage(3));
		}
	}

	/**
	 * Deletes all stored collection data and forgets the open collection.
	 */
	public CollectionManager reset() {
		handler.sendMessage(handler.obtainMessage(5));
		return this;
	}

	public CollectionManager addEvents(Event... events) {
		if (events != null && events.length > 0) {
			handler.sendMessage(handler.obtainMessage(10, events));
		}
		return this;
	}

	/**
	 * Adds the events and waits until they are written.
	 */
	public void recordEvents(Event[] events) {
		addEvents(events);
		flush();
	}

	public void addLocation(LocationRecord location) {
		handler.sendMessage(handler.obtainMessage(11, location));
	}

	/**
	 * Steps from the software step tracker ("STP" rows).
	 */
	public void addStepData(List<StepData> stepData) {
		handler.sendMessage(handler.obtainMessage(12, stepData));
	}

	/**
	 * One step record; aggregated records are hardware step counter totals ("HWS" rows), the
	 * others go with the software steps ("STP" rows).
	 */
	public void addStepData(StepData stepData, boolean aggregated) {
		handler.sendMessage(handler.obtainMessage(aggregated ? 14 : 12, stepData));
	}

	public void addMotionSample(SampleBatch batch) {
		handler.sendMessage(handler.obtainMessage(13, batch));
	}

	/**
	 * Records a time zone change ("TZ" rows).
	 */
	public void addTimezone(TimestampedZone zone) {
		handler.sendMessage(handler.obtainMessage(15, zone));
	}

	/**
	 * Closes the open collection and opens a new one. The reason is recorded with the new
	 * collection.
	 */
	public void recycle(int reason) {
		if (DEBUG) Logger.logDebug(TAG, "recycle, reason: " + reason);
		flushSteps();
		handler.sendMessage(handler.obtainMessage(1, reason, 0));
	}

	/**
	 * Closes the open collection, so it can be uploaded; while collecting, a new one is opened
	 * right after.
	 */
	public void scheduleCloseCollection() {
		flushSteps();
		handler.sendMessage(handler.obtainMessage(2));
		handler.sendMessage(handler.obtainMessage(3));
	}

	/** The step tracker hands in its pending steps now, ahead of the close that follows. */
	private void flushSteps() {
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(CLOSE_COLLECTION_ACTION));
	}

	/**
	 * The open collection. While collecting and none is open, one is opened first; the result is
	 * null only when not collecting, or when called on the collection thread itself.
	 */
	public Collection getCurrentCollection() {
		Collection collection = currentCollection;
		if (collection == null && enabled) {
			flush();
			collection = currentCollection;
		}
		return collection;
	}

	/**
	 * Waits until all work posted before this call is done.
	 */
	public void flush() {
		flush(defaultFlushTimeoutMs);
	}

	/**
	 * Waits at most timeoutMs until all work posted before this call is done.
	 */
	public void flush(long timeoutMs) {
		ResultHolder holder = new ResultHolder();
		handler.sendMessage(handler.obtainMessage(3, holder));
		// on the collection thread itself the work cannot run while waiting
		if (Looper.myLooper() != handler.getLooper()) {
			try {
				if (!holder.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
					Logger.logWarning(TAG, "flush timed out after " + timeoutMs + " ms");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Called by components going away: the buffered data of the open collection is written to
	 * the database without closing it, so it survives the process.
	 */
	public void release() {
		ResultHolder holder = new ResultHolder();
		holder.payload = Boolean.TRUE;
		handler.sendMessage(handler.obtainMessage(3, holder));
	}

	/*
	 * Work on the collection thread, called by CollectionHandler.
	 */

	/**
	 * Message 3. Takes over an open collection left by an earlier process, writes the buffers
	 * when asked to (payload TRUE), and makes sure a collection is open while collecting.
	 */
	void sync(Object request) {
		if (!restored) {
			restored = true;
			restoreOpenCollection();
		}
		if (Boolean.TRUE.equals(request) && currentCollection != null) {
			writeBuffers(currentCollection);
		}
		if (enabled && currentCollection == null) {
			startCollection(-1);
		}
	}

	/**
	 * Opens a new collection and announces it.
	 */
	void startCollection(int reason) {
		if (bufferedCollection != null) {
			// the collection these buffers belonged to was deleted without being closed
			discardBuffers();
		}

		Collection collection = new Collection(UUID.randomUUID().toString(),
				System.currentTimeMillis(), SystemClock.uptimeMillis(), SystemClock.elapsedRealtime());
		CollectionTable.insertOpen(context.getContentResolver(), collection.cid,
				collection.startTime, collection.startUptime, collection.startRealtime);
		currentCollection = collection;
		bufferedCollection = collection;

		if (DEBUG) Logger.logDebug(TAG, "opened collection: " + collection + ", reason: " + reason);
		writeEvents(new Event[] { Event.create("collection", "open, reason: " + reason) });

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_COLLECTION_CREATED));
	}

	/**
	 * Writes the buffered data and the motion samples of the open collection, stores its event
	 * time range, moves it to the closed state and announces that.
	 */
	void closeCollection() {
		Collection collection = currentCollection;
		if (collection == null) {
			if (bufferedCollection != null) {
				discardBuffers();
			}
			return;
		}

		writeBuffers(collection);

		ContentResolver resolver = context.getContentResolver();
		long first = collection.firstEventTime > 0 ? collection.firstEventTime : collection.startTime;
		long last = Math.max(System.currentTimeMillis(), first);
		CollectionTable.updateEvents(resolver, CollectionTable.buildUri(collection.cid), first, last);
		CollectionTable.closeOpen(resolver);

		currentCollection = null;
		bufferedCollection = null;
		if (DEBUG) Logger.logDebug(TAG, "closed collection: " + collection);
	}

	/**
	 * Collection was switched off: the open collection is closed.
	 */
	void stopCollecting() {
		closeCollection();
	}

	void writeEvents(Event[] events) {
		Collection collection = openCollection();
		ArrayList<Event> list = new ArrayList<Event>(events.length);
		for (Event event : events) {
			if (event != null) {
				list.add(event);
			}
		}
		try {
			DataUris.insertEvents(context.getContentResolver(), collection.cid, list);
		} catch (Exception e) {
			Logger.logError(TAG, "writing events failed", e);
		}
	}

	void writeSamples(SampleBatch batch) {
		Collection collection = openCollection();
		batch.collectionId = collection.cid;
		batch.collectionStartTime = collection.startRealtime;
		try {
			sampleWriter.write(batch);
			collection.markEvent(collection.startTime + (batch.sampleStartTime - collection.startRealtime));
		} catch (Exception e) {
			Logger.logError(TAG, "writing motion sample failed", e);
			writeEvents(new Event[] { Event.create("collection", "writing motion sample failed: " + e.getMessage(), e) });
		}
	}

	void addZone(TimestampedZone zone) {
		if (zones == null) {
			zones = new ArrayList<TimestampedZone>();
		}
		zones.add(zone);
	}

	/*
	 * Internals, on the collection thread.
	 */

	private Collection openCollection() {
		if (currentCollection == null) {
			startCollection(-1);
		}
		return currentCollection;
	}

	/**
	 * Writes the buffered locations, steps, hardware steps, time zones and motion samples as rows
	 * of the given collection and empties the buffers.
	 */
	private void writeBuffers(Collection collection) {
		ContentResolver resolver = context.getContentResolver();
		try {
			if (locations != null && !locations.isEmpty()) {
				for (LocationRecord record : locations) {
					collection.markEvent(record.location.getTime());
				}
				DataUris.insertLocations(resolver, collection.cid, locations);
			}
			if (steps != null && !steps.isEmpty()) {
				for (StepData data : steps) {
					collection.markEvent(data.fromTime);
				}
				DataUris.insertSteps(resolver, collection.cid, steps);
			}
			if (aggregatedSteps != null && !aggregatedSteps.isEmpty()) {
				for (StepData data : aggregatedSteps) {
					collection.markEvent(data.fromTime);
				}
				DataUris.insertHardwareSteps(resolver, collection.cid, aggregatedSteps);
			}
			if (zones != null && !zones.isEmpty()) {
				DataUris.insertTimezones(resolver, collection.cid, zones);
			}
			if (!sampleWriter.isBufferEmpty()) {
				sampleWriter.flush();
			}
		} catch (Exception e) {
			Logger.logError(TAG, "writing collection data failed", e);
			writeEvents(new Event[] { Event.create("collection", "writing collection data failed: " + e.getMessage(), e) });
		} finally {
			locations = null;
			steps = null;
			aggregatedSteps = null;
			zones = null;
		}
	}

	private void discardBuffers() {
		if (DEBUG) Logger.logDebug(TAG, "discarding data of a deleted collection");
		locations = null;
		steps = null;
		aggregatedSteps = null;
		zones = null;
		sampleWriter.reset();
		bufferedCollection = null;
	}

	/**
	 * A collection still open in the database was left by an earlier process. It is taken over
	 * when it was opened since the last boot; otherwise its boot-clock times are void and it is
	 * closed.
	 */
	private void restoreOpenCollection() {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CollectionTable.openUri, CollectionColumns.columns, null, null, "opened_at DESC");
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				Collection collection = new Collection(cursor.getString(0), cursor.getLong(1),
						cursor.getLong(2), cursor.getLong(3));
				collection.firstEventTime = cursor.isNull(4) ? 0 : cursor.getLong(4);
				long now = System.currentTimeMillis();
				long realtime = SystemClock.elapsedRealtime();
				if (collection.startRealtime <= realtime && collection.startTime >= now - realtime && collection.startTime <= now) {
					if (DEBUG) Logger.logDebug(TAG, "taking over open collection: " + collection);
					currentCollection = collection;
					bufferedCollection = collection;
				} else {
					if (DEBUG) Logger.logDebug(TAG, "closing collection open since before boot: " + collection);
					long first = collection.firstEventTime > 0 ? collection.firstEventTime : collection.startTime;
					CollectionTable.updateEvents(resolver, CollectionTable.buildUri(collection.cid), first, Math.max(now, first));
					CollectionTable.closeOpen(resolver);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * One collection: its id and the time it was opened on the wall clock, the uptime clock and
	 * the boot clock (elapsedRealtime, the clock motion samples are timed on).
	 */
	public static class Collection implements Parcelable {

		public static final Parcelable.Creator CREATOR = new CollectionCreator();

		public final String cid;
		/** Wall-clock open time, ms. */
		public final long startTime;
		public final long startUptime;
		public final long startRealtime;
		/**
		 * Wall-clock time of the earliest collected data (samples, locations, steps; events do not
		 * count), 0 while there is none.
		 */
		public long firstEventTime;

		Collection(String cid, long startTime, long startUptime, long startRealtime) {
			this.cid = cid;
			this.startTime = startTime;
			this.startUptime = startUptime;
			this.startRealtime = startRealtime;
		}

		public Collection(Parcel in) {
			this.cid = in.readString();
			this.startTime = in.readLong();
			this.startUptime = in.readLong();
			this.startRealtime = in.readLong();
			this.firstEventTime = in.readLong();
		}

		void markEvent(long time) {
			if (time > 0 && (firstEventTime == 0 || time < firstEventTime)) {
				firstEventTime = time;
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(cid);
			dest.writeLong(startTime);
			dest.writeLong(startUptime);
			dest.writeLong(startRealtime);
			dest.writeLong(firstEventTime);
		}

		@Override
		public String toString() {
			return "{cid: " + cid + ", startTime: " + startTime + ", startRealtime: " + startRealtime + "}";
		}
	}
}
