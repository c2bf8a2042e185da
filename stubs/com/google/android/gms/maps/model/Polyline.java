// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android API v2, play-services-maps): a line
// added to a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Object> shapes;
	private final List<LatLng> points;
	private int color;

	/** Made by the (stand-in) GoogleMap from the options, on its list of shapes. */
	public Polyline(List<Object> shapes, PolylineOptions options) {
		this.shapes = shapes;
		this.points = new ArrayList<LatLng>(options.points);
		this.color = options.getColor();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void remove() {
		shapes.remove(this);
	}
}
