/*
 * Converts app client descriptions between JSON and immutable AppInfo values. fromJson accepts a
 * wrapper that nests the fields under "client" with "scope" beside them, or a flat object.
 * fromJsonArray applies fromJson to each entry. Scope is kept as bit flags: parseScopeValue takes
 * an integer as it is, or parses a space-separated string with parseScope. Equality and hashing
 * use only the client id.
 */
package com.allalix.moves.appinfo;

import android.text.TextUtils;

import com.allalix.moves.log.Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

	private static final String TAG = Logger.tagFor(AppInfo.class);

	// immutable

	private final String clientId;
	private final String name;
	private final String company;
	private final int scope;
	private final String redirectUri;
	private final String infoUrl;

	public AppInfo(String clientId, String name, String company, String redirectUri, String infoUrl, int scope) {
		this.clientId = clientId;
		this.name = name;
		this.company = company;
		this.scope = scope;
		this.redirectUri = redirectUri;
		this.infoUrl = infoUrl;
	}

	// scope flags: 1 for activity, 2 for location
	public static int parseScope(String scope) {
		// Tokens are split on whitespace and OR-ed in. "activity location" gives 3, a repeated
		// token sets the same bit again, unknown tokens add nothing, and null or empty input
		// returns 0.
		int value = 0;
		if (!TextUtils.isEmpty(scope)) {
			final StringTokenizer st = new StringTokenizer(scope);
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				if ("activity".equals(token)) {
					value |= 1;
				} else if ("location".equals(token)) {
					value |= 2;
				}
			}

		}
		return value;
	}

	public String getName() {
		return name;
	}

	public String getCompany() {
		return company;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public static AppInfo fromJsonString(String jsonString) throws JSONException {
		return fromJson(new JSONObject(jsonString));
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		// info_url is not written, so fromJson on this output gets optString's empty string for
		// infoUrl.
		json.put("client_id", clientId);
		json.put("company", company);
		json.put("name", name);
		json.put("scope", scope);
		json.put("redirect_uri", redirectUri);
		return json;
	}

	public String toJsonString() {
		try {
			return toJson().toString();
		} catch (JSONException jsone) {
			throw new IllegalStateException("formatting AppInfo to JSON failed", jsone);
		}

	}

	public static AppInfo fromJson(JSONObject json) throws JSONException {

		// the client fields are either nested under "client" (with the scope
		// beside them) or sit in the object itself
		final JSONObject client;
		int scope = 0;

		if (json.has("client")) {
			client = json.getJSONObject("client");
			// In the nested form scope is required, because JSONObject.get throws JSONException
			// when the key is absent.
			scope = parseScopeValue(json.get("scope"));
		} else {
			client = json;
			if (client.has("scope")) {
				scope = parseScopeValue(client.get("scope"));
			}
		}

		// getString throws when a key is missing, so client_id, name and company are required,
		// while redirect_uri and info_url fall back to optString's empty string.
		final String clientId = client.getString("client_id");
		final String name = client.getString("name");
		final String company = client.getString("company");
		final String redirectUri = client.optString("redirect_uri");
		final String infoUrl = client.optString("info_url");

		return new AppInfo(clientId, name, company, redirectUri, infoUrl, scope);
	}

	public static ArrayList<AppInfo> fromJsonArray(JSONArray array) {
		final int length = array.length();
		final ArrayList<AppInfo> result = new ArrayList<AppInfo>(length);
		for (int i = 0; i < length; i++) {
			try {
				// A failed entry is logged and dropped, so the result can be shorter than the
				// array and its indexes need not line up with the array's.
				result.add(fromJson(array.getJSONObject(i)));
			} catch (JSONException jsone) {
				Logger.logError(TAG, "parsing app info failed, skipping", jsone);
			}
		}
		return result;
	}

	private static int parseScopeValue(Object object) {

		final int result;

		// check if result was already parsed
		if (object instanceof Integer) {
			result = ((Integer) object).intValue();
		} else {
			result = parseScope((String) object);
		}

		return result;
	}

	@Override
	public boolean equals(Object other) {

		final boolean result;

		if (!(other instanceof AppInfo)) {
			result = false;
		} else {
			final AppInfo otherAppInfo = (AppInfo) other;
			// Only clientId counts, so entries that differ in name or scope compare equal, and
			// hashCode uses the same field to stay consistent.
			result = clientId.equals(otherAppInfo.clientId);
		}

		return result;
	}

	@Override
	public int hashCode() {
		return clientId.hashCode();
	}

}
