/*
 * Callbacks for the manager's Google Play services location client connection. A successful
 * connect either starts location updates with the request values captured at construction or, when
 * removeOnConnect is set, removes updates. Suspension and failure drop the manager's client
 * reference and queue error events. The null-client branch and the failure branch release
 * manager.clientSemaphore.
 */
package com.allalix.moves.collector.service;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;

class LocationClientListener implements 
		ConnectionCallbacks,
		OnConnectionFailedListener {
	
	final ManagerService manager;
	private int priority;
	private long intervalMs;
	private long fastestIntervalMs;
	private float smallestDisplacement;
	private long expirationMs;
	/**
	 * Package-visible so the manager can turn a pending connection into a removal; starts false.
	 */
	boolean removeOnConnect;
	
	LocationClientListener(
			ManagerService manager,
			int priority,
			long intervalMs,
			long fastestIntervalMs, 
			float smallestDisplacement,
			long expirationMs) {

		this.manager = manager;
		this.priority = priority;
		this.intervalMs = intervalMs;
		this.fastestIntervalMs = fastestIntervalMs;
		this.smallestDisplacement = smallestDisplacement;
		this.expirationMs = expirationMs;
		this.removeOnConnect = false;
	}

	@Override
	public void onConnected(Bundle connectionHint) {		
		if (ManagerService.DEBUG) 
			Logger.logDebug(ManagerService.TAG, "Location client connected");
		// The manager may have cleared its client reference, for example on suspension, before
		// this callback runs, so the reference is checked before use.
		if(manager.locationClient != null) {
			// With removeOnConnect set, connecting removes updates instead of starting them.
			if(removeOnConnect) {
				manager.removeLocationUpdates();
			} else
				manager.startLocationUpdates(
					priority,
					intervalMs,
					fastestIntervalMs,
					smallestDisplacement,
					expirationMs);
		} else {
			// No request is made on this branch, so the permit is given back here.
			manager.clientSemaphore.release();		 
			Logger.logError(ManagerService.TAG, "Location client null!");
			manager.queueEvent(MovesContract.Event.location("error", 
					"connected but no location client"));
		}
	}    

	@Override
	public void onConnectionSuspended(int cause) {			
		// With the reference gone, a later onConnected takes the error branch unless the manager
		// assigns a new client.
		manager.locationClient = null;
		manager.queueEvent(MovesContract.Event.location("error", 
			"suspended"));
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The error code and any resolution PendingIntent are gathered into a bundle that is only
		// logged when debugging.
		int errorCode = result.getErrorCode();
		Bundle params = new Bundle();
		params.putInt("ALERT_PARAMETER_ERRORCODE", errorCode);
		if(result.hasResolution())
			params.putParcelable("ALERT_PARAMETER_PENDINGINTENT", 
					result.getResolution());
		String type = null;
		if(ManagerService.DEBUG) {
			Logger.logDebug(ManagerService.TAG, 
					"MovesAlert " + type + " parameters " + params);
		}	
		Logger.logError(ManagerService.TAG, "Location client connection failed");
		manager.queueEvent(MovesContract.Event.location("error", 
			"connection failed, error code: " + errorCode));
		manager.locationClient = null;
		// the permit held since the connect was requested
		manager.clientSemaphore.release();
	}
}
