/*
 * Registers the device, then starts the account sync service through the run helper with one
 * intent per step. Each test prepares backend or local state first, then polls with waitFor, since
 * the work finishes off the test thread. Results are read from the profile store, from the
 * requests the backend recorded, from started services and scheduled alarms, and from shared
 * preferences.
 */
package com.allalix.moves.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.util.Intents;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import backend.BackendServer;

/** Account background sync of credentials, profile, history and apps. */
public class AccountSyncServiceTest extends AppTestCase {

	@Before
	public void registerDevice() throws Exception {
		DataTestSupport.register(app);
	}

	@Test
	public void credentialsAndProfileArePulledAndPushed() throws Exception {
		// A random address keeps accounts from different runs apart.
		String email = "sync-" + UUID.randomUUID() + "@example.com";
		ApiClientProvider.getAccountApi(app).createAccount(email, "secret12");
		// Marks the local profile dirty so the sync has a change to push.
		ProfileStore.getInstance(app).markProfileDirty().commitChanges();
		// Requests seen so far; paths(before) then lists only those made by the syncs below.
		int before = backend.getRequests().size();

		run(Intents.accountSyncIntent(app));
		waitFor("the account e-mail", () -> email.equals(ProfileStore.getInstance(app).getAccountEmail()));
		// The wait after the periodic run ends once the dirty flag is cleared. A PUT and a GET of
		// the profile are then expected among the new requests.
		run(Intents.accountSyncPeriodicIntent(app));
		waitFor("the profile pulled", () -> !ProfileStore.getInstance(app).isProfileDirty());

		List<String> sent = paths(before);
		assertTrue(sent.toString(), sent.contains("PUT /api/v1/user/profile"));
		assertTrue(sent.toString(), sent.contains("GET /api/v1/user/profile"));
	}

	@Test
	public void historySyncStartsASyncPerMissingDayAndSchedulesTheNext() throws Exception {
		// Steps are uploaded for the day two days back and yesterday gets a stored placeholder, so
		// of the last three days only today and that first day have no row.
		LocalDate first = LocalDate.now().minusDays(2);
		long noon = first.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		DataTestSupport.uploadSteps(app, noon, noon + 60000, 50);
		DailySummaryTable.insertPlaceholder(app.getContentResolver(), LocalDate.now().minusDays(1)
				.format(DateTimeFormatter.BASIC_ISO_DATE), System.currentTimeMillis());

		run(Intents.accountSyncRequestIntent(app));
		// Two summary syncs are expected, today's first and then the older day.
		List<Intent> syncs = DataTestSupport.waitForStarted(app, SummarySyncService.class, 2);
		// today and the first day are missing; yesterday is stored
		assertEquals(DailySummaryTable.buildUri(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)), syncs.get(0).getData());
		assertEquals(DailySummaryTable.buildUri(first.format(DateTimeFormatter.BASIC_ISO_DATE)), syncs.get(1).getData());
		// The default is true, so the assertion fails unless the service set the extra to false
		// for history syncs.
		assertFalse(syncs.get(0).getBooleanExtra(SummarySyncService.EXTRA_UPDATE_RECORDS, true));
		AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// The next history sync is scheduled as an alarm, and its PendingIntent's saved intent
		// carries the history action.
		waitFor("the next history sync", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		Intent next = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AccountSyncService.actionSyncHistory, next.getAction());

		// once nothing is missing, the records of yesterday are brought up to date
		for (Intent sync : syncs) {
			// Fills in a row for every synced date so the next request finds no day missing.
			DailySummaryTable.insertPlaceholder(app.getContentResolver(), DailySummaryTable.dateOf(sync.getData()), 1);
		}
		run(Intents.accountSyncRequestIntent(app));
		// With nothing missing, the request starts a records update for the yesterday alias URI
		// instead.
		Intent records = DataTestSupport.waitForStarted(app, ActivityNotificationService.class, 1).get(0);
		assertEquals(ActivityNotificationService.updateRecordsAction, records.getAction());
		assertEquals(DailySummaryTable.yesterdayUri(), records.getData());
	}

	@Test
	public void connectedAppsAreStored() throws Exception {
		String clientId = "client-" + UUID.randomUUID();
		// Registers a third-party client under a random id so the stored apps can be matched to
		// it.
		backend.registerClient(clientId, "Run Log", "Runners Ltd", "https://runlog.example/cb");
		// the user approves the app's PIN in the app
		ApiClientProvider.getAccountApi(app).removeToken(backend.requestPin(clientId, "activity location"));

		run(new Intent(AccountSyncService.actionSyncApps, null, app, AccountSyncService.class));
		// The empty-string default lets contains run before anything is stored.
		waitFor("the stored apps", () -> app.getSharedPreferences("apps", 0).getString("apps", "").contains("Run Log"));
		String stored = app.getSharedPreferences("apps", 0).getString("apps", "");
		assertTrue(stored, stored.contains(clientId));
	}

	private void run(Intent intent) {
		// Creates the service and delivers one start with flags 0 and start id 1.
		Robolectric.buildService(AccountSyncService.class, intent).create().startCommand(0, 1);
	}

	private List<String> paths(int from) {
		List<BackendServer.Request> requests = backend.getRequests();
		List<String> paths = new ArrayList<String>();
		// Begins at from, the request count taken before the action under test.
		for (BackendServer.Request request : requests.subList(from, requests.size())) {
			paths.add(request.method + " " + request.path);
		}
		return paths;
	}
}
