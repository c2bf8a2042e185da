package com.allalix.moves.collector.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DataUris;

import java.util.concurrent.atomic.AtomicReference;

/** What the collector tests share: tracking on with a fresh collection, background runs, DB reads. */
public final class CollectorTestSupport {

	private CollectorTestSupport() {
	}

	/** Tracking switched on and an empty store with one open collection; returns the manager. */
	public static CollectionManager freshCollection(Context context) {
		ProfileStore.getInstance(context).setTrackingEnabled(true).commitChanges();
		CollectionManager manager = CollectionManager.getInstance(context);
		manager.reset();
		manager.setCollecting(true, true);
		manager.getCurrentCollection();
		return manager;
	}

	/** Runs the work on another thread (as a service's worker would) while idling the main looper. */
	public static void runInBackground(final ThrowingRunnable work) throws Exception {
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (Throwable t) {
					failure.set(t);
				}
			}
		});
		thread.start();
		long end = System.currentTimeMillis() + 20000;
		while (thread.isAlive()) {
			assertTrue("background work did not finish", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			thread.join(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (failure.get() instanceof Exception) {
			throw (Exception) failure.get();
		} else if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
	}

	/** Data rows of one collection and type ("MOV", "LOC", "EVT", "STP", "HWS", "TZ"), as text. */
	public static String rows(Context context, String cid, String dataType) {
		Cursor cursor = context.getContentResolver().query(DataUris.CONTENT_URI, new String[] { "data" },
				"collection_id=? AND data_type=?", new String[] { cid, dataType }, "_id ASC");
		StringBuilder text = new StringBuilder();
		try {
			while (cursor.moveToNext()) {
				text.append(new String(cursor.getBlob(0))).append('\n');
			}
		} finally {
			cursor.close();
		}
		return text.toString();
	}

	/** Number of data rows of one collection and type. */
	public static int rowCount(Context context, String cid, String dataType) {
		Cursor cursor = context.getContentResolver().query(DataUris.CONTENT_URI, new String[] { "data" },
				"collection_id=? AND data_type=?", new String[] { cid, dataType }, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** The state of a collection: 10 open, 20 closed, -1 when there is no such row. */
	public static int collectionState(Context context, String cid) {
		Cursor cursor = context.getContentResolver().query(CollectionTable.contentUri, new String[] { "state" },
				"cid=?", new String[] { cid }, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}
}
