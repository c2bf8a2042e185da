package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.service.SummarySyncService;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.util.RegistrationTask;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import b.a.a.g.a.a_2;
import b.a.a.g.a.a.b_2;

/**
 * What the map tests share: a device the app registered, one day uploaded and synced into the provider (a stay at
 * A, a walk to B, a stay at B), and MapActivity opened as the day page opens it.
 */
final class MapTestSupport {

	/** Stay A, the first place of the day. */
	static final double A_LAT = 60.1700, A_LON = 24.9400;
	/** Stay B, about 1.1 km north-east of A. */
	static final double B_LAT = 60.1790, B_LON = 24.9480;

	private MapTestSupport() {
	}

	/** Registers the device as SyncService has the app do it: RegistrationTask, with the backend stand-in. */
	static void register(Application app) throws Exception {
		ApiClientProvider.reset();
		ProfileStore store = ProfileStore.getInstance(app);
		if (store.isRegistered()) {
			store.setServer(null);
		}
		RegistrationTask task = new RegistrationTask(app);
		task.execute();
		waitFor("registration", () -> ProfileStore.getInstance(app).isRegistered() && task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		ApiClientProvider.reset();
	}

	/**
	 * Uploads the day's locations as the collector's upload sends them and syncs the day into the provider.
	 * Returns the segments uri of the day.
	 */
	static Uri uploadAndSyncDay(Application app, LocalDate day) throws Exception {
		long start = day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		JSONArray locations = new JSONArray();
		for (int i = 0; i <= 10; i++) {
			locations.put(location(start + i * 60000L, A_LAT, A_LON));
		}
		// a 15 minute walk from A to B
		for (int i = 1; i < 15; i++) {
			locations.put(location(start + (10 + i) * 60000L, A_LAT + (B_LAT - A_LAT) * i / 15, A_LON + (B_LON - A_LON) * i / 15));
		}
		for (int i = 0; i <= 10; i++) {
			locations.put(location(start + (25 + i) * 60000L, B_LAT, B_LON));
		}
		upload(app, "locations", locations);

		String date = DailySummaryTable.formatDate(new Date(start));
		Uri summary = DailySummaryTable.buildUri(date);
		Intent sync = new Intent(Intent.ACTION_SYNC, summary, app, SummarySyncService.class);
		Robolectric.buildService(SummarySyncService.class, sync).create().startCommand(0, 1);
		Uri segments = SegmentTable.buildUri(date);
		waitFor("segments of " + date, () -> {
			try (Cursor c = app.getContentResolver().query(segments, new String[] { "data" }, null, null, null)) {
				return c != null && c.moveToFirst() && c.getString(0) != null;
			}
		});
		return segments;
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
		ArrayList<a_2> parts = new ArrayList<a_2>();
		parts.add(new a_2("metadata.json", new b_2("{}".getBytes(StandardCharsets.UTF_8), "application/json", "metadata")));
		parts.add(new a_2("coll-" + key + "-deflated.json", new b_2(packed.toByteArray(), "application/json", "collection-data")));
		ApiClientProvider.getAccountApi(app).uploadSamples(parts);
	}

	/** The day's storyline as the day page holds it (its adapter's segments). */
	static ArrayList<StorylineItemModel> storyline(Application app, Uri segments, Date day) throws Exception {
		try (Cursor c = app.getContentResolver().query(segments, new String[] { "data" }, null, null, null)) {
			c.moveToFirst();
			return StorylineItemModel.parseSegments(app, new JSONArray(c.getString(0)), day, true);
		}
	}

	/**
	 * Opens the map as DaySummaryFragment.onListItemClick does: the storyline in the application attribute (or
	 * none, to have the loader read it), the segments uri, the list index and the day.
	 */
	static ActivityController<MapActivity> openMap(Application app, Uri segments, Date day,
			ArrayList<StorylineItemModel> storyline, int index) throws Exception {
		MovesApplication.getInstance().setAttribute("storyline", storyline);
		Intent intent = new Intent(app, MapActivity.class);
		intent.setData(segments);
		intent.putExtra("selected_index", index);
		intent.putExtra("target_date", day);
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Idles the main looper until the condition holds, for up to 10 s. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
