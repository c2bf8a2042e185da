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

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONObject;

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
		ArrayList<FormBodyPart> parts = new ArrayList<FormBodyPart>();
		parts.add(new FormBodyPart("metadata.json", new ByteArrayBody("{}".getBytes(StandardCharsets.UTF_8), "application/json", "metadata")));
		parts.add(part("coll-steps-deflated.json", steps));
		parts.add(part("coll-locations-deflated.json", new JSONObject().put("locations", points)));
		ApiClientProvider.getAccountApi(context).uploadSamples(parts);
	}

	private static FormBodyPart part(String name, JSONObject json) throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new FormBodyPart(name, new ByteArrayBody(packed.toByteArray(), "application/json", "collection-data"));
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
