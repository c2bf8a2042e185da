/*
 * Handles a location settings check. When the status can be resolved, it shows the resolution
 * dialog on the activity; otherwise, or if launching the dialog fails, it opens the system
 * location settings screen. The GoogleApiClient is disconnected after every path, so it must not
 * be reused afterwards.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.allalix.moves.log.Logger;

class LocationSettingsCallback implements ResultCallback {
	
	final PermissionActivity activity;
	final GoogleApiClient client;
	
	LocationSettingsCallback(PermissionActivity activity, GoogleApiClient client) {
		this.activity = activity;
		this.client = client;
	}
	
	@Override
	public void onResult(Result result) {
		// The cast assumes the pending result is a LocationSettingsResult; any other Result type
		// throws ClassCastException.
		handleResult((LocationSettingsResult) result);
	}
	
	public void handleResult(LocationSettingsResult settings) {
		final Status status = settings.getStatus();
		
		// try to show in-app dialog for location services
		boolean willStartIntent = true;
		if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
			try {
				// The user's choice returns to the activity's onActivityResult with request code
				// 1.
				status.startResolutionForResult(
					activity, 1);
			} catch (IntentSender.SendIntentException ex) {
				// failed to show the dialog, so fall back to the location settings
				Logger.logError(PermissionActivity.logTag, "Cannot launch location service dialog");
				willStartIntent = false;
			}
		} else {
			willStartIntent = false;
		}
		
		// Reached for any status other than RESOLUTION_REQUIRED, and also when the dialog could
		// not be started.
		if (!willStartIntent) {
			// fall back to the system location settings
			activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		
		// dispose the client
		client.disconnect();
	}
}
