/*
 * Mutable latitude and longitude pair that PlaceTable.fillCoordinates fills from a place URI.
 */
package com.allalix.moves.provider;

public class Coordinates {
	public double latitude;
	public double longitude;
}
