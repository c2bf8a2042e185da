package com.allalix.moves.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.util.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

import b.a.a.g.a.a_2;
import b.a.a.g.a.a.b_2;

/** What the data-area tests share: a registered device, an upload of steps, a bounded wait. */
public final class DataTestSupport {

	private DataTestSupport() {
	}

	/** Registers this device with the backend stand-in as RegistrationTask does. */
	public static void register(Context context) throws Exception {
		ApiClientProvider.reset();
		ProfileStore store = ProfileStore.getInstance(context);
		if (store.isRegistered()) {
			store.setServer(null);
		}
		JSONObject registration = ApiClientProvider.getAccountApi(context)
				.login(DeviceInfo.getVersionName(context), DeviceInfo.getDeviceName(context));
		store.setRegistration(registration);
		ApiClientProvider.reset();
	}

	/** Uploads one step record (from..to in ms) as the collector's upload does: a deflated JSON part. */
	public static void uploadSteps(Context context, long from, long to, int count) throws Exception {
		String steps = new JSONObject().put("steps", new org.json.JSONArray()
				.put(new JSONObject().put("from", from / 1000).put("to", to / 1000).put("n", count))).toString();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
			out.write(steps.getBytes(StandardCharsets.UTF_8));
		}
		ArrayList<a_2> parts = new ArrayList<a_2>();
		parts.add(new a_2("metadata.json", new b_2("{}".getBytes(StandardCharsets.UTF_8), "application/json", "metadata")));
		parts.add(new a_2("coll-steps-deflated.json", new b_2(packed.toByteArray(), "application/json", "collection-data")));
		ApiClientProvider.getAccountApi(context).uploadSamples(parts);
	}

	/** Idles the main looper until the condition holds, for up to 10 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
