/*
 * On a click, shows the progress view, hides the error, and starts a fresh approved-apps load.
 */
package com.allalix.moves.ui.phone.apps;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

	final AppsActivity activity;
	
	RetryClickListener(AppsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// The progress view stays up until the new task's result calls back, either showing
		// content with both views hidden or showing the error again.
		activity.setProgressAndError(true, false);
		activity.loadApprovedApps(false);
	}

}
