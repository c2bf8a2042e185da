// Stand-in for com.google.android.gms.common.api.Status (Google Play services client library): a status code
// with an optional resolution (a PendingIntent the user goes through to fix the problem).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status implements Result {

	public static final int SUCCESS = 0;

	private final int statusCode;
	private final String statusMessage;
	private final PendingIntent resolution;

	public Status(int statusCode) {
		this(statusCode, null, null);
	}

	public Status(int statusCode, String statusMessage, PendingIntent resolution) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.resolution = resolution;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/**
	 * Starts the resolution; its outcome comes back to the activity's onActivityResult with requestCode.
	 * Does nothing when there is no resolution.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + ", message=" + statusMessage + ", resolution=" + resolution + "}";
	}
}
