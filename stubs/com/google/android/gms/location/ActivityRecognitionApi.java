// Stand-in for com.google.android.gms.location.ActivityRecognitionApi (Google Play services client library,
// play-services-location), reached as ActivityRecognition.ActivityRecognitionApi. There is no recogniser without
// the Play services host app: the stand-in keeps the PendingIntents registered for updates, and a result is
// delivered by sending one of them with an ActivityRecognitionResult put in as
// ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, as the real recogniser does.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionApi {

	/** Detection interval in milliseconds, by the PendingIntent that receives the updates. */
	private final Map<PendingIntent, Long> registrations = new LinkedHashMap<PendingIntent, Long>();

	ActivityRecognitionApi() {
	}

	/** Replaces any earlier registration of the same PendingIntent. */
	public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
			PendingIntent callbackIntent) {
		checkConnected(client);
		synchronized (registrations) {
			registrations.put(callbackIntent, detectionIntervalMillis);
		}
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		checkConnected(client);
		synchronized (registrations) {
			registrations.remove(callbackIntent);
		}
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
