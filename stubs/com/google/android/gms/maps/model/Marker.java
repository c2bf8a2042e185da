// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API v2, play-services-maps): a marker
// added to a GoogleMap, identified by its id ("m0", "m1", ... per map, as the real map numbers them). Its info
// window is only a flag: nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String id;
	private final List<Object> shapes;
	private final String title;
	private final String snippet;
	private LatLng position;
	private boolean infoWindowShown;

	/** Made by the (stand-in) GoogleMap from the options, on its list of shapes. */
	public Marker(String id, List<Object> shapes, MarkerOptions options) {
		this.id = id;
		this.shapes = shapes;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		shapes.remove(this);
	}
}
