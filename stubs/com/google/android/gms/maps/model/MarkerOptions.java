// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android API v2, play-services-maps):
// the settings GoogleMap.addMarker builds a Marker from. Icon and anchor only place the drawn image, so the
// stand-in keeps neither.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	String title;
	String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
