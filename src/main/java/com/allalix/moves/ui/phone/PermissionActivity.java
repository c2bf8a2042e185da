package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.allalix.moves.AppConfig;
import com.allalix.moves.log.Logger;

/**
 * A screen without a view of its own that asks the user for what tracking needs, then finishes
 * with RESULT_OK when it was given, else RESULT_CANCELED. requestExtra "location_service" asks to
 * turn location on (the Play services dialog, else the system location settings);
 * "runtime_permission" asks for the permissions listed in permissionsExtra.
 */
public class PermissionActivity extends Activity {

	public static final String requestExtra = AppConfig.extraKey("EXTRA_PERMISSION_REQUEST");
	public static final String permissionsExtra = AppConfig.extraKey("EXTRA_PERMISSIONS");

	static final String logTag = Logger.tagFor(PermissionActivity.class);

	/** Request code of the location dialog, as LocationSettingsCallback starts it. */
	private static final int REQUEST_LOCATION_RESOLUTION = 1;

	/** Request code of the runtime permission request. */
	private static final int REQUEST_PERMISSIONS = 2;

	/**
	 * True once this screen has been left for another one (the system location settings); coming
	 * back then ends it.
	 */
	private boolean leftForSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the request is already under way.
		if (savedInstanceState != null) {
			leftForSettings = savedInstanceState.getBoolean("leftForSettings");
			return;
		}

		if (isLocationRequest()) {
			checkLocationSettings();
		} else if ("runtime_permission".equals(getIntent().getStringExtra(requestExtra))) {
			String[] permissions = getIntent().getStringArrayExtra(permissionsExtra);
			if (permissions == null || permissions.length == 0) {
				Logger.logWarning(logTag, "no permissions to request");
				finishWith(RESULT_CANCELED);
			} else {
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
			}
		} else {
			Logger.logError(logTag, "unknown permission request: " + getIntent().getStringExtra(requestExtra));
			finishWith(RESULT_CANCELED);
		}
	}

	/**
	 * Checks whether location is on for accurate tracking; LocationSettingsCallback shows the
	 * dialog that turns it on, or opens the system settings.
	 */
	private void checkLocationSettings() {
		GoogleApiClient client = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
		client.connect();
		LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
				.addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
				.build();
		LocationServices.SettingsApi.checkLocationSettings(client, settingsRequest)
				.setResultCallback(new LocationSettingsCallback(this, client));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("leftForSettings", leftForSettings);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only the location request leaves for another screen (the location dialog or settings).
		if (!isFinishing() && isLocationRequest()) {
			leftForSettings = true;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the system location settings (or the location dialog): the result is whether
		// location is on now.
		if (leftForSettings) {
			finishWith(isLocationEnabled() ? RESULT_OK : RESULT_CANCELED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOCATION_RESOLUTION) {
			finishWith(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS) {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			finishWith(granted ? RESULT_OK : RESULT_CANCELED);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private boolean isLocationRequest() {
		return "location_service".equals(getIntent().getStringExtra(requestExtra));
	}

	private boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void finishWith(int resultCode) {
		setResult(resultCode);
		finish();
	}

}
