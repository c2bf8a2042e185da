package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.MovesContract;

import java.io.IOException;

import org.json.JSONException;

class DeauthorizeAppTask extends AsyncTask<Uri, Void, String> {

	final AppInfoActivity activity;
	private final AccountApi api;
	
	public DeauthorizeAppTask(AppInfoActivity activity, Context context) {
		this.activity = activity;
		this.api = ApiClientProvider.getAccountApi(context);
	}
	
	@Override
	protected String doInBackground(Uri... params) {
		return deauthorize(params);
	}
	
	/**
	 * Deauthorize the app.
	 * @param params The app uri, with client_id and token as query params
	 */
	protected String deauthorize(Uri... params) {
		String accessToken = null;
		Uri appUri = params[0];
		String clientId = appUri.getQueryParameter("client_id");
		String token = appUri.getQueryParameter("token");
		try {
			accessToken = api.fetchToken(clientId, token);
		} catch (JSONException e) {
			activity.logEvent(MovesContract.Event.error("deauthorizing app failed", e));
		} catch (IOException e) {
			// ignored, returns null
		}
		return accessToken;
	}

	@Override
	protected void onPostExecute(String result) {
		// back to the list, which reloads on resume; a failure shows the error dialog
		if (result != null) {
			activity.finish();
		} else {
			activity.deliverError("server_error");
		}
	}

}
