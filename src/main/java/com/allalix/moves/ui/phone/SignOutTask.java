/*
 * Completes a sign-out. When the result is null or not successful, it logs a "network" / "signout
 * failed" event. Either way it then calls the activity's signOut, so the local sign-out happens
 * even when the server call failed.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;

import com.allalix.moves.api.AuthResult;
import com.allalix.moves.provider.MovesContract.Event;

class SignOutTask extends BaseSignOutTask {

    SignOutTask(AccountStatusActivity activity, Context context) {

        super(activity, context);
    }

    @Override
    protected void onPostExecute(Object o) {
        onSignOutResult((AuthResult) o);
    }

    protected void onSignOutResult(AuthResult result) {

        if (result == null || !result.success) {
            activity.logEvent(Event.create("network", "signout failed", (Throwable) null));
        }

        activity.signOut();
    }
}
