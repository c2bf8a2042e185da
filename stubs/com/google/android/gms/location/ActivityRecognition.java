// Stand-in for com.google.android.gms.location.ActivityRecognition (Google Play services client library,
// play-services-location): the activity recognition entry point (see ActivityRecognitionApi).
package com.google.android.gms.location;

public final class ActivityRecognition {

	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

	private ActivityRecognition() {
	}
}
