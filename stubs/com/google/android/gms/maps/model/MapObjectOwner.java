// Part of the Google Maps stand-in (no counterpart in play-services-maps): what a Marker or Polyline asks of the
// GoogleMap that holds it (removal, info window, redraw). The real classes talk to the map renderer instead.
package com.google.android.gms.maps.model;

public interface MapObjectOwner {

	void remove(Object mapObject);

	void showInfoWindow(Marker marker);

	void hideInfoWindow(Marker marker);

	boolean isInfoWindowShown(Marker marker);

	/** A shown object changed; redraw. */
	void changed(Object mapObject);
}
