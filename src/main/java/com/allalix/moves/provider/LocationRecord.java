/*
 * Pairs a recorded location with the integer code of its source.
 */
package com.allalix.moves.provider;

import android.location.Location;

public class LocationRecord {
	public final Location location;
	public final int sourceType;
	
	public LocationRecord(Location loc, int source) {
		this.location = loc;
		this.sourceType = source;
	}
}
