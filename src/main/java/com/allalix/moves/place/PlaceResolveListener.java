/*
 * ResultRunnable makes exactly one of these calls per dispatched result, passing back the caller's
 * token and the requested coordinates.
 */
package com.allalix.moves.place;

/**
 * Provides callback methods for place resolve results.
 */
public interface PlaceResolveListener {

	void onPlaceResolved(Object token, double latitude, double longitude, Place place);

	void onPlaceResolveFailed(Object token, double latitude, double longitude);

	void onPlaceResolveError(Object token, double latitude, double longitude, Exception error);
}
