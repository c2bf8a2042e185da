package com.allalix.moves.ui.phone.apps;

import android.content.Context;
import android.os.Bundle;

/**
 * Approves the app shown for a PIN and reports the outcome to the activity.
 */
class ApproveWithPinTask extends AuthorizeWithPinTask {

	final String redirectUri;
	final Bundle arguments;

	ApproveWithPinTask(BaseAppsActivity activity, Context context, String pin, String redirectUri, Bundle arguments) {
		super(activity, context, pin);
		this.redirectUri = redirectUri;
		this.arguments = arguments;
	}

	@Override
	protected void onPostExecute(Boolean approved) {
		if (approved) {
			activity.onAuthSucceeded(redirectUri, arguments);
		} else {
			activity.deliverError("server_error");
		}
	}

}
