/*
 * Tests of the alert bar on SummaryActivity. The setup puts every device condition the bar checks
 * into its good state, so each test changes only the condition it is about. After each change to
 * device state the test pauses and resumes the activity, and expects the bar to show the new state
 * when it resumes. The bar helper waits until the container is visible and returns the switcher's
 * current child. The text helper returns null for a hidden view, so a test can assert that the bar
 * shows no action button.
 */
package com.allalix.moves.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.ui.phone.PermissionActivity;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SummaryTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The alert bar over the summary: which alert shows when, its action, its close. */
public class AlertBarFragmentTest extends AppTestCase {

	@Before
	public void returningUserWithEverythingOn() throws Exception {
		// The test support registers the user before the permissions and providers are set, so
		// every test starts as a registered user.
		SummaryTestSupport.register(app);
		// All three permissions are granted up front, so a test denies one only when that denial
		// is what it checks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both location providers start enabled, so turning GPS off later is the only thing wrong
		// on the device.
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	/**
	 * Tracking is turned off before the activity opens, so the first bar shown is the tracking
	 * alert and its action is resume.
	 */
	@Test
	public void trackingOffIsShownAndResumedFromTheBar() throws Exception {
		ProfileStore.getInstance(app).setTrackingEnabled(false).commitChanges();
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, null);
		View bar = bar(controller.get());
		assertEquals(app.getString(R.string.m_alert_msg_tracking_off), text(bar, R.id.m_text));
		assertEquals(app.getString(R.string.m_alert_bar_action_resume), text(bar, R.id.m_action));

		// The wait passes only when tracking is on and the container is no longer visible, so a
		// bar that resumes tracking but stays on screen fails the test.
		bar.findViewById(R.id.m_action).performClick();
		waitFor("tracking on", () -> ProfileStore.getInstance(app).isTrackingEnabled()
				&& controller.get().findViewById(R.id.m_alertbar_container).getVisibility() != View.VISIBLE);
	}

	/**
	 * Every alert appears in one activity, in the order: none, GPS off, permission denied (which
	 * outranks GPS), then account reminder.
	 */
	@Test
	public void eachDeviceStateShowsItsAlertInOrderAndCloseIgnoresIt() throws Exception {
		// nothing wrong: no bar
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, null);
		// With nothing wrong the container is INVISIBLE, not GONE, and the later checks rely on
		// that exact value.
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.m_alertbar_container).getVisibility());

		// GPS off: 1003, which may be closed; closing keeps it away for the session
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The pause and resume make the activity check device state again after GPS is switched
		// off.
		controller.pause().resume();
		View bar = bar(controller.get());
		assertEquals(app.getString(R.string.m_alert_msg_gps_off), text(bar, R.id.m_text));
		bar.findViewById(R.id.m_close).performClick();
		waitFor("bar closed", () -> controller.get().findViewById(R.id.m_alertbar_container)
				.getVisibility() != View.VISIBLE);
		// GPS is still off here, so the bar staying INVISIBLE after a resume shows that the closed
		// alert is skipped for the rest of the session.
		controller.pause().resume();
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.m_alertbar_container).getVisibility());

		// a permission taken away comes first (priority 0); its action asks for it
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The denied permission shows even though the GPS alert was closed, because it has a
		// higher priority.
		controller.pause().resume();
		bar = bar(controller.get());
		assertEquals(app.getString(R.string.m_alert_msg_runtime_permission_off), text(bar, R.id.m_text));
		bar.findViewById(R.id.m_action).performClick();
		// The action starts the activity for a result, so the started-for-result queue holds it,
		// not the plain started-activity queue.
		Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());

		// a user of 7 days who has no account (as the account sync found) is reminded to create one; closing
		// stores the reminder
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Permission and GPS are restored so that the only remaining trigger is the account
		// reminder.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SummaryTestSupport.runService(app, com.allalix.moves.util.Intents.accountSyncRequestIntent(app));
		waitFor("credentials and profile synced", () -> ProfileStore.getInstance(app).getProfileFirstDate() != null);
		// The first date is set to now minus 8 × 86400000 ms (8 days), which puts the user past
		// the 7-day mark whatever the time of day.
		ProfileStore.getInstance(app).storeProfile(new org.json.JSONObject().put("firstDate",
				com.allalix.moves.util.DateHelper.formatDate(new java.util.Date(System.currentTimeMillis() - 8 * 86400000L))))
				.commitChanges();
		controller.pause().resume();
		bar = bar(controller.get());
		assertEquals(app.getString(R.string.m_alert_msg_account_create_reminder), text(bar, R.id.m_text));
		// The stored reminder time is 0 before closing and positive after it, so closing the bar
		// is what records it.
		assertEquals(0, CollectorPreferences.getInstance(app).getLastAccountReminder());
		bar.findViewById(R.id.m_close).performClick();
		assertTrue(CollectorPreferences.getInstance(app).getLastAccountReminder() > 0);
	}

	@Test
	public void campaignFromTheProfileShowsOnlyTheActionItHas() throws Exception {
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, null);
		// The campaign has only an id and text and no action, and it is stored after the activity
		// is already open.
		ProfileStore.getInstance(app).storeProfile(new org.json.JSONObject("{campaigns:[{id:'may',text:'Walk more in May'}]}"));
		View bar = bar(controller.get());
		assertEquals("Walk more in May", text(bar, R.id.m_text));
		// A null here means the action view is hidden, not that it is empty.
		assertEquals(null, text(bar, R.id.m_action));
	}

	/** The bar once it has slid in. */
	private static View bar(SummaryActivity activity) throws Exception {
		View container = activity.findViewById(R.id.m_alertbar_container);
		waitFor("the bar", () -> container.getVisibility() == View.VISIBLE);
		// The switcher can hold more than one bar view, so only its current child is read.
		return ((ViewSwitcher) activity.findViewById(R.id.m_alertbar_switcher)).getCurrentView();
	}

	private static String text(View bar, int id) {
		TextView view = (TextView) bar.findViewById(id);
		// Hidden views give null, so a test can tell a missing action apart from an empty label.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
