package com.allalix.moves.ui.phone;

import static com.allalix.moves.AppTestCase.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.RegistrationTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the summary screen tests share: a returning user as the app makes one (RegistrationTask against the backend
 * stand-in, a day of data uploaded as the collector uploads it, the profile synced by AccountSyncService), and
 * SummaryActivity opened as StartActivity opens it.
 */
public final class SummaryTestSupport {

	/** Home and the office, about 1.1 km apart; the day walks between them. */
	static final double HOME_LAT = 60.1700, HOME_LON = 24.9400;
	static final double WORK_LAT = 60.1790, WORK_LON = 24.9480;

	private SummaryTestSupport() {
	}

	/** A fresh user: the device registered by RegistrationTask, as SyncService has the app do it. */
	public static void register(Application app) throws Exception {
		ProfileStore store = ProfileStore.getInstance(app);
		RegistrationTask task = new RegistrationTask(app);
		task.execute();
		waitFor("registration", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(store.isRegistered());
		ApiClientProvider.reset();
	}

	/**
	 * Uploads the day as the collector does: 10 min at home from 9:00, a 15 min walk of 1200 steps to work, 10 min
	 * at work.
	 */
	public static void uploadDay(Application app, LocalDate day) throws Exception {
		long start = day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		upload(app, "locations", locations(start));
		upload(app, "steps", new JSONArray().put(new JSONObject().put("from", (start + 600000L) / 1000)
				.put("to", (start + 1500000L) / 1000).put("n", 1200)));
	}

	/** The day's locations from start (ms): 10 min at home, a 15 min walk to work, 10 min at work. */
	static JSONArray locations(long start) throws Exception {
		JSONArray locations = new JSONArray();
		for (int i = 0; i <= 10; i++) {
			locations.put(location(start + i * 60000L, HOME_LAT, HOME_LON));
		}
		for (int i = 1; i < 15; i++) {
			locations.put(location(start + (10 + i) * 60000L, HOME_LAT + (WORK_LAT - HOME_LAT) * i / 15,
					HOME_LON + (WORK_LON - HOME_LON) * i / 15));
		}
		for (int i = 0; i <= 10; i++) {
			locations.put(location(start + (25 + i) * 60000L, WORK_LAT, WORK_LON));
		}
		return locations;
	}

	private static JSONObject location(long time, double lat, double lon) throws Exception {
		return new JSONObject().put("time", time / 1000.0).put("lat", lat).put("lon", lon).put("hacc", 10);
	}

	/** One collection as the collector's upload sends it: a deflated JSON part beside the metadata. */
	static void upload(Application app, String key, JSONArray items) throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write(new JSONObject().put(key, items).toString().getBytes(StandardCharsets.UTF_8));
		}
		ArrayList<FormBodyPart> parts = new ArrayList<FormBodyPart>();
		parts.add(new FormBodyPart("metadata.json", new ByteArrayBody("{}".getBytes(StandardCharsets.UTF_8), "application/json", "metadata")));
		parts.add(new FormBodyPart("coll-" + key + "-deflated.json", new ByteArrayBody(packed.toByteArray(), "application/json", "collection-data")));
		ApiClientProvider.getAccountApi(app).uploadSamples(parts);
	}

	/** The profile sync the app starts (AccountSyncService): first date, units, terms from the backend. */
	public static void syncProfile(Application app) throws Exception {
		runService(app, Intents.accountSyncPeriodicIntent(app));
		waitFor("profile sync", () -> ProfileStore.getInstance(app).getProfileFirstDate() != null);
	}

	/** Runs the service an intent names, as the platform would on startService. */
	@SuppressWarnings("unchecked")
	public static void runService(Application app, Intent intent) throws Exception {
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// the clock stands still until moved: let the service's first (1.5 s) delayed work come due
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Takes the started services off the queue and returns the first of this class, or null. */
	public static Intent startedService(Application app, Class<?> type) {
		Intent found = null;
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (found == null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				found = next;
			}
		}
		return found;
	}

	/** Opens the summary as StartActivity.showSummary does. */
	public static ActivityController<SummaryActivity> open(Application app, Intent intent) {
		if (intent == null) {
			intent = new Intent(app, SummaryActivity.class);
		}
		ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * The provider notifies the table's uri on an insert; the platform hands that on to the observers of each day's
	 * uri below it, Robolectric's resolver does not. This is that delivery, for one day.
	 */
	public static void notifyDay(Application app, String date) {
		app.getContentResolver().notifyChange(DailySummaryTable.buildUri(date), null);
		app.getContentResolver().notifyChange(SegmentTable.buildUri(date), null);
	}

}
