// Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API v2, play-services-maps). Nothing is
// drawn, so there is no screen to project onto: every location is at the view's origin and every point is the
// camera's target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final LatLng target;

	Projection(LatLng target) {
		this.target = target;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point();
	}

	public LatLng fromScreenLocation(Point point) {
		return target;
	}
}
