// Stand-in for com.google.android.gms.location.ActivityRecognitionResult (Google Play services client library,
// play-services-location): the activities detected at one time, which the recogniser puts into the intent of
// the PendingIntent given to the real ActivityRecognitionApi.requestActivityUpdates as the extra EXTRA_ACTIVITY_RESULT.
// A result made here can be put into an intent the same way.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

	/** The intent extra that carries the result (the real library's key). */
	public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final List<DetectedActivity> probableActivities;
	private final long time;
	private final long elapsedRealtimeMillis;

	/** The activities, most probable first. */
	public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
		if (probableActivities == null || probableActivities.isEmpty()) {
			throw new IllegalArgumentException("Must have at least 1 detected activity");
		}
		this.probableActivities = Collections.unmodifiableList(new ArrayList<DetectedActivity>(probableActivities));
		this.time = time;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
	}

	/** The result the intent carries, or null. */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent)) {
			return null;
		}
		intent.setExtrasClassLoader(ActivityRecognitionResult.class.getClassLoader());
		Object extra = intent.getExtras().get(EXTRA_ACTIVITY_RESULT);
		return extra instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) extra : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return probableActivities.get(0);
	}

	@Override
	public String toString() {
		return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time
				+ ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(probableActivities);
		out.writeLong(time);
		out.writeLong(elapsedRealtimeMillis);
	}

	public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
		@Override
		public ActivityRecognitionResult createFromParcel(Parcel in) {
			List<DetectedActivity> activities = in.createTypedArrayList(DetectedActivity.CREATOR);
			return new ActivityRecognitionResult(activities, in.readLong(), in.readLong());
		}

		@Override
		public ActivityRecognitionResult[] newArray(int size) {
			return new ActivityRecognitionResult[size];
		}
	};
}
