/*
 * Fetches a client's settings by client id in the background, then decides on the main thread how
 * the authorize request goes on. A null result becomes "server_error", and a response with an
 * "error" field delivers that code. Otherwise the approval dialog shows the client's name and
 * company, with the original request parameters as its arguments. It is tagged "tagApproveDialog",
 * so BaseAppsActivity handles its callbacks: with no "pin" argument, dismissal starts
 * AuthorizeAppTask, and confirmation sends "access_denied".
 */
package com.allalix.moves.ui.phone.apps;

import android.os.AsyncTask;
import android.os.Bundle;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.ui.apps.AppPermissionDialogFragment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class FetchAppInfoTask extends AsyncTask<Void, Void, JSONObject> {

	final BaseAppsActivity activity;
	final String clientId;
	final String redirectUri;
	final String scope;
	final String state;
	
	FetchAppInfoTask(BaseAppsActivity activity, String clientId, String redirectUri, String scope, String state) {
		this.activity = activity;
		this.clientId = clientId;
		this.redirectUri = redirectUri;
		this.scope = scope;
		this.state = state;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		return fetchAppInfo(params);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		onAppInfoFetched(result);
	}
	
	protected JSONObject fetchAppInfo(Void... params) {
		AccountApi api = ApiClientProvider.getAccountApi(activity);
		try {
			// Only IOException is caught here; it yields null, which onAppInfoFetched turns into
			// "server_error".
			return api.getSettings(clientId);
		} catch (IOException e) {
			// handled on post execute as a server error
		}
		return null;
	}
	
	protected void onAppInfoFetched(JSONObject result) {
		if (result == null) {
			activity.deliverError("server_error");
			return;
		}
		if (result.has("error")) {
			// optString turns a non-string error value into text before it is delivered.
			activity.deliverError(result.optString("error"));
			return;
		}
		// show the approval dialog
		try {
			Bundle arguments = new Bundle();
			// These keys are the ones BaseAppsActivity.onDialogDismissed reads back to build the
			// AuthorizeAppTask.
			arguments.putString("clientId", clientId);
			arguments.putString("redirectUri", redirectUri);
			arguments.putString("scope", scope);
			arguments.putString("state", state);
			AppPermissionDialogFragment
					.newInstance(result.getString("name"),
							result.getString("company"),
							scope, arguments)
					.show(activity.getSupportFragmentManager(), "tagApproveDialog");
		} catch (JSONException e) {
			// A settings response without "name" or "company" is reported as "server_error" and no
			// dialog is shown.
			activity.deliverError("server_error");
		}
	}
	
}
