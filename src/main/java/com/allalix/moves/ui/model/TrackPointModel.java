/*
 * Pairs a map coordinate with its horizontal accuracy. Both fields are public and mutable.
 */
package com.allalix.moves.ui.model;

import com.google.android.gms.maps.model.LatLng;

public class TrackPointModel {
	public LatLng coordinate;
	public double horizontalAccuracy;

	public TrackPointModel(LatLng latLng, double hacc) {
		coordinate = latLng;
		horizontalAccuracy = hacc;
	}
}
