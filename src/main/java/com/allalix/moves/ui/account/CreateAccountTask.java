/*
 * Runs account creation off the UI thread for CreateAccountFragment and locks its form while the
 * request is in flight. onPreExecute disables the buttons and fields and shows progress.
 * doInBackground first registers the device if the profile store has no registration, then calls
 * createAccount. onPostExecute restores the form and hands the result to
 * fragment.handleCreateResult, which receives null after an I/O or JSON failure.
 */
package com.allalix.moves.ui.account;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.util.DeviceInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class CreateAccountTask extends AsyncTask<Void, Void, AuthResult> {

    final CreateAccountFragment fragment;

    private final String email;
    private final String password;
    private final Context context;
    private final ProfileStore credentialStore;

    /**
     * Not final because doInBackground replaces it after a first-time registration.
     */
    private AccountApi api;

    public CreateAccountTask(CreateAccountFragment fragment, Context context, String email, String password) {
        this.fragment = fragment;
        this.context = context;
        this.api = ApiClientProvider.getAccountApi(context);
        this.email = email;
        this.password = password;
        this.credentialStore = ProfileStore.getInstance(context);
    }

    /**
     * Undoes each change made in onPreExecute before delegating, so the form is usable again
     * whatever the result, including null.
     */
    protected void onCreateResult(AuthResult result) {
        // hide progress
        fragment.setButtonsEnabled(true);
        fragment.emailField.setEnabled(true);
        fragment.passwordField.setEnabled(true);
        fragment.hideProgress();
        fragment.handleCreateResult(result);
    }

    @Override
    protected void onPreExecute() {
        // show progress
        fragment.setButtonsEnabled(false);
        fragment.emailField.setEnabled(false);
        fragment.passwordField.setEnabled(false);
        fragment.showProgress();
    }

    @Override
    protected AuthResult doInBackground(Void... params) {
        // Stays null unless createAccount returns, so both caught failures reach the fragment as
        // null.
        AuthResult result = null;
        try {
            // register the device first if needed
            if (!credentialStore.isRegistered()) {
                JSONObject response = api.login(DeviceInfo.getVersionName(context),
                                                DeviceInfo.getDeviceName(context));
                // Saved before the client is rebuilt below, so createAccount runs on the rebuilt
                // client rather than on the one made in the constructor.
                credentialStore.setRegistration(response);
                // recreate the api client with the new registration
                ApiClientProvider.reset();
                api = ApiClientProvider.getAccountApi(context);
            }
            // try to create account
            result = api.createAccount(email, password);
            // A failed result is returned as is and leaves the stored account unchanged.
            if (result.success) {
                // remember the account email
                fragment.credentialStore.setAccount(email, false);
            }
        } catch (JSONException e) {
            // Failures are logged and tracked as "other" events, then mapped to a null result;
            // runtime exceptions are not caught here.
            Logger.logError(CreateAccountFragment.TAG, "json error while creating account", e);
            fragment.trackEvent(MovesContract.Event.create("other", "error parsing create credentials response", e));
            result = null;
        } catch (IOException e) {
            Logger.logError(CreateAccountFragment.TAG, "i/o error while creating account", e);
            fragment.trackEvent(MovesContract.Event.create("other", "i/o error creating credentials", e));
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        onCreateResult(result);
    }
}
