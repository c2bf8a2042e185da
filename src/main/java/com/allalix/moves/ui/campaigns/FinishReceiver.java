/*
 * Receives the sign-out broadcast for a resumed activity, finishes that activity and starts the
 * intent from Intents.startIntent in its place.
 */
package com.allalix.moves.ui.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allalix.moves.AccountManager;
import com.allalix.moves.util.Intents;

class FinishReceiver extends BroadcastReceiver {

	final ActivityDelegate delegate;
	
	FinishReceiver(ActivityDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (AccountManager.ACTION_SIGN_OUT.equals(intent.getAction())) {
			delegate.activity.finish();
			delegate.activity.startActivity(Intents.startIntent(delegate.activity));
		}
	}
	
}
