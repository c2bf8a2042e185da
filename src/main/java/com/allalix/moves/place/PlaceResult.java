/*
 * Immutable outcome of a lookup. succeeded depends only on the error being null. So empty() counts
 * as succeeded with no place, and so does failure(null), which PlaceResolver sends when the
 * network is disabled; ResultRunnable reports both as onPlaceResolveFailed.
 */
package com.allalix.moves.place;

public class PlaceResult {
	public final boolean succeeded;
	public final Exception error;
	public final Place place;

	private PlaceResult(Place place, Exception error) {
		// if an exception is passed, .succeeded = false
		succeeded = error == null;
		this.error = error;
		this.place = place;
	}

	public static PlaceResult failure(Exception e) {
		return new PlaceResult(null, e);
	}

	public static PlaceResult success(Place place) {
		return new PlaceResult(place, null);
	}

	public static PlaceResult empty() {
		return new PlaceResult(null, null);
	}
}
