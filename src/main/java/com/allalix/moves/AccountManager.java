/*
 * Defines the abstract account contract and three local broadcasts that announce sign-in, sign-out
 * and account changes. Action strings come from AppConfig.actionKey, and the static accountFilter
 * matches all three, so one receiver registered with LocalBroadcastManager hears every account
 * event. The create factory always builds a SessionManager. Subclasses call the protected
 * broadcast helpers after they change state: sign-out is delivered synchronously, while sign-in
 * and updates are queued.
 */
package com.allalix.moves;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.log.Logger;

/**
 * Base class for the account linked to this device.
 * Sign-in, sign-out and account updates are broadcast locally.
 */
public abstract class AccountManager {

    public final static String ACTION_SIGN_OUT =
            AppConfig.actionKey("ACTION_SIGN_OUT");

    public final static String ACTION_SIGN_IN =
            AppConfig.actionKey("ACTION_SIGN_IN");

    public final static String ACTION_ACCOUNT_UPDATED =
            AppConfig.actionKey("ACTION_ACCOUNT_UPDATED");

    static final String TAG = Logger.tagFor(AccountManager.class);

    /**
     * Shared filter for all three account actions. The static block that fills it runs after the
     * action constants above, because static initializers run in textual order.
     */
    public static final IntentFilter accountFilter;
    static {
        accountFilter = new IntentFilter(ACTION_SIGN_IN);
        accountFilter.addAction(ACTION_SIGN_OUT);
        accountFilter.addAction(ACTION_ACCOUNT_UPDATED);
    }

    protected Context context;

    protected AccountManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a new SessionManager on every call. It is not cached, so two calls give two separate
     * objects.
     */
    public static synchronized AccountManager create(Context context) {
        return new SessionManager(context);
    }

    /**
     * sendBroadcastSync runs every matching local receiver before it returns, so listeners react
     * to the sign-out before the caller's next step.
     */
    protected void broadcastSignOutSync() {
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(ACTION_SIGN_OUT));
    }

    /**
     * sendBroadcast only queues the intent, so receivers run later on the main thread, not inside
     * this call.
     */
    public void broadcastSignIn() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SIGN_IN));
    }

    protected void broadcastAccountUpdated() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ACCOUNT_UPDATED));
    }

    public abstract void registerCallback(ResultCallback2 callback);

    public abstract void setAccount(String account);

    public abstract void setAccount(String account, boolean authenticate);

    public abstract String getAccountName();

    public abstract String getEmail();

    public abstract boolean hasEmail();

    /**
     * The backend refused this client version.
     */
    public abstract void handleOutdatedVersion();

    public abstract boolean isSignedIn();

    public abstract boolean hasValidAccount();

    public abstract boolean isSyncPending();

    public abstract boolean isOfflineMode();

    public abstract void clearAccount();

}
