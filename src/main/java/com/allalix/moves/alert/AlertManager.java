package com.allalix.moves.alert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

/**
 * Priority queue for Alerts.
 *
 */
public abstract class AlertManager {

	private final static String TAG = Logger.tagFor(AlertManager.class);
	private static final boolean DEBUG = DeepLinks.debugMode;	

	AlertListener listener;
	/** Set when a notification could not be delivered because no listener was set */
	boolean pending;
	
	/**
	 * Lazily created on first getInstance and dropped by reset; each new instance starts with an
	 * empty queue, no listener and pending false.
	 */
	private static AlertManager instance;
	
	/**
	 * Returns the queue instance
	 * @param context The context
	 * @return The instance
	 */
	public static AlertManager getInstance(Context context) {
		// Locking on the class means concurrent first calls still build only one AlertQueue.
		synchronized(AlertManager.class) {
			if (instance == null) {
				instance = new AlertQueue(context);
			}
			return instance;
		}
	}

	/**
	 * clears singleton
	 */
	public static void reset() {
		synchronized(AlertManager.class) {
			// Does not touch the old instance, so its queued alerts, listener and any already
			// posted NotifyTask stay with that object.
			instance = null;
		}
	}

	/** Handler for sending {@link AlertListener#onAlertsReceived()} to listener on UI thread */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Sets the AlertListener, passing pending notifications to it if requested.
	 * @param l The listener
	 * @param notifyIfPending If true, a pending notification is scheduled for the new listener
	 */
	public final void setListener(AlertListener l, boolean notifyIfPending) {
		listener = l;
		// If a NotifyTask ran while no listener was set, pending is true; passing true replays
		// that one notification to the new listener.
		if (notifyIfPending && pending) {
			scheduleNotify();
		}
	}
	
	public final void clearListener(AlertListener l) {
		if (listener == l) {
			listener = null;
		}
	}
	
	/** Sends {@link AlertListener#onAlertsReceived()} to listener on UI thread */
	protected void scheduleNotify() {
		// Posting to the main looper means onAlertsReceived always runs on the UI thread,
		// whichever thread changed the queue.
		handler.post(new NotifyTask(this));
	}
	
	/**
	 * Adds alerts to the queue.
	 * @param alerts The alerts
	 */
	public abstract void addAlerts(Alert... alerts);
	
	/**
	 * Removes the Alert with the specified id from the queue if it is there.  If ignore == true,
	 * the id is also added to an ignore list - requests to add any Alerts with this id will be
	 * ignored until a call to clearIgnored().
	 * @param id The id of the Alert to remove from the queue.
	 * @param ignore If true, ignore any future requests to add Alerts with this id
	 */
	public abstract boolean removeAlert(int id, boolean ignore);
	
	/**
	 * Gets the next alert in the queue
	 */
	public abstract Alert getNextAlert();

	/**
	 * Resets the ignored alert ids.  
	 */
	public abstract void clearIgnored();

}
