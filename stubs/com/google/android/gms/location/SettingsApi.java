// Stand-in for com.google.android.gms.location.SettingsApi (Google Play services client library,
// play-services-location), reached as LocationServices.SettingsApi. Answers from the platform providers: each
// request needs the provider that FusedLocationProviderApi would use for its priority (no-power requests need
// none) to be enabled. If one is off the status is RESOLUTION_REQUIRED, and its resolution opens the system
// location settings; if the device lacks the provider altogether it is SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

	SettingsApi() {
	}

	public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
			LocationSettingsRequest request) {
		Context context = client.getContext();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		int code = LocationSettingsStatusCodes.SUCCESS;
		for (LocationRequest locationRequest : request.getLocationRequests()) {
			String needed = neededProvider(locationRequest.getPriority());
			if (needed == null) {
				continue;
			}
			if (locationManager == null || !locationManager.getAllProviders().contains(needed)) {
				code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
				break;
			}
			if (!locationManager.isProviderEnabled(needed)) {
				code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
			}
		}
		Status status;
		if (code == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent resolution = PendingIntent.getActivity(context, 0,
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), flags);
			status = new Status(code, "Location settings need a change", resolution);
		} else {
			status = new Status(code);
		}
		return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
	}

	private static String neededProvider(int priority) {
		switch (priority) {
		case LocationRequest.PRIORITY_HIGH_ACCURACY:
			return LocationManager.GPS_PROVIDER;
		case LocationRequest.PRIORITY_NO_POWER:
			return null;
		default:
			return LocationManager.NETWORK_PROVIDER;
		}
	}
}
