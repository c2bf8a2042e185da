/*
 * Fetches the user's approved sessions from the account API in the background and returns them as
 * a JSON array. On IOException or IllegalStateException it returns null instead. It defines no
 * onPostExecute; ApprovedAppsTask supplies that and decides what the result shows.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;

import java.io.IOException;

import org.json.JSONArray;

class FetchApprovedAppsTask extends AsyncTask<Void, Void, JSONArray> {

	final AppsActivity activity;
	private final AccountApi api;
	
	public FetchApprovedAppsTask(AppsActivity activity, Context context) {
		this.activity = activity;
		// The API client is taken from the given context at construction, separate from the
		// activity reference kept for subclasses.
		this.api = ApiClientProvider.getAccountApi(context);
	}
	
	@Override
	protected JSONArray doInBackground(Void... params) {
		return fetchApprovedApps(params);
	}
	
	protected JSONArray fetchApprovedApps(Void... params) {
		try {
				return api.getSessions();
		} catch (IOException e) {
		} catch (IllegalStateException e) {
		}
		// null on failure
		return null;
	}
	
}
