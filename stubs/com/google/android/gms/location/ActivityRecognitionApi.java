// Stand-in for com.google.android.gms.location.ActivityRecognitionApi (Google Play services client library,
// play-services-location), reached as ActivityRecognition.ActivityRecognitionApi. There is no recogniser without
// the Play services host app, and the app only ever removes its updates; a result reaches the app by an intent
// with an ActivityRecognitionResult put in as ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, as the real
// recogniser sends it.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ActivityRecognitionApi {

	ActivityRecognitionApi() {
	}

	public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return new PendingResult<Status>(new Status(Status.SUCCESS));
	}
}
