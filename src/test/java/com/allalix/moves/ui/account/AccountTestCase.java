package com.allalix.moves.ui.account;

import static org.junit.Assert.assertEquals;

import com.allalix.moves.AccountManager;
import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

import backend.BackendServer;

/**
 * Base of the account tests: fresh emails, accounts made on other devices, and the backend's requests.
 */
public abstract class AccountTestCase extends AppTestCase {

	private static int serial;

	protected static String freshEmail() {
		return "user" + System.nanoTime() + "-" + (serial++) + "@example.com";
	}

	protected ProfileStore store() {
		return ProfileStore.getInstance(app);
	}

	/** Requests the backend received on the API path (e.g. "POST /signin" for /api/v1/signin) so far. */
	protected static long count(String methodAndPath) {
		return backend.getRequests().stream()
				.filter(r -> (r.method + " " + r.path).equals(api(methodAndPath))).count();
	}

	/** The last request received on the API path, or null. */
	protected static BackendServer.Request last(String methodAndPath) {
		BackendServer.Request found = null;
		for (BackendServer.Request r : backend.getRequests()) {
			if ((r.method + " " + r.path).equals(api(methodAndPath))) {
				found = r;
			}
		}
		return found;
	}

	/**
	 * An account made on another device straight against the backend: registers that device, gives
	 * it an email account and, when withData, one uploaded location (so signing in here conflicts).
	 */
	protected static String otherDeviceAccount(String email, String password, boolean withData) throws Exception {
		JSONObject registration = new JSONObject(call("POST", "/register", null, "application/json",
				"{\"version\":\"1\",\"deviceName\":\"other\"}".getBytes(StandardCharsets.UTF_8)));
		String auth = "Basic " + Base64.getEncoder().encodeToString((registration.get("userId") + ":"
				+ registration.getString("authKey")).getBytes(StandardCharsets.UTF_8));
		call("POST", "/account", auth, "application/json", new JSONObject().put("email", email)
				.put("password", password).toString().getBytes(StandardCharsets.UTF_8));
		if (withData) {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
				out.write("{\"locations\":[{\"time\":1400000000,\"lat\":60.17,\"lon\":24.94}]}"
						.getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--b\r\nContent-Disposition: form-data; name=\"metadata.json\"\r\n\r\n{}\r\n"
					+ "--b\r\nContent-Disposition: form-data; name=\"coll-locations-deflated.json\"\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			body.write(deflated.toByteArray());
			body.write("\r\n--b--\r\n".getBytes(StandardCharsets.ISO_8859_1));
			call("POST", "/data/samples", auth, "multipart/form-data; boundary=b", body.toByteArray());
		}
		return registration.get("userId").toString();
	}

	/** This device signs in to the account through the app's client, as the sign-in task stores it. */
	protected void signedIn(String email, String password) throws Exception {
		JSONObject registration = ApiClientProvider.getAccountApi(app).updateProfile(email, password, "1", "test", true);
		store().setRegistration(registration);
		ApiClientProvider.reset();
		AccountManager.create(app).setAccount(email, registration.optBoolean("emailVerified"));
	}

	/** Opens the link of the last verification mail sent to the address. */
	protected static void verify(String email) throws Exception {
		String link = null;
		for (String mail : backend.getMails()) {
			if (mail.startsWith(email + " verify ")) {
				link = mail.substring(mail.lastIndexOf(' ') + 1);
			}
		}
		assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
	}

	private static String call(String method, String path, String auth, String type, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.getUrl() + "/api/v1" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-Type", type);
		if (auth != null) {
			connection.setRequestProperty("Authorization", auth);
		}
		connection.setDoOutput(true);
		connection.getOutputStream().write(body);
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String api(String methodAndPath) {
		return methodAndPath.replaceFirst(" ", " /api/v1");
	}
}
