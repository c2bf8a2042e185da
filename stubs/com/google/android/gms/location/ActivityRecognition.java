// Stand-in for com.google.android.gms.location.ActivityRecognition (Google Play services client library,
// play-services-location): the activity recognition API token and entry point (see ActivityRecognitionApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class ActivityRecognition {

	public static final Api API = new Api("ActivityRecognition.API");

	public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

	private ActivityRecognition() {
	}
}
