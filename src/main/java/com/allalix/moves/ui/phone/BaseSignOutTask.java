package com.allalix.moves.ui.phone;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AuthResult;

/**
 * Stops all collector services, then signs out on the server (AccountApi.verifyEmail), off the UI
 * thread.
 */
class BaseSignOutTask extends AsyncTask<Void, Void, Object> {

    final AccountStatusActivity activity;

    private final AccountApi accountStore;

    public BaseSignOutTask(AccountStatusActivity activity, Context context) {
        this.activity = activity;
        this.accountStore = ApiClientProvider.getAccountApi(context);
    }

    @Override
    protected AuthResult doInBackground(Void... args) {
        try {
            // Services are stopped before the check runs, even when the verification itself later
            // fails.
            CollectorScheduler.create(activity).stopAllServices();
            // check account status
            return accountStore.verifyEmail();
        } catch (JSONException e) {
            // TODO handle JSON parsing error
        } catch (IOException e) {
            // TODO handle account verification error
        }
        // A JSON or I/O failure ends up here, so a null result means no account status.
        return null;
    }

}
