/*
 * Calls removeToken on the account API with the given pin in the background. The task's Boolean
 * result is true when the call returns and false when it throws one of the caught exceptions. Each
 * failure is logged under its own category: "other" for API and JSON errors, "network" for other
 * I/O errors.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.error.ApiIOException;
import com.allalix.moves.provider.MovesContract;

import java.io.IOException;

import org.json.JSONException;

class AuthorizeWithPinTask extends AsyncTask<Void, Void, Boolean> {

	final BaseAppsActivity activity;
	private final AccountApi api;
	private final String pin;
	
	public AuthorizeWithPinTask(BaseAppsActivity activity, Context context, String pin) {
		this.activity = activity;
		// The API client is taken from the context once, when the task is built, not on the
		// background thread.
		this.api = ApiClientProvider.getAccountApi(context);
		this.pin = pin;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return authorizeWithPin(params);
	}

	protected Boolean authorizeWithPin(Void... params) {
		try {
			api.removeToken(pin);
			return true;
		} catch (ApiIOException e) {
			activity.logEvent(MovesContract.Event.create("other", "authorizeApp failed", e));
		} catch (JSONException e) {
			activity.logEvent(MovesContract.Event.create("other", "parsing/formatting authorizeApp failed", e));
		} catch (IOException e) {
			// Plain I/O failures are logged without the exception object.
			activity.logEvent(MovesContract.Event.create("network", "I/O error while authorizeApp", null));
		}
		return false;
	}

}
