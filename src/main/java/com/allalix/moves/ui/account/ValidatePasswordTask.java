/*
 * Checks the delete-account password by calling getDetails in the background, then routes the JSON
 * reply on the UI thread. The progress bar is hidden and the delete button shown again before
 * routing. A null reply goes to the network-error callback, an incorrect_password error sets a
 * field error, and status OK confirms deletion with the password.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.log.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class ValidatePasswordTask extends AsyncTask<Void, Void, JSONObject> {

    final DeleteAccountFragment fragment;

    private final AccountApi api;
    private final String password;

    public ValidatePasswordTask(DeleteAccountFragment fragment, Context context, String password) {
        this.fragment = fragment;
        this.api = ApiClientProvider.getAccountApi(context);
        this.password = password;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Cleared on each run so a failure from an earlier attempt is not left behind.
        fragment.error = null;
        JSONObject response = null;
        try {
            // check the password
            response = api.getDetails(password);
        } catch (JSONException e) {
            fragment.error = e;
        } catch (IOException e) {
            fragment.error = e;
        }
        // Null whenever getDetails threw a caught exception, which onPasswordChecked treats as a
        // network error.
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject reponse) {
        onPasswordChecked(reponse);
    }

    protected void onPasswordChecked(JSONObject response) {
        if (DeleteAccountFragment.DEBUG) {
            Logger.logDebug(DeleteAccountFragment.TAG, "ValidatePasswordTask response: " + response);
        }
        // hide progress bar and re-show the delete button
        fragment.progressBar.setVisibility(View.GONE);
        fragment.deleteButton.setVisibility(View.VISIBLE);
        // handle response
        if (response == null) {
            fragment.callbacks.onAccountNetworkError();
        } else if ("incorrect_password".equals(response.optString("error"))) {
            if (DeleteAccountFragment.DEBUG) {
                Logger.logDebug(DeleteAccountFragment.TAG, "DeleteAccountTask incorrect_password");
            }
            fragment.confirmText.setError(fragment.getString(R.string.m_account_delete_error_password));
        } else if ("OK".equals(response.optString("status"))) {
            // confirm the deletion and pass to parent
            fragment.callbacks.onPasswordValidatedForDataDeletion(password);
        }
    }
}
