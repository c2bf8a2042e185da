/*
 * Holds a single lookup: the coordinates, the caller's token and listener, and its wall-clock
 * creation time. PrioritizedResolveTask uses that time to run newer requests first. cacheKey is
 * the only mutable field; PlaceResolver fills it with "latitude,longitude" before the cache lookup
 * or the store.
 */
package com.allalix.moves.place;

public class PlaceRequest {
	public final double latitude;
	public final double longitude;
	public final PlaceResolveListener listener;
	public final Object token;
	public final long timestamp;
	/**
	 * Stays null until PlaceResolver builds the key.
	 */
	public String cacheKey;

	public PlaceRequest(double latitude, double longitude, Object token, PlaceResolveListener listener) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.token = token;
		this.listener = listener;
		// Milliseconds; two requests made in the same millisecond compare as equal in priority.
		timestamp = System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return "PlaceRequest{" +
			"latitude=" + latitude +
			", longitude=" + longitude +
			", token=" + token +
			", listener=" + listener +
			", cacheKey=" + cacheKey +
			'}';
	}
}
