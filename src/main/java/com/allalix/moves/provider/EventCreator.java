/*
 * Parcelable.Creator that rebuilds MovesContract.Event objects from a Parcel and allocates Event
 * arrays; both interface methods delegate to the typed public ones.
 */
package com.allalix.moves.provider;

import android.os.Parcel;
import android.os.Parcelable;

final class EventCreator implements Parcelable.Creator {

	@Override
	public MovesContract.Event createFromParcel(Parcel in) {
		return createEvent(in);
	}

	public MovesContract.Event createEvent(Parcel in) {
		return new MovesContract.Event(in);
	}

	@Override
	public MovesContract.Event[] newArray(int size) {
		return newEventArray(size);
	}

	public MovesContract.Event[] newEventArray(int size) {
		return new MovesContract.Event[size];
	}

}
