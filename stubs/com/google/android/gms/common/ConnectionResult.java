// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services client library, play-services-base):
// the outcome of a Play services availability check or connection attempt.
package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Unlike the library class, has no startResolutionForResult; callers must start getResolution's
 * PendingIntent themselves.
 */
public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;

	private final int errorCode;
	private final PendingIntent resolution;

	public ConnectionResult(int errorCode) {
		this(errorCode, null);
	}

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return errorCode != SUCCESS && resolution != null;
	}

	public PendingIntent getResolution() {
		return resolution;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
