package com.allalix.moves.place;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Provides synchronous reverse geocoding for latitude/longitudes.
 */
public interface PlaceProvider {
	/**
	 * Queries reverse geocoder service, results must be returned synchronously,
	 * and should throw an IOException if the query cannot be executed.
	 *
	 * @param latitude The latitude, in decimal degrees
	 * @param longitude The longitude, in decimal degrees
	 * @param maxItems A soft guidance for the maximum number of results to return, implementations
	 *                 should honor this value, but are not required to do so
	 * @return A populated list of Place instances, or an empty list if none.
	 * @throws IOException if the request cannot be completed
	 */
	public ArrayList<Place> lookupPlaces(double latitude, double longitude, int maxItems) throws IOException;
}
