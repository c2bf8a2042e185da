// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Maps Android API v2,
// play-services-maps): the points and colour (ARGB) GoogleMap.addPolyline makes a line of. The width only sets how
// it is drawn, so the stand-in keeps none.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	private int color = 0xff000000;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public int getColor() {
		return color;
	}
}
