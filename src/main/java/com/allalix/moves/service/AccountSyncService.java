/*
 * Runs account work on the IntentService worker thread, one intent at a time, picking a routine by
 * intent action: refresh credentials, sync the profile, fetch app sessions, or fill in missing
 * daily-summary history. History sync runs only after credentials and profile sync. It then starts
 * summary syncs for missing days and reschedules itself by alarm, doubling the interval each time,
 * until no days are missing or the interval passes its cap. The account, collection and profile
 * helpers are created in onCreate and shared by all routines. Exceptions from the routines are
 * caught in onHandleIntent and turned into recorded events or an account reset, not rethrown.
 */
package com.allalix.moves.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.allalix.moves.AccountManager;
import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.appinfo.CollectionStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract.Event;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.Intents;

import java.io.IOException;
import java.util.ArrayList;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSyncService extends IntentService {


	public static final String actionSyncHistory = AppConfig.actionKey("ACTION_SYNC_HISTORY");
	public static final String actionSyncApps = AppConfig.actionKey("ACTION_SYNC_APPS");
	public static final String actionSyncCredentials = AppConfig.actionKey("ACTION_SYNC_CREDENTIALS");
	public static final String actionSyncProfile = AppConfig.actionKey("ACTION_SYNC_PROFILE");

	private static final boolean debugEnabled = DeepLinks.debugMode;

	/**
	 * Holds the interval in milliseconds of the alarm that delivered this intent;
	 * scheduleHistorySync doubles it.
	 */
	private static final String extraInterval = AppConfig.extraKey("EXTRA_INTERVAL");

	private static final String tag = Logger.tagFor(AccountSyncService.class);


	private ProfileStore settings;
	private AccountManager deviceRegistration;
	private CollectionManager collectionManager;


	public AccountSyncService() {
		super(tag);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		deviceRegistration = AccountManager.create(this);
		collectionManager = CollectionManager.getInstance(this);
		settings = ProfileStore.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the getInstance call in onCreate.
		collectionManager.release();
		super.onDestroy();
	}


	/**
	 * Gets the client from ApiClientProvider on every call; it is not kept in a field.
	 */
	private AccountApi serverClient() {
		return ApiClientProvider.getAccountApi(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		String action = intent.getAction();

		// Without a network the intent is dropped, and for history sync no next alarm is
		// scheduled.
		if (!DeviceInfo.isNetworkAvailable(this)) {
			Logger.logWarning(tag, "no connectivity, cannot handle action: " + action);
			return;
		}

		try {
			if (debugEnabled) Logger.logDebug(tag, "processing account action: " + action);

			if (actionSyncCredentials.equals(action)) {
				syncCredentials();
			}
			else if (actionSyncProfile.equals(action)) {
				syncProfile();
			}
			else if (actionSyncApps.equals(action)) {
				syncApps();
			}
			else if (actionSyncHistory.equals(action)) {
				// sync and schedule next history sync
				if (syncCredentials() && syncProfile()) {
					// The && short-circuits: credentials are refreshed first, and the profile
					// syncs only if that returned true. syncProfile always returns true, so the
					// result of syncCredentials decides whether history runs.
					syncHistory(intent);
				}
				else {
					Logger.logWarning(tag, "could not sync user history, credentials or profile missing");
				}
			}
			else {
				Logger.logError(tag, "unknown action: " + action);
			}
		}
		catch (JSONException e) {
			// JSON parse failures from any routine become an error event.
			collectionManager.recordEvents(new Event[]{Event.error("parsing json failed", e)});
		}
		catch (OutdatedVersionException e) {
			// An outdated app version clears the stored account instead of recording an event.
			deviceRegistration.clearAccount();
		}
		catch (Exception e) {
			// Any other exception, including IOException from the server calls, is recorded as a
			// service event naming the action.
			collectionManager.recordEvents(new Event[]{Event.create("service", "unexpected error while executing action " + action + " in " + AccountSyncService.class.getSimpleName(), e)});
		}
	}

	
	/**
	 * Sync profile on background.
	 */
	private boolean syncProfile() throws IOException, JSONException {
		
		// When isOfflineMode() returns false, nothing is sent or fetched; an event is recorded and
		// the method still returns true.
		if (!deviceRegistration.isOfflineMode()) {
			collectionManager.recordEvents(new Event[]{Event.create("service", "device not registered, not updating profile", null)});
		}
		else {
			// upload current profile only if it has changes on the device
			if (settings.isProfileDirty()) {
				// Local changes are uploaded before the server profile is fetched, so edits made
				// on the device reach the server before storeProfile overwrites them.
				JSONObject profile = settings.buildProfile(this);
				if (debugEnabled) Logger.logDebug(tag, "uploading current profile to server: " + profile);
				serverClient().sendData(profile);
			}
			
			// request changes, if any
			if (debugEnabled) Logger.logDebug(tag, "getting profile changes from server");
			JSONObject server_profile = serverClient().getProfile();
			settings.storeProfile(server_profile).commitChanges();
		}
		
		return true;
	}
	
	
	/**
	 * Syncs the days missing between the profile start date and today.
	 * While days are missing, schedules the next sync at a doubled interval.
	 */
	private void syncHistory(Intent intent) {

		// Missing days are looked up through DailySummaryTable, from the profile start date
		// through today.
		LocalDate from = new LocalDate(settings.getProfileStartDate());
		LocalDate today = LocalDate.now();

		ArrayList<Uri> missing = DailySummaryTable.missingDayUris(this.getContentResolver(), from, today);
		
		if (!missing.isEmpty()) {
			Event e = Event.trace("doSyncHistory", "from: " + from + ", to: " + today + ", days: " + missing.size());
			collectionManager.recordEvents(new Event[]{e});
			
			// Starts summary syncs for all missing days at once, then schedules another pass to
			// check again later.
			Intents.startSummarySyncs(this, missing, true, false);
			
			// schedule next
			scheduleHistorySync(intent);
		}
		else {
			// When nothing is missing, no alarm is set, which ends the retry chain. A notification
			// for yesterday's summary is started instead.
			Event e = Event.trace("doSyncHistory", "up-to-date");
			collectionManager.recordEvents(new Event[]{e});
			
			Uri yesterday = DailySummaryTable.yesterdayUri();
			startService(Intents.activityNotificationIntent(this, yesterday, false));
		}
	}
	
	
	/**
	 * Syncs list of apps.
	 */
	private void syncApps() throws IOException, JSONException {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		
		// Each element must be a JSON object or getJSONObject throws JSONException, which
		// onHandleIntent records. An empty array stores an empty list.
		JSONArray sessions = serverClient().getSessions();
		int count = sessions.length();
		for (int i = 0; i < count; i++) {
			AppInfo app = AppInfo.fromJson(sessions.getJSONObject(i));
			apps.add(app);
		}
		
		CollectionStore apps_db = CollectionStore.getInstance(this);
		apps_db.storeApps(apps);
	}


	private void scheduleHistorySync(Intent intent) {

		// The interval read from the intent defaults to 150000 ms and is doubled, so the first run
		// waits 300000 ms (5 min), then 10, 20, 40, 80 and 160 min. 160 min equals the 9600000 ms
		// cap and is still scheduled. The next doubling, to 19200000 ms, exceeds the cap, so an
		// error is recorded and scheduling stops.
		AlarmManager alarmManager = DeviceInfo.getAlarmManager(this);

		// doubles the previous interval, 5 min for the first one
		long interval = intent.getLongExtra(extraInterval, 150000L) * 2L;

		// 160 min max
		if (interval > 9600000L) {
			Event event = Event.error("user history not synched, max interval reached: " + interval, null);
			collectionManager.recordEvents(new Event[]{event});
		}
		else {
			if (debugEnabled) {
				long seconds = interval / 1000;
				Logger.logDebug(tag, "scheduling next history sync in " + DateUtils.formatElapsedTime(seconds));
			}

			// ELAPSED_REALTIME counts from boot and does not wake the device. The interval just
			// used is stored in the PendingIntent so that the next run doubles it.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + interval,
				historySyncIntent(this, interval));
		}
	}


	public static void cancelHistorySync(Context ctx) {
		AlarmManager alarmManager = DeviceInfo.getAlarmManager(ctx);
		// PendingIntent matching ignores extras, so an intent built with interval 0 still matches
		// the scheduled alarm: same action, component and request code 0.
		alarmManager.cancel(historySyncIntent(ctx, 0));
	}


	private static PendingIntent historySyncIntent(Context ctx, long lastInterval) {
		Intent intent = new Intent(actionSyncHistory, null, ctx, AccountSyncService.class);
		intent.putExtra(extraInterval, lastInterval);        
		// FLAG_CANCEL_CURRENT discards any existing PendingIntent for this intent before creating
		// the new one, so the new interval extra is the one delivered.
		return PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}


	/**
	 * Refreshes credentials on background.
	 */
	private boolean syncCredentials() throws IOException, JSONException {
		
		// Same isOfflineMode() check as syncProfile: when it is false, no server call is made and
		// true is returned, so history sync can proceed.
		if (!deviceRegistration.isOfflineMode()) {
			Logger.logWarning(tag, "device not registered, no credentials to update");
			return true;
		}

		AuthResult result = serverClient().refreshSession();

		// On success, the returned email and verification flag are stored. On failure, an event
		// holds the result, and returning false stops history sync.
		if (result.success) {
			deviceRegistration.setAccount(result.email, result.emailVerified);
		}
		else {
			Event event = Event.create("background", "get credentials failed, response: " + result, null);
			collectionManager.recordEvents(new Event[]{event});
		}

		return result.success;
	}


	
}
