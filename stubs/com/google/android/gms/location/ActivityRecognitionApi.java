// Stand-in for com.google.android.gms.location.ActivityRecognitionApi (Google Play services client library,
// play-services-location), reached as ActivityRecognition.ActivityRecognitionApi. There is no recogniser without
// the Play services host app: a request only keeps its PendingIntent (until removed), and nothing is delivered
// here. A result reaches the app as the host sends it, through that PendingIntent with an ActivityRecognitionResult
// put in as ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognitionApi {

	/** The PendingIntent updates were requested for, null when none are. */
	public PendingIntent callbackIntent;

	ActivityRecognitionApi() {
	}

	public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
			PendingIntent callbackIntent) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		this.callbackIntent = callbackIntent;
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}

	public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		if (callbackIntent.equals(this.callbackIntent)) {
			this.callbackIntent = null;
		}
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}
}
