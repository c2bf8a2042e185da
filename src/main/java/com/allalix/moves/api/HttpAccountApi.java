package com.allalix.moves.api;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.response.JsonArrayResponseHandler;
import com.allalix.moves.response.JsonObjectResponseHandler;
import com.allalix.moves.response.VoidResponseHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountApi over HTTP against the backend's REST paths. The base URL is the developer mock server
 * when that is switched on, else the server named in the device registration, else the configured
 * API URL (AppConfig); the paths below follow it under /api/v1. Requests carry the User-Agent and,
 * once the device is registered, the Basic authorization of the registration.
 *
 * The interface's method names do not tell what their callers use them for; each method below
 * says which request it sends.
 */
public class HttpAccountApi implements AccountApi {

	private final static boolean DEBUG = DeepLinks.debugMode;
	private final static String TAG = Logger.tagFor(HttpAccountApi.class);

	/**
	 * Status codes whose JSON body carries the answer of an account call ({"error": id} for the
	 * refusals); any other status is a failed request.
	 */
	private final static int[] accountCodes = {200, 400, 403, 404, 409};

	/**
	 * Version prefix of every request path; the base URL is scheme, host and port.
	 */
	private final static String apiPath = "/api/v1";

	private final HttpClient client;
	private final ProfileStore store;
	private final String userAgent;

	public HttpAccountApi(HttpClient client, ProfileStore store, PackageInfo packageInfo) {
		this.client = client;
		this.store = store;
		this.userAgent = ApiClientProvider.userAgent(packageInfo);
	}

	/** Creates an email account for this device: POST /account {email, password}. */
	@Override
	public AuthResult createAccount(String username, String password) throws IOException, JSONException {
		JSONObject body = new JSONObject().put("email", username).put("password", password);
		return authRequest(post("/account", body));
	}

	/** Sends a password-reset email: POST /account/password/reset {email}. */
	@Override
	public AuthResult loginWithToken(String accessToken) throws IOException, JSONException {
		return authRequest(post("/account/password/reset", new JSONObject().put("email", accessToken)));
	}

	/** Resends the email verification: POST /account/email/verification. */
	@Override
	public AuthResult deleteAccount() throws IOException, JSONException {
		return authRequest(post("/account/email/verification", new JSONObject()));
	}

	/** Changes the account email: PUT /account/email {email, password}; the password may be empty. */
	@Override
	public AuthResult changePassword(String oldPassword, String newPassword) throws IOException, JSONException {
		JSONObject body = new JSONObject().put("email", oldPassword).put("password", newPassword);
		return authRequest(put("/account/email", body));
	}

	/** Changes the password: PUT /account/password {oldPassword, newPassword}. */
	@Override
	public AuthResult resetPassword(String email, String password) throws IOException, JSONException {
		JSONObject body = new JSONObject().put("oldPassword", email).put("newPassword", password);
		return authRequest(put("/account/password", body));
	}

	/** Signs this device out on the server: POST /account/signout. */
	@Override
	public AuthResult verifyEmail() throws IOException, JSONException {
		return authRequest(post("/account/signout", new JSONObject()));
	}

	/** Uploads collected samples: multipart POST /data/samples. */
	@Override
	public JSONObject uploadSamples(ArrayList<FormBodyPart> samples) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (FormBodyPart part : samples) {
			builder.addPart(part);
		}
		HttpPost request = new HttpPost(url("/data/samples"));
		request.setEntity(builder.build());
		return execute(request, new JsonObjectResponseHandler());
	}

	/**
	 * Signs in with email and password: POST /signin {email, password, version, deviceName,
	 * acceptConflict}. The answer's status is "OK" (with the registration), "conflict" or another
	 * refusal.
	 */
	@Override
	public JSONObject updateProfile(String username, String birthday, String email, String firstname, boolean anon) throws IOException {
		try {
			JSONObject body = new JSONObject()
					.put("email", username)
					.put("password", birthday)
					.put("version", email)
					.put("deviceName", firstname)
					.put("acceptConflict", anon);
			return execute(post("/signin", body), new JsonObjectResponseHandler(accountCodes));
		} catch (JSONException e) {
			throw new IllegalArgumentException("could not build sign-in request", e);
		}
	}

	/** Reads the user profile: GET /user/profile. */
	@Override
	public JSONObject getProfile() throws IOException {
		return execute(new HttpGet(url("/user/profile")), new JsonObjectResponseHandler());
	}

	/** Reads an app's information by its PIN: GET /apps/pin/{pin}. */
	@Override
	public JSONObject getStatus(String timezone) throws IOException {
		return execute(new HttpGet(url("/apps/pin/" + Uri.encode(timezone))), new JsonObjectResponseHandler(accountCodes));
	}

	/** Checks the account password: POST /account/password/check {password}. */
	@Override
	public JSONObject getDetails(String path) throws IOException, JSONException {
		return execute(post("/account/password/check", new JSONObject().put("password", path)),
				new JsonObjectResponseHandler(accountCodes));
	}

	/** Deletes the account and its data on the server: POST /account/delete {password?}. */
	@Override
	public JSONObject getRecord(String date) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		if (date != null) {
			body.put("password", date);
		}
		return execute(post("/account/delete", body), new JsonObjectResponseHandler(accountCodes));
	}

	/** Deletes a place: POST /places/delete with the place operation. */
	@Override
	public JSONObject postDevice(JSONObject data) throws IOException {
		return execute(post("/places/delete", data), new JsonObjectResponseHandler());
	}

	/** Creates a place: POST /places with the place operation. */
	@Override
	public JSONObject putSettings(JSONObject settings) throws IOException {
		return execute(post("/places", settings), new JsonObjectResponseHandler());
	}

	/** Reads an app's information by its client id: GET /apps/{clientId}. */
	@Override
	public JSONObject getSettings(String prop) throws IOException {
		return execute(new HttpGet(url("/apps/" + Uri.encode(prop))), new JsonObjectResponseHandler(accountCodes));
	}

	/** Updates a place: PUT /places with the place operation. */
	@Override
	public JSONObject postEvents(JSONObject data) throws IOException {
		return execute(put("/places", data), new JsonObjectResponseHandler());
	}

	/** Corrects a recorded activity: POST /activities/corrections. */
	@Override
	public JSONObject postFeedback(JSONObject data) throws IOException {
		return execute(post("/activities/corrections", data), new JsonObjectResponseHandler());
	}

	/**
	 * Fetches the daily summary of a day: GET /user/summary/daily/{yyyyMMdd}, conditional on the
	 * etag when one is given (If-None-Match). Without gzip the body is asked for uncompressed.
	 */
	@Override
	public <T> T fetchData(ResponseHandler<T> query, String param, Date datus, boolean gzip) throws IOException {
		final String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(datus);
		HttpGet request = new HttpGet(url("/user/summary/daily/" + day));
		if (!TextUtils.isEmpty(param)) {
			request.addHeader("If-None-Match", param);
		}
		if (!gzip) {
			request.addHeader("Accept-Encoding", "identity");
		}
		return execute(request, query);
	}

	/** Lists the apps the user has approved: GET /apps. */
	@Override
	public JSONArray getSessions() throws IOException {
		return execute(new HttpGet(url("/apps")), new JsonArrayResponseHandler());
	}

	/**
	 * Registers this device anonymously: POST /register {version, deviceName, platform}. The
	 * answer is the registration: {status:"OK", userId, authKey, created (ms), server}.
	 */
	@Override
	public JSONObject login(String username, String password) throws IOException, JSONException {
		JSONObject body = new JSONObject()
				.put("version", username)
				.put("deviceName", password)
				.put("platform", "android");
		return execute(post("/register", body), new JsonObjectResponseHandler(accountCodes));
	}

	/**
	 * Authorizes an app: POST /oauth/authorize {response_type, client_id, redirect_uri, scope,
	 * state}. The answer carries the redirect_uri to return to, or an error.
	 */
	@Override
	public JSONObject register(String username, String birthday, String email, String firstname, String lastname) throws IOException, JSONException {
		JSONObject body = new JSONObject()
				.put("response_type", username)
				.put("client_id", birthday)
				.put("redirect_uri", email)
				.put("scope", firstname)
				.put("state", lastname);
		return execute(post("/oauth/authorize", body), new JsonObjectResponseHandler(accountCodes));
	}

	/** Uploads the device's profile: PUT /user/profile. */
	@Override
	public void sendData(JSONObject data) throws IOException {
		execute(put("/user/profile", data), new VoidResponseHandler());
	}

	/** Authorizes an app with the PIN it shows: POST /apps/pin/{pin}/authorize. */
	@Override
	public void removeToken(String oldToken) throws IOException, JSONException {
		execute(post("/apps/pin/" + Uri.encode(oldToken) + "/authorize", new JSONObject()), new VoidResponseHandler());
	}

	/**
	 * Withdraws an app's access: POST /apps/{clientId}/deauthorize {token}. Returns the answer's
	 * "status".
	 */
	@Override
	public String fetchToken(String username, String password) throws IOException, JSONException {
		JSONObject answer = execute(post("/apps/" + Uri.encode(username) + "/deauthorize",
				new JSONObject().put("token", password)), new JsonObjectResponseHandler());
		return answer.optString("status", null);
	}

	/** Reads the account: GET /account, answered with {email, emailVerified}. */
	@Override
	public AuthResult refreshSession() throws IOException, JSONException {
		return authRequest(new HttpGet(url("/account")));
	}

	/**
	 * The client is dropped with the provider; its pooled connections are closed here.
	 */
	@Override
	public void clearSession() {
		client.getConnectionManager().shutdown();
	}

	private AuthResult authRequest(HttpRequestBase request) throws IOException, JSONException {
		final JsonObjectResponseHandler handler = new JsonObjectResponseHandler(accountCodes);
		final JSONObject json = execute(request, handler);
		if (json.has("error")) {
			return AuthResult.fromErrorJson(json);
		} else if (handler.getStatusCode() == 200) {
			return AuthResult.fromJson(json);
		}
		return AuthResult.fromException(handler.getResponse());
	}

	private <T> T execute(HttpRequestBase request, ResponseHandler<T> handler) throws IOException {
		request.setHeader("User-Agent", userAgent);
		if (store.isRegistered()) {
			request.setHeader("Authorization", store.getAuthorizationHeader());
		}
		if (DEBUG) {
			Logger.logDebug(TAG, request.getMethod() + " " + request.getURI());
		}
		return client.execute((HttpUriRequest) request, handler);
	}

	private HttpPost post(String path, JSONObject body) {
		HttpPost request = new HttpPost(url(path));
		request.setEntity(jsonEntity(body));
		return request;
	}

	private HttpPut put(String path, JSONObject body) {
		HttpPut request = new HttpPut(url(path));
		request.setEntity(jsonEntity(body));
		return request;
	}

	private static StringEntity jsonEntity(JSONObject body) {
		return new StringEntity(body.toString(), ContentType.APPLICATION_JSON);
	}

	private String url(String path) {
		String base;
		if (store.isMockServerEnabled() && !TextUtils.isEmpty(store.getMockServerAddress())) {
			base = store.getMockServerAddress();
		} else if (!TextUtils.isEmpty(store.getServer())) {
			base = store.getServer();
		} else {
			base = AppConfig.DEFAULT.getApiUrl();
		}
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + apiPath + path;
	}
}
