// Stand-in for com.google.android.gms.location.DetectedActivity (Google Play services client library,
// play-services-location): one activity the recogniser detected, with its confidence (0-100).
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectedActivity implements Parcelable {

	/**
	 * Only these six types exist here; the library class also defines WALKING and RUNNING, which
	 * typeName would print as bare numbers.
	 */
	public static final int IN_VEHICLE = 0;
	public static final int ON_BICYCLE = 1;
	public static final int ON_FOOT = 2;
	public static final int STILL = 3;
	public static final int UNKNOWN = 4;
	public static final int TILTING = 5;

	private final int type;
	private final int confidence;

	public DetectedActivity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}

	@Override
	public String toString() {
		return "DetectedActivity [type=" + typeName(type) + ", confidence=" + confidence + "]";
	}

	private static String typeName(int type) {
		switch (type) {
		case IN_VEHICLE:
			return "IN_VEHICLE";
		case ON_BICYCLE:
			return "ON_BICYCLE";
		case ON_FOOT:
			return "ON_FOOT";
		case STILL:
			return "STILL";
		case UNKNOWN:
			return "UNKNOWN";
		case TILTING:
			return "TILTING";
		default:
			return Integer.toString(type);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeInt(confidence);
	}

	public static final Creator<DetectedActivity> CREATOR = new Creator<DetectedActivity>() {
		@Override
		public DetectedActivity createFromParcel(Parcel in) {
			return new DetectedActivity(in.readInt(), in.readInt());
		}

		@Override
		public DetectedActivity[] newArray(int size) {
			return new DetectedActivity[size];
		}
	};
}
