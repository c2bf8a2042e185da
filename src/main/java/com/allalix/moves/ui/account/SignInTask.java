/*
 * Completes AuthTask for the sign-in screen by turning each outcome into a call on the host's
 * callbacks. On success it first starts the account sync service through the activity passed in,
 * and a conflict is passed to the host together with the fragment's resultReceiver.
 */
package com.allalix.moves.ui.account;

import android.app.Activity;
import android.content.Context;

import com.allalix.moves.log.Logger;
import com.allalix.moves.util.Intents;

import org.json.JSONObject;

class SignInTask extends AuthTask {
    final Activity activity;
    final SignInFragment fragment;

    SignInTask(SignInFragment owner, Context context, String email, String password, boolean ignoreNotSignedOut, Activity sourceActivity) {
        super(owner, context, email, password, ignoreNotSignedOut);
        fragment = owner;
        activity = sourceActivity;
    }

    protected void onSuccess(JSONObject resp) {
        if (SignInFragment.DEBUG) {
            Logger.logDebug(SignInFragment.TAG, "onSuccess: " + resp);
        }
        // Uses the activity captured at construction, not whichever activity the fragment holds
        // now.
        activity.startService(Intents.accountSyncRequestIntent(activity));
        fragment.callbacks.onSignInCompleted();
    }

    @Override protected void onConflict(JSONObject resp) {
        if (SignInFragment.DEBUG) {
            Logger.logWarning(SignInFragment.TAG, "onConflict: " + resp);
        }
        fragment.callbacks.onSignInConflict(resp, fragment.resultReceiver);
    }

    @Override protected void onError(JSONObject resp) {
        if (SignInFragment.DEBUG) {
            Logger.logError(SignInFragment.TAG, "onError: " + resp);
        }
        fragment.callbacks.onSignInError(resp);
    }

    @Override protected void onEmptyResponse() {
        // A null response, from an I/O, parse or outdated-version failure, is reported as a
        // network error.
        fragment.callbacks.onAccountNetworkError();
    }

}
