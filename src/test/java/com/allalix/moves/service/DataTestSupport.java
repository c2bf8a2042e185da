package com.allalix.moves.service;

import static com.allalix.moves.AppTestCase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import b.a.a.g.a.a_2;
import b.a.a.g.a.a.b_2;

/** What the data-area tests share: a registered device, an upload of steps, the services started. */
public final class DataTestSupport {

	private DataTestSupport() {
	}

	/** Registers this device with the backend stand-in as RegistrationTask does. */
	public static void register(Context context) throws Exception {
		JSONObject registration = ApiClientProvider.getAccountApi(context)
				.login(DeviceInfo.getVersionName(context), DeviceInfo.getDeviceName(context));
		ProfileStore.getInstance(context).setRegistration(registration);
		ApiClientProvider.reset();
	}

	/**
	 * Uploads, as the collector's upload does (deflated JSON parts), a ten-minute stay at one spot
	 * until "from", then a walk at 2 m/s over from..to (ms) with its step record.
	 */
	public static void uploadSteps(Context context, long from, long to, int count) throws Exception {
		JSONObject steps = new JSONObject().put("steps", new JSONArray()
				.put(new JSONObject().put("from", from / 1000).put("to", to / 1000).put("n", count)));
		JSONArray points = new JSONArray();
		for (int minute = -10; minute <= 0; minute++) {
			points.put(new JSONObject().put("time", from / 1000 + minute * 60).put("lat", 60.17).put("lon", 24.94).put("hacc", 20));
		}
		points.put(new JSONObject().put("time", to / 1000).put("lat", 60.17 + (to - from) * 0.002 / 111195).put("lon", 24.94));
		ArrayList<a_2> parts = new ArrayList<a_2>();
		parts.add(new a_2("metadata.json", new b_2("{}".getBytes(StandardCharsets.UTF_8), "application/json", "metadata")));
		parts.add(part("coll-steps-deflated.json", steps));
		parts.add(part("coll-locations-deflated.json", new JSONObject().put("locations", points)));
		ApiClientProvider.getAccountApi(context).uploadSamples(parts);
	}

	private static a_2 part(String name, JSONObject json) throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new a_2(name, new b_2(packed.toByteArray(), "application/json", "collection-data"));
	}

	/** Waits for count starts of the service, in start order, dropping the starts of other services. */
	public static List<Intent> waitForStarted(Application app, Class<?> service, int count) throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		waitFor(count + " starts of " + service.getSimpleName(), () -> {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
				if (next.getComponent().getClassName().equals(service.getName())) {
					started.add(next);
				}
			}
			return started.size() >= count;
		});
		return started;
	}

}
