/*
 * Stand-in for the app's backend: a small HTTP server on this machine (JDK com.sun.net.httpserver)
 * that answers the paths the app's clients call (HttpAccountApi, the Volley place searches, the
 * geoquery of GeoQueryPlaceProvider), from what the app sent before. State lives in memory.
 * Tests and the app's start command run it on localhost and point moves.api.url at getUrl().
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public final class BackendServer {

	/** One request as received: method, path with query, and body (multipart: its decoded parts). */
	public static final class Request {
		public final String method;
		public final String path;
		public final String body;

		Request(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + body;
		}
	}

	/** An answer: status, JSON body, extra headers. */
	private static final class Answer {
		final int status;
		final String body;
		final String contentType;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		/** A binary body (an image), sent as is; null for a text body. */
		byte[] bytes;

		Answer(int status, String body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		Answer(int status, byte[] bytes, String contentType) {
			this(status, (String) null, contentType);
			this.bytes = bytes;
		}
	}

	private static final class Device {
		final String name;
		final String version;

		Device(String name, String version) {
			this.name = name;
			this.version = version;
		}
	}

	private static final class User {
		final long id;
		final long created;
		String email;
		String password;
		boolean emailVerified;
		/** authKey -> the device that holds it; a key stops working when removed. */
		final Map<String, Device> keys = new LinkedHashMap<String, Device>();
		final JsonObject preferences = defaultPreferences();
		final List<Storyline.Point> locations = new ArrayList<Storyline.Point>();
		final List<Storyline.Steps> steps = new ArrayList<Storyline.Steps>();
		final List<Storyline.Steps> hwsteps = new ArrayList<Storyline.Steps>();
		final List<JsonElement> events = new ArrayList<JsonElement>();
		String timeZone;
		final Map<Long, Storyline.Place> places = new LinkedHashMap<Long, Storyline.Place>();
		final List<Storyline.Assignment> assignments = new ArrayList<Storyline.Assignment>();
		final List<Storyline.Correction> corrections = new ArrayList<Storyline.Correction>();
		/** clientId -> the grant of a connected app: {client, scope, token}. */
		final Map<String, JsonObject> grants = new LinkedHashMap<String, JsonObject>();

		User(long id, long created) {
			this.id = id;
			this.created = created;
		}

		boolean hasData() {
			return !locations.isEmpty() || !steps.isEmpty() || !hwsteps.isEmpty();
		}

		ZoneId zone() {
			String name = timeZone;
			if (name == null && preferences.has("user")) {
				JsonElement zoneName = preferences.getAsJsonObject("user").get("timeZoneName");
				name = zoneName != null && zoneName.isJsonPrimitive() ? zoneName.getAsString() : null;
			}
			try {
				return name != null ? ZoneId.of(name) : ZoneId.systemDefault();
			} catch (DateTimeException e) {
				return ZoneId.systemDefault();
			}
		}

		JsonObject account() {
			JsonObject json = new JsonObject();
			if (email != null) {
				json.addProperty("email", email);
			}
			json.addProperty("emailVerified", emailVerified);
			return json;
		}
	}

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final int MIN_PASSWORD = 6;
	private static final String[] PUBLIC_PLACE_TYPES = { "facebook", "foursquare" };

	private final HttpServer server;
	private final ExecutorService executor;
	private final String url;
	private final SecureRandom random = new SecureRandom();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

	// all state below is guarded by this
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<String, Long> emails = new HashMap<String, Long>();
	private final Map<String, Long> verifications = new HashMap<String, Long>();
	private final Map<String, JsonObject> clients = new LinkedHashMap<String, JsonObject>();
	/** pin -> {client, scope} of an outside app waiting for approval. */
	private final Map<String, JsonObject> pins = new HashMap<String, JsonObject>();
	/** Facebook's venues of the area, which its place search finds for every user. */
	private final List<Storyline.Place> venues = new ArrayList<Storyline.Place>();
	/** The category icons served under /icons/: {name}_{size}.png. */
	private final java.util.Set<String> iconNames = Collections.synchronizedSet(new java.util.HashSet<String>());
	/** "METHOD /path" -> answers set by refuseNext, each served once before the usual answer. */
	private final Map<String, List<Answer>> refusals = new HashMap<String, List<Answer>>();
	private long nextUserId = 1001;
	private long nextPlaceId = 1;

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		url = "http://localhost:" + server.getAddress().getPort();
	}

	/** Starts a server on localhost; port 0 takes any free port. */
	public static BackendServer start(int port) throws IOException {
		BackendServer backend = new BackendServer(port);
		backend.server.start();
		return backend;
	}

	/** The server root, e.g. "http://localhost:41234"; callers append the paths. */
	public String getUrl() {
		return url;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The requests received so far, oldest first. */
	public List<Request> getRequests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The mails the backend sent (verification and password reset): "to subject link". */
	public List<String> getMails() {
		synchronized (mails) {
			return new ArrayList<String>(mails);
		}
	}

	/**
	 * The next request of this method and path (e.g. "POST", "/api/v1/data/samples") gets this
	 * status and JSON body instead of its usual answer, as a server outage or refusal would: a 503,
	 * a 400 for data it cannot take, a 401 {"status":"old"} for a client version it no longer takes.
	 */
	public synchronized void refuseNext(String method, String path, int status, String body) {
		String key = method + " " + path;
		if (!refusals.containsKey(key)) {
			refusals.put(key, new ArrayList<Answer>());
		}
		refusals.get(key).add(new Answer(status, body, "application/json"));
	}

	private synchronized Answer takeRefusal(String method, String path) {
		List<Answer> queued = refusals.get(method + " " + path);
		return queued != null && !queued.isEmpty() ? queued.remove(0) : null;
	}

	/**
	 * An outside app's developer registers it: what the app later reads as the client (name,
	 * company, redirect URI). Its info page is served here.
	 */
	public synchronized void registerClient(String clientId, String name, String company, String redirectUri) {
		JsonObject client = new JsonObject();
		client.addProperty("client_id", clientId);
		client.addProperty("name", name);
		client.addProperty("company", company);
		client.addProperty("redirect_uri", redirectUri);
		clients.put(clientId, client);
	}

	/**
	 * A Facebook venue at lat/lon, found by the place search (as Facebook's own place search would) with its
	 * category icon, which this server serves under /icons/ (a solid square, 72 px unless the name asks another
	 * size). Returns the icon URL as the search gives it.
	 */
	public synchronized String addVenue(String fbId, String name, String category, double lat, double lon) {
		JsonObject json = new JsonObject();
		json.addProperty("type", "facebook");
		json.addProperty("name", name);
		JsonObject location = new JsonObject();
		location.addProperty("lat", lat);
		location.addProperty("lon", lon);
		json.add("location", location);
		JsonObject extra = new JsonObject();
		extra.addProperty("id", fbId);
		extra.addProperty("category", category);
		extra.addProperty("icon", url + "/icons/" + encode(category) + "_72.png");
		json.add("extra", extra);
		venues.add(new Storyline.Place(0, json));
		iconNames.add(encode(category));
		return text(extra, "icon");
	}

	/**
	 * An outside app asks for a PIN, which its user then types into the app. Returns the PIN.
	 */
	public synchronized String requestPin(String clientId, String scope) {
		if (!clients.containsKey(clientId)) {
			throw new IllegalArgumentException("unknown client: " + clientId);
		}
		String pin;
		do {
			pin = String.format(Locale.US, "%06d", random.nextInt(1000000));
		} while (pins.containsKey(pin));
		JsonObject request = new JsonObject();
		request.add("client", clients.get(clientId).deepCopy());
		request.addProperty("scope", scope);
		pins.put(pin, request);
		return pin;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> parts = null;
			String text;
			if (contentType != null && contentType.startsWith("multipart/")) {
				parts = multipart(body, contentType);
				text = describe(parts);
			} else {
				text = new String(body, StandardCharsets.UTF_8);
			}
			requests.add(new Request(method, query != null ? path + "?" + query : path, text));
			Answer answer = takeRefusal(method, path);
			try {
				answer = answer != null ? answer : route(exchange, method, path, params(query), text, parts);
			} catch (JsonParseException | IllegalStateException | UnsupportedOperationException
					| NumberFormatException | NullPointerException | ClassCastException e) {
				answer = error(400, "invalid_request");
			}
			send(exchange, answer);
		} finally {
			exchange.close();
		}
	}

	private Answer route(HttpExchange exchange, String method, String path, Map<String, String> params,
			String body, Map<String, byte[]> parts) {
		// the app's clients put the API paths under /api/v1 (HttpAccountApi, the place searches)
		if (path.startsWith("/api/v1/")) {
			path = path.substring("/api/v1".length());
		}
		String[] segments = path.split("/");
		// open paths: registration, sign-in, password reset, the links in mails and web pages,
		// the geoquery
		switch (method + " " + path) {
			case "POST /register":
				return register(json(body));
			case "POST /signin":
				return signIn(exchange, json(body));
			case "POST /account/password/reset":
				return resetPassword(json(body));
			case "GET /geoquery":
				return geoquery(params);
			default:
				break;
		}
		if ("GET".equals(method) && path.startsWith("/icons/") && path.endsWith(".png")) {
			String name = path.substring("/icons/".length(), Math.max(path.lastIndexOf('_'), "/icons/".length()));
			return iconNames.contains(name) ? icon(path) : error(404, "not_found");
		}
		if ("GET".equals(method) && path.startsWith("/account/email/verify/") && segments.length == 5) {
			return verify(decode(segments[4]));
		}
		if ("GET".equals(method) && path.startsWith("/apps/") && path.endsWith("/info") && segments.length == 4) {
			return infoPage(decode(segments[2]), params.get("token"));
		}

		synchronized (this) {
			User user = authenticate(exchange);
			if (user == null) {
				return error(401, "unauthorized");
			}
			switch (method + " " + path) {
				case "GET /account":
					return ok(user.account());
				case "POST /account":
					return createAccount(user, json(body));
				case "PUT /account/email":
					return changeEmail(user, json(body));
				case "PUT /account/password":
					return changePassword(user, json(body));
				case "POST /account/email/verification":
					return sendVerification(user);
				case "POST /account/signout":
					user.keys.remove(authKey(exchange));
					return status(user.account());
				case "POST /account/password/check":
					return checkPassword(user, json(body));
				case "POST /account/delete":
					return deleteAccount(user, json(body));
				case "GET /user/profile":
					return ok(profile(user));
				case "PUT /user/profile":
					return putProfile(user, json(body));
				case "POST /data/samples":
					return upload(user, parts);
				case "GET /user/places/search":
					return searchPlaces(user, params);
				case "GET /user/places/fbsearch":
					return searchFacebookPlaces(user, params);
				case "POST /places":
					return createPlace(user, json(body));
				case "PUT /places":
					return updatePlace(user, json(body));
				case "POST /places/delete":
					return deletePlace(user, json(body));
				case "POST /activities/corrections":
					return correctActivity(user, json(body));
				case "GET /apps":
					return connectedApps(user);
				case "POST /oauth/authorize":
					return authorize(user, json(body));
				default:
					break;
			}
			if ("GET".equals(method) && path.startsWith("/user/summary/daily/") && segments.length == 5) {
				return summary(exchange, user, segments[4]);
			}
			if (path.startsWith("/apps/pin/") && segments.length == 4 && "GET".equals(method)) {
				return pinInfo(decode(segments[3]));
			}
			if (path.startsWith("/apps/pin/") && segments.length == 5 && "authorize".equals(segments[4])
					&& "POST".equals(method)) {
				return approvePin(user, decode(segments[3]));
			}
			if (path.startsWith("/apps/") && segments.length == 3 && "GET".equals(method)) {
				return clientInfo(decode(segments[2]));
			}
			if (path.startsWith("/apps/") && segments.length == 4 && "deauthorize".equals(segments[3])
					&& "POST".equals(method)) {
				return deauthorize(user, decode(segments[2]), json(body));
			}
		}
		return error(404, "not_found");
	}

	// ---- device registration and accounts

	private synchronized Answer register(JsonObject body) {
		User user = new User(nextUserId++, System.currentTimeMillis());
		users.put(user.id, user);
		return ok(registration(user, new Device(text(body, "deviceName"), text(body, "version"))));
	}

	/** Gives the device a new key of the user: the registration the app stores. */
	private JsonObject registration(User user, Device device) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		user.keys.put(key, device);
		JsonObject json = new JsonObject();
		json.addProperty("status", "OK");
		json.addProperty("userId", user.id);
		json.addProperty("authKey", key);
		json.addProperty("created", user.created);
		json.addProperty("server", url);
		return json;
	}

	private synchronized Answer signIn(HttpExchange exchange, JsonObject body) {
		String email = text(body, "email");
		Long id = email != null ? emails.get(email.toLowerCase(Locale.US)) : null;
		// an address without an account gets the id the app's forms know
		if (id == null) {
			return error(400, "invalid_email");
		}
		User account = users.get(id);
		if (account.password == null || !account.password.equals(text(body, "password"))) {
			return error(403, "incorrect_password");
		}
		String ownKey = account == authenticate(exchange) ? authKey(exchange) : null;
		boolean otherDevice = false;
		for (String key : account.keys.keySet()) {
			otherDevice |= !key.equals(ownKey);
		}
		boolean acceptConflict = body.has("acceptConflict") && body.get("acceptConflict").getAsBoolean();
		if (otherDevice && account.hasData() && !acceptConflict) {
			JsonObject conflict = account.account();
			conflict.addProperty("status", "conflict");
			return ok(conflict);
		}
		// the account moves to this device: the others are signed out
		account.keys.clear();
		JsonObject answer = registration(account, new Device(text(body, "deviceName"), text(body, "version")));
		answer.addProperty("email", account.email);
		answer.addProperty("emailVerified", account.emailVerified);
		return ok(answer);
	}

	private Answer createAccount(User user, JsonObject body) {
		String email = text(body, "email");
		String password = text(body, "password");
		if (user.email != null) {
			return error(409, "user_already_has_email");
		}
		if (email == null || !EMAIL.matcher(email).matches()) {
			return error(400, "invalid_email");
		}
		if (password == null || password.length() < MIN_PASSWORD) {
			return error(400, "invalid_password");
		}
		if (emails.containsKey(email.toLowerCase(Locale.US))) {
			return error(409, "email_already_exists");
		}
		setEmail(user, email);
		user.password = password;
		return ok(user.account());
	}

	private void setEmail(User user, String email) {
		if (user.email != null) {
			emails.remove(user.email.toLowerCase(Locale.US));
		}
		user.email = email;
		user.emailVerified = false;
		emails.put(email.toLowerCase(Locale.US), user.id);
		mailVerification(user);
	}

	private void mailVerification(User user) {
		String token = token();
		verifications.put(token, user.id);
		mails.add(user.email + " verify " + url + "/account/email/verify/" + token);
	}

	private Answer changeEmail(User user, JsonObject body) {
		String email = text(body, "email");
		String password = text(body, "password");
		if (email == null || !EMAIL.matcher(email).matches()) {
			return error(400, "invalid_email");
		}
		// without a password only an address not yet confirmed may be changed; without an account none
		boolean noPassword = password == null || password.isEmpty();
		if (user.email == null || (noPassword ? user.emailVerified : !password.equals(user.password))) {
			return error(403, "incorrect_password");
		}
		Long owner = emails.get(email.toLowerCase(Locale.US));
		if (owner != null && owner != user.id) {
			return error(409, "email_already_exists");
		}
		if (!email.equalsIgnoreCase(user.email)) {
			setEmail(user, email);
		}
		return ok(user.account());
	}

	private Answer changePassword(User user, JsonObject body) {
		// the app's form checks the new password itself and knows only this refusal
		if (user.password == null || !user.password.equals(text(body, "oldPassword"))) {
			return error(403, "incorrect_password");
		}
		user.password = text(body, "newPassword");
		return ok(user.account());
	}

	private synchronized Answer resetPassword(JsonObject body) {
		String email = text(body, "email");
		Long id = email != null ? emails.get(email.toLowerCase(Locale.US)) : null;
		// an address without an account gets the id the app's forms know
		if (id == null) {
			return error(400, "invalid_email");
		}
		User user = users.get(id);
		mails.add(user.email + " reset " + url + "/account/password/reset/" + token());
		return ok(user.account());
	}

	private Answer sendVerification(User user) {
		if (user.email == null) {
			return error(404, "no_email");
		}
		if (!user.emailVerified) {
			mailVerification(user);
		}
		return ok(user.account());
	}

	/** The link in the verification mail, opened in a browser. */
	private synchronized Answer verify(String token) {
		Long id = verifications.remove(token);
		User user = id != null ? users.get(id) : null;
		if (user == null) {
			return new Answer(404, "<html><body><p>This link is no longer valid.</p></body></html>", "text/html");
		}
		user.emailVerified = true;
		return new Answer(200, "<html><body><p>" + html(user.email) + " is verified.</p></body></html>", "text/html");
	}

	private Answer checkPassword(User user, JsonObject body) {
		if (user.password != null && !user.password.equals(text(body, "password"))) {
			return error(403, "incorrect_password");
		}
		return status(new JsonObject());
	}

	private Answer deleteAccount(User user, JsonObject body) {
		if (user.password != null && !user.password.equals(text(body, "password"))) {
			return error(403, "incorrect_password");
		}
		users.remove(user.id);
		if (user.email != null) {
			emails.remove(user.email.toLowerCase(Locale.US));
		}
		verifications.values().removeIf(id -> id == user.id);
		return status(new JsonObject());
	}

	private synchronized User authenticate(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		try {
			User user = users.get(Long.parseLong(credentials.substring(0, colon)));
			return user != null && user.keys.containsKey(credentials.substring(colon + 1)) ? user : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String authKey(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return credentials.substring(credentials.indexOf(':') + 1);
	}

	// ---- profile

	private static JsonObject defaultPreferences() {
		JsonObject summary = new JsonObject();
		summary.addProperty("wlk", "steps,distance,duration");
		summary.addProperty("run", "distance,duration,steps");
		summary.addProperty("cyc", "distance,duration");
		JsonObject notifications = new JsonObject();
		notifications.addProperty("daily", true);
		notifications.addProperty("records", true);
		JsonObject units = new JsonObject();
		units.addProperty("metric", true);
		JsonObject preferences = new JsonObject();
		preferences.add("summary", summary);
		preferences.add("notifications", notifications);
		preferences.add("units", units);
		preferences.add("user", new JsonObject());
		return preferences;
	}

	private JsonObject profile(User user) {
		JsonObject profile = new JsonObject();
		// the first day the user has: the registration, or earlier data the device uploaded
		long first = user.created;
		for (Storyline.Point point : user.locations) {
			first = Math.min(first, point.time);
		}
		for (List<Storyline.Steps> steps : List.of(user.steps, user.hwsteps)) {
			for (Storyline.Steps record : steps) {
				first = Math.min(first, record.from);
			}
		}
		profile.addProperty("firstDate", Storyline.DAY.format(Instant.ofEpochMilli(first).atZone(user.zone()).toLocalDate()));
		profile.add("preferences", user.preferences.deepCopy());
		return profile;
	}

	private Answer putProfile(User user, JsonObject body) {
		JsonObject preferences = body.getAsJsonObject("preferences");
		if (preferences == null) {
			return error(400, "invalid_request");
		}
		for (Map.Entry<String, JsonElement> entry : preferences.entrySet()) {
			JsonElement current = user.preferences.get(entry.getKey());
			if (current != null && current.isJsonObject() && entry.getValue().isJsonObject()) {
				for (Map.Entry<String, JsonElement> field : entry.getValue().getAsJsonObject().entrySet()) {
					current.getAsJsonObject().add(field.getKey(), field.getValue());
				}
			} else {
				user.preferences.add(entry.getKey(), entry.getValue());
			}
		}
		return status(new JsonObject());
	}

	// ---- uploads and the daily summary

	private Answer upload(User user, Map<String, byte[]> parts) {
		if (parts == null || !parts.containsKey("metadata.json")) {
			return error(400, "invalid_request");
		}
		JsonObject collections = new JsonObject();
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			String name = part.getKey();
			if ("metadata.json".equals(name)) {
				continue;
			}
			String key = name.replace("coll-", "").replace("-deflated.json", "").replace("-deflated.bin", "");
			JsonObject status = new JsonObject();
			try {
				byte[] data = inflate(part.getValue());
				if (!"accl".equals(key)) {
					store(user, key, JsonParser.parseString(new String(data, StandardCharsets.UTF_8))
							.getAsJsonObject().getAsJsonArray(key));
				}
				status.addProperty("status", "OK");
			} catch (IOException | RuntimeException e) {
				status.addProperty("status", "error");
				status.addProperty("message", "could not read " + name + ": " + e.getMessage());
			}
			collections.add(key, status);
		}
		JsonObject answer = new JsonObject();
		answer.add("collections", collections);
		return ok(answer);
	}

	private static void store(User user, String key, JsonArray items) {
		Storyline.Point previous = null;
		for (JsonElement item : items) {
			switch (key) {
				case "locations":
					if (item.isJsonPrimitive() && previous != null) {
						// same spot again, the time given in tenths of a second after the previous
						previous = new Storyline.Point(previous.time + item.getAsLong() * 100, previous.lat,
								previous.lon, previous.hacc);
					} else {
						JsonObject l = item.getAsJsonObject();
						previous = new Storyline.Point(Math.round(l.get("time").getAsDouble() * 1000),
								l.get("lat").getAsDouble(), l.get("lon").getAsDouble(),
								l.has("hacc") ? l.get("hacc").getAsDouble() : 0);
					}
					user.locations.add(previous);
					break;
				case "steps":
				case "hwsteps":
					JsonObject s = item.getAsJsonObject();
					(key.equals("steps") ? user.steps : user.hwsteps).add(new Storyline.Steps(
							s.get("from").getAsLong() * 1000, s.get("to").getAsLong() * 1000, s.get("n").getAsLong()));
					break;
				case "timezones":
					user.timeZone = item.getAsJsonObject().get("name").getAsString();
					break;
				default:
					user.events.add(item);
					break;
			}
		}
	}

	private Answer summary(HttpExchange exchange, User user, String date) {
		LocalDate day;
		try {
			day = LocalDate.parse(date, Storyline.DAY);
		} catch (DateTimeParseException e) {
			return error(400, "invalid_date");
		}
		JsonObject answer = Storyline.day(user.locations, user.steps, user.hwsteps, user.places, user.assignments,
				user.corrections, user.zone(), day);
		if (answer == null) {
			return error(403, "no_data");
		}
		String body = answer.toString();
		String etag = "\"" + md5(body) + "\"";
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			Answer notModified = new Answer(304, (String) null, null);
			notModified.headers.put("ETag", etag);
			return notModified;
		}
		Answer ok = ok(answer);
		ok.headers.put("ETag", etag);
		return ok;
	}

	// ---- places and the operations the app replays

	private Answer searchPlaces(User user, Map<String, String> params) {
		JsonArray found = new JsonArray();
		for (Storyline.Place place : near(user.places.values(), params, null)) {
			found.add(place.json.deepCopy());
		}
		JsonObject answer = new JsonObject();
		answer.add("places", found);
		return ok(answer);
	}

	/** Facebook places: those the user picked before, and the venues of the area. */
	private Answer searchFacebookPlaces(User user, Map<String, String> params) {
		JsonArray found = new JsonArray();
		List<Storyline.Place> known = new ArrayList<Storyline.Place>(user.places.values());
		known.addAll(venues);
		java.util.Set<String> listed = new java.util.HashSet<String>();
		for (Storyline.Place place : near(known, params, "facebook")) {
			JsonObject json = place.json;
			JsonObject extra = json.has("extra") ? json.getAsJsonObject("extra") : new JsonObject();
			double[] at = place.location();
			JsonObject fb = new JsonObject();
			fb.addProperty("id", extra.has("id") ? extra.get("id").getAsString() : String.valueOf(place.id));
			if (!listed.add(fb.get("id").getAsString())) {
				continue;
			}
			fb.addProperty("name", text(json, "name"));
			fb.addProperty("category", extra.has("category") ? extra.get("category").getAsString() : "");
			JsonObject location = new JsonObject();
			location.addProperty("latitude", at[0]);
			location.addProperty("longitude", at[1]);
			fb.add("location", location);
			JsonArray categories = new JsonArray();
			if (extra.has("icon")) {
				JsonObject category = new JsonObject();
				category.add("icon", extra.get("icon"));
				categories.add(category);
			}
			fb.add("category_list", categories);
			found.add(fb);
		}
		JsonObject answer = new JsonObject();
		answer.add("places", found);
		return ok(answer);
	}

	/** Places not expired within radius of lat/lon (and with text in the name), nearest first. */
	private static List<Storyline.Place> near(Iterable<Storyline.Place> places, Map<String, String> params,
			String type) {
		double lat = Double.parseDouble(params.get("lat"));
		double lon = Double.parseDouble(params.get("lon"));
		double radius = params.containsKey("radius") ? Double.parseDouble(params.get("radius")) : 200;
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 30;
		String text = params.get("text");
		List<Storyline.Place> found = new ArrayList<Storyline.Place>();
		for (Storyline.Place place : places) {
			double[] at = place.location();
			String name = text(place.json, "name");
			if (at == null || place.isExpired() || Storyline.distance(lat, lon, at[0], at[1]) > radius
					|| (type != null && !type.equals(text(place.json, "type")))
					|| (text != null && (name == null || !name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))))) {
				continue;
			}
			found.add(place);
		}
		found.sort((a, b) -> Double.compare(Storyline.distance(lat, lon, a.location()[0], a.location()[1]),
				Storyline.distance(lat, lon, b.location()[0], b.location()[1])));
		return found.size() > limit ? found.subList(0, limit) : found;
	}

	/** Reverse geocoding: the name of the nearest public venue users picked, "--" for none. */
	private synchronized Answer geoquery(Map<String, String> params) {
		double lat = Double.parseDouble(params.get("lat"));
		double lon = Double.parseDouble(params.get("lon"));
		List<Storyline.Place> venues = new ArrayList<Storyline.Place>();
		for (User user : users.values()) {
			for (Storyline.Place place : user.places.values()) {
				for (String type : PUBLIC_PLACE_TYPES) {
					if (type.equals(text(place.json, "type"))) {
						venues.add(place);
					}
				}
			}
		}
		JsonObject nearest = Storyline.nearest(venues, lat, lon, Storyline.STAY_RADIUS);
		JsonObject answer = new JsonObject();
		answer.addProperty("name", nearest != null && text(nearest, "name") != null ? text(nearest, "name") : "--");
		return ok(answer);
	}

	private Answer createPlace(User user, JsonObject body) {
		JsonObject json = body.getAsJsonObject("place").deepCopy();
		json.remove("id");
		Storyline.Place place = new Storyline.Place(nextPlaceId++, json);
		json.addProperty("id", place.id);
		user.places.put(place.id, place);
		assign(user, body, place);
		return ok(json.deepCopy());
	}

	private Answer updatePlace(User user, JsonObject body) {
		JsonObject json = body.getAsJsonObject("place").deepCopy();
		Storyline.Place place = json.has("id") ? user.places.get(json.get("id").getAsLong()) : null;
		if (place == null) {
			return error(404, "unknown_place");
		}
		place.json = json;
		assign(user, body, place);
		return ok(json.deepCopy());
	}

	private Answer deletePlace(User user, JsonObject body) {
		JsonObject given = body.has("place") ? body.getAsJsonObject("place") : body.getAsJsonObject("oldPlace");
		Storyline.Place place = given != null && given.has("id") ? user.places.get(given.get("id").getAsLong()) : null;
		if (place == null) {
			return error(404, "unknown_place");
		}
		if (!place.isExpired()) {
			place.json.addProperty("expired", Storyline.format(System.currentTimeMillis(), user.zone()));
		}
		return ok(place.json.deepCopy());
	}

	/** The operation's segment, when it has one, now shows the place. */
	private static void assign(User user, JsonObject body, Storyline.Place place) {
		if (body.has("segment") && body.get("segment").isJsonObject()) {
			JsonObject segment = body.getAsJsonObject("segment");
			user.assignments.add(new Storyline.Assignment(time(text(segment, "startTime")),
					time(text(segment, "endTime")), place.id));
		}
	}

	private Answer correctActivity(User user, JsonObject body) {
		String newActivity = text(body, "newActivity");
		if (newActivity == null) {
			return error(400, "invalid_request");
		}
		user.corrections.add(new Storyline.Correction(time(text(body, "startTime")), newActivity));
		return status(new JsonObject());
	}

	/** The app's times: 20140315T142030+0200, perhaps with milliseconds. */
	private static long time(String text) {
		if (text == null) {
			throw new IllegalStateException("time missing");
		}
		try {
			return ZonedDateTime.parse(text, Storyline.TIME).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			try {
				return ZonedDateTime.parse(text, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSSZ")).toInstant()
						.toEpochMilli();
			} catch (DateTimeParseException again) {
				throw new IllegalStateException("bad time: " + text, again);
			}
		}
	}

	// ---- connected apps

	private Answer connectedApps(User user) {
		JsonArray apps = new JsonArray();
		for (JsonObject grant : user.grants.values()) {
			JsonObject app = new JsonObject();
			JsonObject client = grant.getAsJsonObject("client").deepCopy();
			client.addProperty("info_url", url + "/apps/" + encode(text(client, "client_id")) + "/info?token="
					+ encode(text(grant, "token")));
			app.add("client", client);
			app.add("scope", grant.get("scope"));
			apps.add(app);
		}
		return new Answer(200, apps.toString(), "application/json");
	}

	private Answer pinInfo(String pin) {
		JsonObject request = pins.get(pin);
		return request != null ? ok(request.deepCopy()) : error(404, "invalid_code");
	}

	private Answer approvePin(User user, String pin) {
		JsonObject request = pins.remove(pin);
		if (request == null) {
			return error(404, "invalid_code");
		}
		grant(user, request.getAsJsonObject("client"), text(request, "scope"));
		return status(new JsonObject());
	}

	private Answer clientInfo(String clientId) {
		JsonObject client = clients.get(clientId);
		return client != null ? ok(client.deepCopy()) : error(404, "invalid_request");
	}

	private Answer authorize(User user, JsonObject body) {
		JsonObject client = clients.get(text(body, "client_id"));
		String redirectUri = text(body, "redirect_uri");
		String scope = text(body, "scope");
		if (client == null || redirectUri == null || !redirectUri.startsWith(text(client, "redirect_uri"))) {
			return error(400, "invalid_request");
		}
		if (!"code".equals(text(body, "response_type"))) {
			return error(400, "unsupported_response_type");
		}
		if (scope == null || !scope.trim().matches("(activity|location)( +(activity|location))*")) {
			return error(400, "invalid_scope");
		}
		grant(user, client, scope.trim());
		StringBuilder redirect = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?')
				.append("code=").append(token());
		String state = text(body, "state");
		if (state != null) {
			redirect.append("&state=").append(encode(state));
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("redirect_uri", redirect.toString());
		return ok(answer);
	}

	private void grant(User user, JsonObject client, String scope) {
		JsonObject grant = new JsonObject();
		grant.add("client", client.deepCopy());
		grant.addProperty("scope", scope);
		grant.addProperty("token", token());
		user.grants.put(text(client, "client_id"), grant);
	}

	private Answer deauthorize(User user, String clientId, JsonObject body) {
		JsonObject grant = user.grants.get(clientId);
		if (grant == null || !text(grant, "token").equals(text(body, "token"))) {
			return error(404, "invalid_token");
		}
		user.grants.remove(clientId);
		return status(new JsonObject());
	}

	/** The info page of a connected app, with the link that withdraws its access. */
	private synchronized Answer infoPage(String clientId, String token) {
		for (User user : users.values()) {
			JsonObject grant = user.grants.get(clientId);
			if (grant != null && text(grant, "token").equals(token)) {
				JsonObject client = grant.getAsJsonObject("client");
				String link = "moves://app/deauthorize?client_id=" + encode(clientId) + "&token=" + encode(token);
				return new Answer(200, "<html><body><h1>" + html(text(client, "name")) + "</h1><p>"
						+ html(text(client, "company")) + "</p><p>Access: " + html(text(grant, "scope"))
						+ "</p><p><a href=\"" + html(link) + "\">Disconnect</a></p></body></html>", "text/html");
			}
		}
		return new Answer(404, "<html><body><p>Unknown app.</p></body></html>", "text/html");
	}

	/** A venue category icon: a solid square in a colour of its name, as large as the digits before .png say. */
	private static Answer icon(String path) {
		java.util.regex.Matcher size = Pattern.compile("([0-9]+)\\.png$").matcher(path);
		int side = size.find() ? Math.min(Integer.parseInt(size.group(1)), 512) : 72;
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Math.max(side, 1), Math.max(side, 1),
				java.awt.image.BufferedImage.TYPE_INT_ARGB);
		int color = 0xFF000000 | (path.hashCode() & 0xFFFFFF);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, color);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(image, "png", png);
		} catch (IOException e) {
			return error(500, "icon_failed");
		}
		return new Answer(200, png.toByteArray(), "image/png");
	}

	// ---- HTTP and JSON helpers

	private static Answer ok(JsonObject json) {
		return new Answer(200, json.toString(), "application/json");
	}

	private static Answer status(JsonObject json) {
		json.addProperty("status", "OK");
		return ok(json);
	}

	private static Answer error(int status, String id) {
		JsonObject json = new JsonObject();
		json.addProperty("error", id);
		return new Answer(status, json.toString(), "application/json");
	}

	private static void send(HttpExchange exchange, Answer answer) throws IOException {
		for (Map.Entry<String, String> header : answer.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		if (answer.bytes != null) {
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			exchange.sendResponseHeaders(answer.status, answer.bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer.bytes);
			}
			return;
		}
		if (answer.body == null) {
			exchange.sendResponseHeaders(answer.status, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=utf-8");
		byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
				gzip.write(bytes);
			}
			bytes = packed.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(answer.status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject json(String body) {
		return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
	}

	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
		}
		return params;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String html(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws IOException {
		return readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(data)));
	}

	/** The parts of a multipart/form-data body by their form name. */
	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length;
			if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
				break;
			}
			headersStart += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
			java.util.regex.Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				byte[] content = new byte[next - (headersEnd + 4)];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				parts.put(name.group(1), content);
			}
			start = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The parts as the request log keeps them: JSON parts inflated, binary ones by size. */
	private static String describe(Map<String, byte[]> parts) {
		JsonObject described = new JsonObject();
		for (Iterator<Map.Entry<String, byte[]>> it = parts.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, byte[]> part = it.next();
			String name = part.getKey();
			String value;
			try {
				if (name.endsWith("-deflated.json")) {
					value = new String(inflate(part.getValue()), StandardCharsets.UTF_8);
				} else if (name.endsWith(".json")) {
					value = new String(part.getValue(), StandardCharsets.UTF_8);
				} else {
					value = part.getValue().length + " bytes";
				}
			} catch (IOException e) {
				value = part.getValue().length + " bytes (not deflated)";
			}
			described.addProperty(name, value);
		}
		return described.toString();
	}
}
