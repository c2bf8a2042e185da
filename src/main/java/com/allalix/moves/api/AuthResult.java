/*
 * Carries the outcome of an account call: success built from reply JSON with optional email
 * fields, or failure with an error id taken from the reply's "error" key, or set to "other" with
 * the HTTP reason phrase.
 */
package com.allalix.moves.api;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResult {

	public final boolean success;
	public final String errorId;
	public final String errorMessage;
	public String email;
	public boolean emailVerified;
	
	protected AuthResult(boolean success, String errorId, String errorMessage) {
		this.success = success;
		this.errorId = errorId;
		this.errorMessage = errorMessage;
	}
	
	public static AuthResult fromJson(JSONObject j) {
		final AuthResult r = new AuthResult(true, null, null);
		// A missing email stays null and a missing flag reads as false.
		r.email = j.optString("email", null);
		r.emailVerified = j.optBoolean("emailVerified", false);
		return r;
	}
	
	public static AuthResult failure(String errorId, String errorMessage) {
		return new AuthResult(false, errorId, errorMessage);
	}

	public static AuthResult fromErrorJson(JSONObject j) throws JSONException {
		// getString throws JSONException when the key is absent.
		final String errorId = j.getString("error");
		return failure(errorId, null);
	}
	
	public static AuthResult fromException(HttpResponse e) {
		final String errorId = "other";
		return failure(errorId, e.getStatusLine().getReasonPhrase());
	}
	
	@Override
	public String toString() {
		return "{success: " + success + ", errorId: " + errorId + ", errorMessage: " + errorMessage + "}";
	}
}
