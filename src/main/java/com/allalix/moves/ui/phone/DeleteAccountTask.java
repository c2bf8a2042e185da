/*
 * Runs the account API's getRecord for the user on a background thread. Back on the main thread,
 * it calls the activity's deleteAccount only if the response's status is "OK". Any other outcome
 * goes to onAccountNetworkError, including a null response after an I/O or JSON failure.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.log.Logger;

class DeleteAccountTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Holds the JSONException or IOException from the background call; it is null when the call
     * returned normally.
     */
    private Exception exception;

    final SimpleAccountActivity activity;
    private final AccountApi apiClient;
    private final String userId;

    public DeleteAccountTask(SimpleAccountActivity activity, Context context, String userId) {
        this.activity = activity;
        this.apiClient = ApiClientProvider.getAccountApi(context);
        this.userId = userId;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        exception = null;
        JSONObject json = null;

        try {

            // When either exception is caught, json stays null, and that null is passed on to
            // handleResponse.
            json = apiClient.getRecord(userId);

        } catch (JSONException e) {

            exception = e;

        } catch (IOException e) {

            exception = e;
        }

        return json;
    }

    protected void onPostExecute(JSONObject json) {

        handleResponse(json);
    }

    protected void handleResponse(JSONObject json) {

        if (SimpleAccountActivity.debug) {
            Logger.logDebug(SimpleAccountActivity.tag, "DeleteAccountTask response: " + json);
        }

        // optString returns an empty string for a missing status, so a response without one counts
        // as a failure.
        boolean success = json != null && "OK".equals(json.optString("status"));
        if (success) {
            activity.deleteAccount();
        } else {
            activity.onAccountNetworkError();
        }
    }
}
