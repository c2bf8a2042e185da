/*
 * Reports the outcome of a sign-out back to AccountStatusActivity. Both outcomes first dismiss the
 * activity's progress dialog. On success the activity plays its fade-in animation; on failure the
 * error is logged and a long toast is shown.
 */
package com.allalix.moves.ui.phone;

import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.ResultCallback2;
import com.allalix.moves.ui.campaigns.UiUtils;
import com.allalix.moves.util.CrashReporter;

class AccountStatusSignOutListener implements ResultCallback2 {

    final AccountStatusActivity activity;

    AccountStatusSignOutListener(AccountStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        UiUtils.dismissSafely(activity.progressDialog);
        activity.showFadeInAnimation();
    }

    @Override
    public void onFailure(Throwable error) {

        UiUtils.dismissSafely(activity.progressDialog);
        // Only Exception instances reach the crash reporter, because logException takes an
        // Exception; an Error still gets the toast.
        if (error instanceof Exception) {
            CrashReporter.logException((Exception) error);
        }
        Toast.makeText(activity, R.string.m_account_error_signout_failed, Toast.LENGTH_LONG).show();
    }
}
