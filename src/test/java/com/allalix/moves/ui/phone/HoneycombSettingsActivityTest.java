/*
 * Robolectric tests change the settings screen's preferences and check the ProfileStore values,
 * the service intents, the alarms and the activities this causes. open() builds the activity and
 * idles the main looper so that its PreferencesFragment is attached. click() performs a preference
 * click and idles again so that the effects of the click have run. startedServices() drains the
 * application's queue of started services, so each call returns only what was started since the
 * previous call. Each test destroys its controller at the end.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.ManagerService;
import com.allalix.moves.ui.PreferencesFragment;
import com.allalix.moves.util.Intents;

/** The settings screen and what its preferences change and start. */
public class HoneycombSettingsActivityTest extends AppTestCase {

	@Test
	public void switchesTrackingOffAndOnAndOpensTheAccountAndPages() {
		ActivityController<HoneycombSettingsActivity> controller = open();
		PreferencesFragment settings = fragment(controller);
		ProfileStore profile = ProfileStore.getInstance(app);

		CheckBoxPreference tracking = (CheckBoxPreference)settings.findPreference("trackingEnabled");
		// Tracking starts out enabled.
		assertTrue(tracking.isChecked());
		// The result is discarded on purpose: this clears the services started while the screen
		// opened, so the next check sees only the stop intent.
		startedServices();
		click(settings, tracking);
		assertFalse(tracking.isChecked());
		assertFalse(profile.isTrackingEnabled());
		List<String> stopped = startedServices();
		assertTrue(stopped.toString(), stopped.contains(ManagerService.stateStop));
		click(settings, tracking);
		assertTrue(profile.isTrackingEnabled());
		List<String> started = startedServices();
		assertTrue(started.toString(), started.contains(ManagerService.stateStart));
		// units are kept with the rest of the app's settings
		CheckBoxPreference metric = (CheckBoxPreference)settings.findPreference("metricSystem");
		boolean wasMetric = metric.isChecked();
		click(settings, metric);
		// The new metric setting is read back from ProfileStore, so the preference is stored
		// together with the profile.
		assertEquals(!wasMetric, profile.getMetricSystem().booleanValue());

		// No account is signed in during this test, so the account preference shows the no-account
		// title.
		assertEquals(app.getString(R.string.m_preferences_account_no_account_title),
				settings.findPreference("account").getTitle().toString());
		click(settings, settings.findPreference("account"));
		assertEquals(AccountStatusActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		click(settings, settings.findPreference("info.privacy"));
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
		// The privacy page is opened in SimpleWebViewActivity, with its URL as the intent data and
		// its title in EXTRA_TITLE.
		assertEquals(app.getString(R.string.m_url_privacy), page.getDataString());
		assertEquals(app.getString(R.string.m_activity_title_privacy), page.getStringExtra(Intent.EXTRA_TITLE));
		controller.pause().stop().destroy();
	}

	@Test
	public void theDailyNotificationSwitchSchedulesAndCancelsIt() {
		ActivityController<HoneycombSettingsActivity> controller = open();
		PreferencesFragment settings = fragment(controller);
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		CheckBoxPreference daily = (CheckBoxPreference)settings.findPreference("notifications.daily");

		boolean wasOn = daily.isChecked();
		click(settings, daily);
		// The looper is advanced by 300 ms so that delayed work queued by the switch runs before
		// the alarms are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Turning the switch on leaves one scheduled alarm and turning it off leaves none. wasOn
		// decides which of the two comes first.
		assertEquals(wasOn ? 0 : 1, shadowOf(alarms).getScheduledAlarms().size());
		click(settings, daily);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(wasOn ? 1 : 0, shadowOf(alarms).getScheduledAlarms().size());
		controller.pause().stop().destroy();
	}

	@Test
	public void aChangedProfileIsSyncedWhenLeaving() {
		ActivityController<HoneycombSettingsActivity> controller = open();
		click(fragment(controller), fragment(controller).findPreference("metricSystem"));
		// The services started so far are drained so that the next started service read is the one
		// caused by pause().
		startedServices();

		controller.pause();
		// Pausing after a profile change starts the periodic account sync service; only the
		// components are compared.
		assertEquals(Intents.accountSyncPeriodicIntent(app).getComponent(), shadowOf(app).getNextStartedService().getComponent());
		controller.stop().destroy();
	}

	/** The actions of the services started since the last call. */
	private List<String> startedServices() {
		List<String> actions = new ArrayList<String>();
		// Each getNextStartedService call removes one intent, and the loop ends when the queue
		// returns null.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			actions.add(service.getAction());
		}
		return actions;
	}

	private ActivityController<HoneycombSettingsActivity> open() {
		ActivityController<HoneycombSettingsActivity> controller = Robolectric
				.buildActivity(HoneycombSettingsActivity.class, Intents.settingsIntent(app)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static PreferencesFragment fragment(ActivityController<HoneycombSettingsActivity> controller) {
		// The fragment is looked up through the framework getFragmentManager, not the support one,
		// in the activity's android.R.id.content container.
		return (PreferencesFragment)controller.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void click(PreferencesFragment settings, Preference preference) {
		// performClick with the preference screen runs the same click handling the screen would
		// run when tapped.
		preference.performClick(settings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
