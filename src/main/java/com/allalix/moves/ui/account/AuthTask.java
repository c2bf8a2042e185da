/*
 * Signs in with email and password in the background. On an OK response it wipes local collection
 * data, settings and cached API clients, then stores the new registration, credentials and
 * profile. The constructor locks the SignInFragment form for the duration of the call, and
 * onPostExecute sorts the JSON response into success, conflict, error or empty, leaving each
 * outcome to a subclass.
 */
package com.allalix.moves.ui.account;

import android.content.Context;

import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.DeviceInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class AuthTask extends AccountTask<JSONObject> {
    final SignInFragment signInFragment;
    private final String email;
    private final boolean ignoreNotSignedOut;
    private final String deviceId;
    private final String deviceName;
    private final String password;

    public AuthTask(SignInFragment owner, Context context, String email, String password,
            boolean ignoreNotSignedOut) {
        super(owner, context);
        signInFragment = owner;
        this.email = email;
        this.password = password;
        this.ignoreNotSignedOut = ignoreNotSignedOut;
        // The deviceId field holds the app version name from DeviceInfo.
        deviceId = DeviceInfo.getVersionName(context);
        deviceName = DeviceInfo.getDeviceName(context);
        // The progress bar replaces the microcopy, and Cancel, Done, both fields and the
        // forgot-password link stay disabled until the task finishes.
        setShowViews(owner.progressBar);
        setHideViews(owner.microcopy);
        setButtons(owner.cancelAction, owner.doneAction);
        setDisabledViews(owner.emailField, owner.passwordField, owner.forgotPasswordLink);
    }

    @Override protected void onPostExecute(JSONObject resp) {
        // Super runs first, so the form is unlocked before any outcome handler runs.
        super.onPostExecute(resp);
        // Status is compared ignoring case: {"status":"ok"} goes to onSuccess and
        // {"status":"Conflict"} to onConflict, while a missing status gives "" from optString and
        // goes to onError.
        if (resp == null) {
            onEmptyResponse();
        } else if (isOk(resp)) {
            onSuccess(resp);
        } else if ("conflict".equalsIgnoreCase(resp.optString("status"))) {
            onConflict(resp);
        } else {
            onError(resp);
        }
    }

    private boolean isOk(JSONObject resp) {
        return resp != null && "OK".equalsIgnoreCase(resp.optString("status"));
    }
    
    protected abstract void onSuccess(JSONObject resp);

    protected abstract void onEmptyResponse();

    protected abstract void onConflict(JSONObject resp);

    protected abstract void onError(JSONObject resp);

    /**
     * Called from doInBackground, so signIn and everything it stores run off the main thread.
     */
    @Override protected JSONObject request(Context context) throws IOException, JSONException {
        return signIn(context);
    }

    protected JSONObject signIn(Context context) throws IOException, JSONException {
        JSONObject resp = ApiClientProvider.getAccountApi(context).updateProfile(email, password, deviceId, deviceName,
                ignoreNotSignedOut);
        if (isOk(resp)) {
            long installTimestamp;
            if (SignInFragment.DEBUG) {
                Logger.logDebug(SignInFragment.TAG, "sign-in success, mEmail: " + email + ", mIgnoreNotSignedOut: "
                        + ignoreNotSignedOut + ", cleaning all existing data & settings");
            }
            try {
                CollectionManager cm = CollectionManager.getInstance(context);
                cm.reset();
                // The install timestamp is read before the reset and written back after it, so it
                // survives the wipe.
                installTimestamp = signInFragment.accountManager.getInstallTimestamp();
                signInFragment.accountManager.reset(context);
                CollectorPreferences.getInstance(context).clearAll().commitEdits();
                // Stores and cached clients are cleared before the new registration is saved.
                ApiClientProvider.reset();

                if (SignInFragment.DEBUG) {
                    Logger.logDebug(SignInFragment.TAG, "setting registration object: " + resp);
                }
                signInFragment.accountManager.setRegistration(resp);
                signInFragment.accountManager.setInstallTimestamp(installTimestamp);
                if (SignInFragment.DEBUG) {
                    Logger.logDebug(SignInFragment.TAG, "clear profile notified flag");
                }
                signInFragment.accountManager.setAccountCreatedNotified(false).applyChanges();
                
                if (SignInFragment.DEBUG) {
                    Logger.logDebug(SignInFragment.TAG, "store credentials");
                }
                // optBoolean gives false when emailVerified is absent from the response.
                signInFragment.credentialStore.setAccount(email, resp.optBoolean("emailVerified"));
                signInFragment.credentialStore.broadcastSignIn();
                
                // read and store profile data
                try {
                    // Only an IOException is caught here, so a failed profile read still leaves
                    // the user signed in; a JSONException propagates to doInBackground, which then
                    // returns null.
                    signInFragment.accountManager.storeProfile(ApiClientProvider.getAccountApi(context).getProfile());
                    if (SignInFragment.DEBUG) {
                        Logger.logDebug(SignInFragment.TAG, "read profile from server");
                    }
                } catch (IOException e) {
                    Logger.logWarning(SignInFragment.TAG, "reading profile after signin failed");
                }

            } finally {
                // commit all account manager changes that were made
                signInFragment.accountManager.commitChanges();
            }

        }
        return resp;
    }
}
