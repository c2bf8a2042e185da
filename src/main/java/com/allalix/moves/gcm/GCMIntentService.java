/*
 * Keeps the stored GCM token in step with Google Cloud Messaging registration: a new registration
 * id is saved to the profile store, and unregistering clears it to null. Incoming messages are
 * only written to the debug log, and only when debug mode is on. Recoverable errors are logged and
 * then handed to the base class. Fatal errors are only logged.
 */
package com.allalix.moves.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.allalix.moves.AppConfig;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.Intents;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String tag = Logger.tagFor(GCMIntentService.class);
	private static final boolean debug = DeepLinks.debugMode;

	public GCMIntentService() {
		// The base library registers for each sender id returned by the app configuration.
		super(AppConfig.DEFAULT.getSenderIds());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		ProfileStore.getInstance(context).setGcmToken(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ProfileStore.getInstance(context).setGcmToken(null);
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		// The message is not otherwise handled, so with debug off an incoming message has no
		// effect.
		if (debug) {
			Logger.logDebug(tag, "GCM message receiver: " + Intents.toDebugString(message));
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Logger.logDebug(tag, "onRecoverableError, errorId: " + errorId);
		// Returning the base class's answer leaves the library's default retry decision in place.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		// log message
		Logger.logError(tag, "GCM error, errorId: " + errorId);
	}
}
