/*
 * Registers an authorization with the account API in the background, using the client's request
 * parameters. Back on the main thread, a response without an "error" field has its "redirect_uri"
 * passed to onAuthSucceeded, together with the dialog arguments. Every failure reaches the
 * activity through deliverError: a server error field as its own code, and a null result or
 * unreadable response as "server_error".
 */
package com.allalix.moves.ui.phone.apps;

import android.os.AsyncTask;
import android.os.Bundle;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.MovesContract;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class AuthorizeAppTask extends AsyncTask<Void, Void, JSONObject> {
	
	final BaseAppsActivity activity;
	final String clientId;
	final String redirectUri;
	final String scope;
	final String state;
	final Bundle arguments;
	
	AuthorizeAppTask(BaseAppsActivity activity, String clientId, String redirectUri,
			String scope, String state, Bundle arguments) {
		this.activity = activity;
		this.clientId = clientId;
		this.redirectUri = redirectUri;
		this.scope = scope;
		this.state = state;
		this.arguments = arguments;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		return authorizeApp(params);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		onAuthorized(result);
	}
	
	protected JSONObject authorizeApp(Void... params) {
		AccountApi api = ApiClientProvider.getAccountApi(activity);
		try {
			return api.register("code", clientId, redirectUri, scope, state);
		} catch (JSONException e) {
			// Parse failures are logged and I/O failures are silent; both fall through to null,
			// which onAuthorized reports as "server_error".
			activity.logEvent(MovesContract.Event.create("other", "parsing/formatting authorizeApp failed", e));
		} catch (IOException e) {
			// failure is delivered as a server error
		}
		return null;
	}

	protected void onAuthorized(JSONObject result) {
		if (result != null) {
			try {
				// An "error" field takes precedence, and its value is handed to the caller
				// unchanged as the error code.
				if (result.has("error")) {
					String error = result.getString("error");
					activity.deliverError(error);
					return;
				} else {
					// The returned "redirect_uri" is what deliverAuthResult later parses as the
					// uri to open for the client.
					String pin = result.getString("redirect_uri");
					activity.onAuthSucceeded(pin, arguments);
					return;
				}
			} catch (JSONException e) {
				// After logging, control falls through to the "server_error" delivery below.
				activity.logEvent(MovesContract.Event.create("apps", "parsing authorizeApp failed", e));
			}
		}
		activity.deliverError("server_error");
	}
	
}
