package com.allalix.moves;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.allalix.moves.log.Logger;

/**
 * The account linked to this device, kept in ProfileStore (create() returns a new instance on every
 * call, so no state lives here). The account email and its verified flag are the account; the
 * device registration is what the backend client signs its requests with.
 */
public class SessionManager extends AccountManager {

    private static final String TAG = Logger.tagFor(SessionManager.class);

    private final ProfileStore store;

    public SessionManager(Context context) {
        super(context);
        store = ProfileStore.getInstance(context);
    }

    /**
     * Signs out locally: stops collecting, wipes the local data, settings and registration off the
     * UI thread, then broadcasts the sign-out and reports to the callback on the UI thread.
     */
    @Override
    public void registerCallback(ResultCallback2 callback) {
        new SessionClearTask(this, context.getApplicationContext(), callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Called by SessionClearTask on the UI thread once the local data is gone.
     */
    void onSessionCleared() {
        broadcastSignOutSync();
    }

    @Override
    public void setAccount(String account) {
        // A changed address is not verified yet.
        setAccount(account, false);
    }

    @Override
    public void setAccount(String account, boolean authenticate) {
        if (DeepLinks.debugMode) {
            Logger.logDebug(TAG, "setAccount: " + account + ", verified: " + authenticate);
        }
        store.setAccountEmail(account, authenticate).commitChanges();
        broadcastAccountUpdated();
    }

    @Override
    public String getAccountName() {
        return store.getAccountEmail();
    }

    @Override
    public String getEmail() {
        return store.getAccountEmail();
    }

    @Override
    public boolean hasEmail() {
        return !TextUtils.isEmpty(getEmail());
    }

    @Override
    public boolean isSignedIn() {
        return hasEmail();
    }

    @Override
    public boolean hasValidAccount() {
        return isSignedIn() && store.isAccountEmailVerified();
    }

    /**
     * Registered with the backend, but no sync has completed yet.
     */
    @Override
    public boolean isSyncPending() {
        return store.isRegistered() && store.getLastSyncTimestamp() == -1L;
    }

    /**
     * Callers read false as "device not registered": only a registered device can reach the
     * account backend.
     */
    @Override
    public boolean isOfflineMode() {
        return store.isRegistered();
    }

    /**
     * Forgets the account (the backend refused this client version); the device registration stays.
     */
    @Override
    public void clearAccount() {
        Logger.logWarning(TAG, "clearing account");
        store.setAccountEmail(null, false).commitChanges();
        broadcastAccountUpdated();
    }

    @Override
    public void handleOutdatedVersion() {
        clearAccount();
    }
}
