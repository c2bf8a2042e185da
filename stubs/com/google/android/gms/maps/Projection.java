// Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API v2, play-services-maps): turns map
// coordinates into pixels of the map view and back. Nothing is drawn, so it is a plain linear one: the camera
// target at the view's centre and a fixed 100,000 pixels to a degree, whatever the zoom.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private static final double PIXELS_PER_DEGREE = 100000.0;

	private final LatLng target;
	private final int centerX;
	private final int centerY;

	Projection(LatLng target, int centerX, int centerY) {
		this.target = target;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(centerX + (location.longitude - target.longitude) * PIXELS_PER_DEGREE),
				(int) Math.round(centerY - (location.latitude - target.latitude) * PIXELS_PER_DEGREE));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(target.latitude - (point.y - centerY) / PIXELS_PER_DEGREE,
				target.longitude + (point.x - centerX) / PIXELS_PER_DEGREE);
	}
}
