// Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Maps Android API v2, play-services-maps):
// an immutable latitude/longitude rectangle given by its south-west and north-east corners. Like the real class
// it may cross the 180th meridian (then southwest.longitude > northeast.longitude), and including() grows it
// toward whichever side is nearer.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** The smallest bounds that hold these bounds and the point. */
	public LatLngBounds including(LatLng point) {
		double south = Math.min(southwest.latitude, point.latitude);
		double north = Math.max(northeast.latitude, point.latitude);
		double west = southwest.longitude;
		double east = northeast.longitude;
		double longitude = point.longitude;
		if (!containsLongitude(west, east, longitude)) {
			if (degreesWest(west, longitude) < degreesEast(east, longitude)) {
				west = longitude;
			} else {
				east = longitude;
			}
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	public LatLng getCenter() {
		double latitude = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		double longitude = west <= east ? (east + west) / 2.0 : (east + 360.0 + west) / 2.0;
		return new LatLng(latitude, longitude);
	}

	private static boolean containsLongitude(double west, double east, double longitude) {
		if (west <= east) {
			return west <= longitude && longitude <= east;
		}
		return west <= longitude || longitude <= east;
	}

	/** How far the longitude lies west of the western edge, in degrees. */
	private static double degreesWest(double west, double longitude) {
		return ((west - longitude) + 360.0) % 360.0;
	}

	/** How far the longitude lies east of the eastern edge, in degrees. */
	private static double degreesEast(double east, double longitude) {
		return ((longitude - east) + 360.0) % 360.0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLngBounds)) {
			return false;
		}
		LatLngBounds other = (LatLngBounds) o;
		return southwest.equals(other.southwest) && northeast.equals(other.northeast);
	}

	@Override
	public int hashCode() {
		return 31 * southwest.hashCode() + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
