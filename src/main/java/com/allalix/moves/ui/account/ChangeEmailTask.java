/*
 * Sends the new email and password on a background thread and, on success, stores the new email as
 * the account name. While it runs, the ChangeEmailFragment's fields and buttons are disabled and
 * the progress bar is shown. Afterwards they are restored, and the result, null on any failure,
 * goes to handleChangeResult.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.provider.MovesContract;

import java.io.IOException;

import org.json.JSONException;

class ChangeEmailTask extends AsyncTask<Void, Void, AuthResult> {
    private final AccountApi accountApi;
    private final String email;
    final ChangeEmailFragment owner;
    private final String password;

    public ChangeEmailTask(ChangeEmailFragment owner, Context context, String email, String password) {
        this.owner = owner;
        // The API client is obtained on the thread that builds the task, before it executes.
        accountApi = ApiClientProvider.getAccountApi(context);
        this.email = email;
        this.password = password;
    }

    @Override protected void onPostExecute(AuthResult result) {
        owner.emailField.setEnabled(true);
        owner.passwordField.setEnabled(true);
        owner.setButtonsEnabled(true);
        // The form is restored before handleChangeResult runs, so any error is shown on enabled
        // fields.
        owner.hideProgress();
        owner.handleChangeResult(result);
    }

    @Override protected void onPreExecute() {
        owner.emailField.setEnabled(false);
        owner.passwordField.setEnabled(false);
        owner.setButtonsEnabled(false);
        owner.showProgress();
    }

    @Override protected AuthResult doInBackground(Void... params) {
        AuthResult result;
        try {
            result = accountApi.changePassword(email, password);
            if (result.success) {
                // The new email is stored only when the server reports success.
                owner.credentialStore.setAccount(email);
            }
        } catch (JSONException e) {
            MovesContract.Event event = MovesContract.Event.create("other", "error parsing change email response", e);
            owner.trackEvent(event);
            result = null;
        } catch (OutdatedVersionException e) {
            // An outdated-version failure clears the stored account without reporting an event.
            owner.credentialStore.clearAccount();
            result = null;
        } catch (IOException e) {
            MovesContract.Event event = MovesContract.Event.create("other", "i/o error while changing email", e);
            owner.trackEvent(event);
            result = null;
        }
        return result;
    }
}
