/*
 * Looks up an app's status by PIN on a background thread and hands the answer back to the owning
 * apps screen. doInBackground stores the first argument as the PIN and asks the account API for
 * its status. onPostExecute then sends the activity either an error code or the PIN together with
 * the JSON reply for the approve dialog. The PIN field is written on the worker thread and read
 * later on the main thread, so execute must get the PIN as its first argument.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.log.Logger;

/**
 * Task for getting info for apps.
 */
class AppInfoTask extends AsyncTask<String, Void, JSONObject> {

    final BaseAppsActivity activity;

    private final AccountApi api;

    private String pin;

    public AppInfoTask(BaseAppsActivity activity, Context context) {

        this.activity = activity;

        this.api = ApiClientProvider.getAccountApi(context);

    }

    @Override
    protected JSONObject doInBackground(String... params) {

        return fetchAppInfo(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        handleResult(result);
    }

    protected void handleResult (JSONObject result) {

        if (BaseAppsActivity.DEBUG) {
            Logger.logDebug(BaseAppsActivity.TAG,"onPostExecute, result: " + result);
        }

        if (result != null) {
            if (result.has("error")) {
                // Stays "server_error" when the reply has an error key whose value cannot be read
                // as a string.
                String errorCode = "server_error";
                try {
                    errorCode = result.getString("error");
                } catch (JSONException e) {
                    Logger.logError(BaseAppsActivity.TAG, "parsing app info error response failed", e);
                }
                activity.deliverError(errorCode);
            } else {

                activity.showApproveDialog(pin, result);
            }
        } else {

            // A null result, as left by a failed request, is reported as a server error.
            activity.deliverError("server_error");
        }
    }

    protected JSONObject fetchAppInfo(String... params) {

        pin = params[0];

        JSONObject result = null;

        try {
            result = api.getStatus(pin);
        } catch (IOException e) {
            Logger.logError(BaseAppsActivity.TAG, "getting app info by pin failed", e);
        }

        return result;
    }


}
