/*
 * Keeps pending alerts in a priority queue so the lowest priority number, then the earliest
 * creation time, comes out first. Adds and removals lock on the queue, match alerts by id, honour
 * a set of ignored ids, and post one listener notification per call that changes the queue.
 */
package com.allalix.moves.alert;

import android.content.Context;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.HashSet;
import java.util.concurrent.PriorityBlockingQueue;

public class AlertQueue extends AlertManager {

	private final static String TAG = Logger.tagFor(AlertQueue.class);
	private static final boolean DEBUG = DeepLinks.debugMode;
	
	/**
	 * Ordering comes from Alert.compareTo; for example a tracking-off alert (priority 1) sits
	 * ahead of a wifi-off alert (priority 7).
	 */
	private final PriorityBlockingQueue<Alert> queue = new PriorityBlockingQueue<Alert>();
	
	private final HashSet<Integer> ignoredIds = new HashSet<Integer>();

	AlertQueue(Context context) {
	}
	
	@Override
	public Alert getNextAlert() {
		// Peeks without removing, so the same alert is returned until removeAlert drops it.
		final Alert next = queue.peek();
		
		if (DEBUG) { Logger.logDebug(TAG, "getNextAlert, next: " + next + ", all: " + queue);  }
		
		if (next != null) {
			return next;
		} else {
			return null;
		}
	}

	@Override
	public void addAlerts(Alert... alerts) {

		boolean modified = false;
		
		synchronized (queue) {
			for (Alert a : alerts) {
				
				// skip alerts that are ignored or already in the queue
				if (ignoredIds.contains(a.id) || containsId(a.id)) {
					if (DEBUG) { Logger.logDebug(TAG, "alert already added or ignored: " + a + ", ignored: " + ignoredIds); }
					continue;
				}
				
				// Because containsId scans the live queue, a second alert with the same id in one
				// call is also skipped.
				queue.add(a);
				modified = true;
			}
			
			// notify any listeners if any alerts were added
			if (modified) {
				Logger.logDebug(TAG, "alerts added, notifying listeners");
				scheduleNotify();
			}
			
		}		
	}
	
	private boolean containsId(int id) {
		return findById(id) != null;
	}
	
	private Alert findById(int id) {
		for (Alert a : queue) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	@Override
	public boolean removeAlert(int id, boolean ignore) {
		if (DEBUG) { Logger.logDebug(TAG, "remove id: " + id); }
		
		boolean modified = false;
		
		synchronized (queue) {
					
			if (ignore) {
				// The id is ignored from now on even when no matching alert is queued.
				ignoredIds.add(id);
			}

			final Alert a = findById(id);
			if (a != null) {
				queue.remove(a);
				modified = true;
			}

			// notify any listeners if any alerts were removed
			if (modified) {
				Logger.logDebug(TAG, "alerts cancelled, notifying listeners");
				scheduleNotify();
			} else {
				if (DEBUG) { Logger.logWarning(TAG, "no such alerts to remove: " + id + ", do have: " + queue); }
			}
		}
		return modified;
	}
	
	@Override
	public void clearIgnored() {
		synchronized (queue) {
			ignoredIds.clear();
		}
	}
	
}
