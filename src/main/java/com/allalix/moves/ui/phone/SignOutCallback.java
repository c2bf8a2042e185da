/*
 * Reports a sign-out result to the account screen; both paths dismiss the progress dialog first.
 * On success it shows the fade overlay; on failure it shows a long toast.
 */
package com.allalix.moves.ui.phone;

import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.ResultCallback2;
import com.allalix.moves.ui.campaigns.UiUtils;
import com.allalix.moves.util.CrashReporter;

class SignOutCallback implements ResultCallback2 {
	
	final SimpleAccountActivity activity;
	
	SignOutCallback(SimpleAccountActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSuccess() {
		UiUtils.dismissSafely(activity.progressDialog);
		activity.showFadeOverlay();
	}
	
	@Override
	public void onFailure(Throwable ex) {
		UiUtils.dismissSafely(activity.progressDialog);
		// Throwables that are not Exceptions, such as Errors, are not sent to CrashReporter but
		// still get the toast.
		if (ex instanceof Exception) {
			CrashReporter.logException((Exception) ex);
		}
		Toast.makeText(activity, R.string.m_account_error_signout_failed, Toast.LENGTH_LONG).show();
	}
}
