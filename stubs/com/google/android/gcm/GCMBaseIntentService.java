/*
 * Stand-in for the legacy GCM client library's com.google.android.gcm.GCMBaseIntentService
 * (gcm.jar; not served here). No network: it handles the intents the GCM service would deliver
 * (com.google.android.c2dm.intent.REGISTRATION and .RECEIVE) the way the library does, keeps the
 * registration id in the library's own preferences file, and calls the subclass's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String TAG = "GCMBaseIntentService";

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + (senderIds.length == 1 ? senderIds[0] : "multiple"));
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * A recoverable error (the GCM service was not available). Returns whether to retry, which
	 * the library does by default.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (unregistered != null) {
			String oldRegistrationId = preferences.getString(PROPERTY_REG_ID, "");
			preferences.edit().remove(PROPERTY_REG_ID).apply();
			onUnregistered(context, oldRegistrationId);
		} else if (error != null) {
			if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// The library would register again after a back-off; with no GCM service here a
				// retry could not reach anything, so the answer is only logged.
				boolean retry = onRecoverableError(context, error);
				Log.d(TAG, "recoverable error " + error + " for senders " + String.join(",", senderIds)
						+ ", retry wanted: " + retry);
			} else {
				onError(context, error);
			}
		} else {
			preferences.edit().putString(PROPERTY_REG_ID, registrationId).apply();
			onRegistered(context, registrationId);
		}
	}
}
