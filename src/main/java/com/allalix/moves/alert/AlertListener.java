package com.allalix.moves.alert;

/**
 * Listener interface for new Alerts available in the queue
 * 
 *
 */
public interface AlertListener {
	
	/**
	 * Callback for when the alerts in the queue have changed.
	 */
	public void onAlertsReceived();
}
