/*
 * Parcelable.Creator that rebuilds MovesContract.StepData objects from a Parcel and allocates
 * StepData arrays; both interface methods delegate to the typed public ones.
 */
package com.allalix.moves.provider;

import android.os.Parcel;
import android.os.Parcelable;

final class StepDataCreator implements Parcelable.Creator {

	@Override
	public MovesContract.StepData createFromParcel(Parcel in) {
		return createStepData(in);
	}

	public MovesContract.StepData createStepData(Parcel in) {
		return new MovesContract.StepData(in);
	}

	@Override
	public MovesContract.StepData[] newArray(int size) {
		return newStepDataArray(size);
	}

	public MovesContract.StepData[] newStepDataArray(int size) {
		return new MovesContract.StepData[size];
	}

}
