/*
 * Sends a password change off the UI thread. onPreExecute disables the form and shows progress,
 * doInBackground calls the account API, and onPostExecute re-enables the form and hands the result
 * to the fragment. Any caught failure leaves the result null, which the fragment then treats as a
 * network error.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.error.OutdatedVersionException;
import com.allalix.moves.provider.MovesContract;

import java.io.IOException;

import org.json.JSONException;

class ChangePasswordTask extends AsyncTask<Void, Void, AuthResult> {

    private final AccountApi accountApi;
    final ChangePasswordFragment fragment;
    private final String email;
    private final String password;

    public ChangePasswordTask(ChangePasswordFragment fragment, Context context, String email, String password) {
        this.fragment = fragment;
        this.accountApi = ApiClientProvider.getAccountApi(context);
        this.email = email;
        this.password= password;
    }

    /**
     * Undoes each disable from onPreExecute before passing the result on, so the form is usable
     * again whatever the outcome.
     */
    protected void onChangeComplete(AuthResult result) {
        fragment.setButtonsEnabled(true);
        fragment.passwordField.setEnabled(true);
        fragment.newPasswordField.setEnabled(true);
        fragment.newPasswordAgainField.setEnabled(true);
        fragment.forgotPasswordLink.setEnabled(true);
        fragment.hideProgress();
        fragment.handleCreateResult(result);
    }

    @Override
    protected void onPreExecute() {
        fragment.setButtonsEnabled(false);
        fragment.passwordField.setEnabled(false);
        fragment.newPasswordField.setEnabled(false);
        fragment.newPasswordAgainField.setEnabled(false);
        fragment.forgotPasswordLink.setEnabled(false);
        fragment.showProgress();
    }

    @Override
    protected AuthResult doInBackground(Void... params) {
        AuthResult result = null;

        // Parse and I/O failures are tracked as events, and an outdated-version response goes to
        // the credential store. In each of these cases null is returned.
        try{
            result = accountApi.resetPassword(email, password);
        } catch (JSONException e) {
            fragment.trackEvent(MovesContract.Event.create("other", "error parsing change password response", e));
        } catch (OutdatedVersionException e) {
            fragment.credentialStore.handleOutdatedVersion();
        } catch (IOException e) {
            fragment.trackEvent(MovesContract.Event.create("other", "i/o error while changing password", e));
        }

        return result;
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        onChangeComplete(result);
    }
}
