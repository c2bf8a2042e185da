/*
 * Checks the two kinds of request PermissionActivity handles, each started through its Intents
 * factory: turning the location service on, and asking for runtime permissions. For location, the
 * activity either starts the system location settings for a result or opens them directly, and it
 * finishes with RESULT_OK once GPS is on when the user comes back. For permissions, it forwards
 * the request and finishes with the user's answer. The shadow LocationManager sets the GPS
 * provider state before and between the steps, so the activity sees what a user would leave
 * behind.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.util.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The location-service and runtime-permission requests the alert bar sends. */
public class PermissionActivityTest extends AppTestCase {

	@Test
	public void locationOffAsksToTurnItOnAndReportsIt() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the activity opens the location settings as a request for a result.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class,
				Intents.locationPermissionIntent(app)).setup();
		PermissionActivity activity = controller.get();
		ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no location dialog", dialog);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, dialog.intent.getAction());
		assertEquals(1, dialog.requestCode);

		// the user turns location on and comes back
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is switched on before the result arrives, so the activity's check on return finds it
		// enabled and answers OK.
		shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void runtimePermissionsAreRequestedAndTheAnswerReturned() {
		String[] wanted = { Manifest.permission.ACCESS_FINE_LOCATION };
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
				Intents.runtimePermissionIntent(app, wanted)).setup().get();
		// The shadow records the permission request, and its request code is handed back in the
		// answer below.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(wanted[0], request.requestedPermissions[0]);

		// The test calls the callback itself, as the system would; a denial finishes the activity
		// with RESULT_CANCELED.
		activity.onRequestPermissionsResult(request.requestCode, wanted, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void locationSettingsOpenedDirectlyReportOnReturn() {
		// without a dialog to resolve (the check needs none) the system settings open; back from them with
		// location on is a yes
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is already on here, so the settings are started without asking for a result.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class,
				Intents.locationPermissionIntent(app)).setup();
		// The intent is taken with getNextStartedActivity, not the for-result variant, because
		// this start expects no result.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
		// Going out to settings and coming back is played as a full lifecycle round trip. No
		// result is delivered here, so the OK answer comes from this return alone.
		controller.pause().stop().restart().start().resume();
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
	}
}
