/*
 * Resend-verification task bound to the alert bar; it adds alert bar feedback on top of the base
 * result handling, which always runs first.
 */
package com.allalix.moves.ui;

import android.content.Context;

import com.allalix.moves.api.AuthResult;
import com.allalix.moves.util.ResendVerificationTask;

class AlertBarLoadTask extends ResendVerificationTask {
	final AlertBarFragment fragment;
	
	AlertBarLoadTask(AlertBarFragment fragment, Context context, int id, int messageResource) {
		super(context, id, messageResource);
		this.fragment = fragment;
	}

	@Override
	protected void showResult(AuthResult ar) {
		super.showResult(ar);
		// A null result counts as a failure. On success a toast is shown, and the action is
		// re-enabled only if alert 1011 is still current. On failure the bar-tap handling runs and
		// the action for 1011 is re-enabled either way.
		if (ar != null && ar.success) {
			fragment.showResentToast();
			if (fragment.currentAlert != null && fragment.currentAlert.id == 1011) {
				fragment.setActionEnabledFor(true, 1011);
			}
		} else {
			fragment.onBarTapped();
			fragment.setActionEnabledFor(true, 1011);
		}
	}

}
