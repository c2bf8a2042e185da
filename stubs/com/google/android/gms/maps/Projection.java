// Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API v2, play-services-maps): converts
// between map coordinates and screen pixels of the map view, for the camera at the time GoogleMap.getProjection
// was called. The stand-in map is drawn flat: a plain linear mapping of the camera's bounds onto the view, with
// 256 dp for the whole world's 360 degrees at zoom 0, doubling with each zoom level, alike on both axes.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final LatLng target;
	private final double degreesPerPixel;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.target = camera.target;
		this.degreesPerPixel = degreesPerPixel(camera.zoom, density);
		this.width = width;
		this.height = height;
	}

	static double degreesPerPixel(float zoom, float density) {
		return 360.0 / (256.0 * density * Math.pow(2.0, zoom));
	}

	public Point toScreenLocation(LatLng location) {
		double dLongitude = location.longitude - target.longitude;
		// the shorter way round the globe
		if (dLongitude >= 180.0) {
			dLongitude -= 360.0;
		} else if (dLongitude < -180.0) {
			dLongitude += 360.0;
		}
		double x = width / 2.0 + dLongitude / degreesPerPixel;
		double y = height / 2.0 + (target.latitude - location.latitude) / degreesPerPixel;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double longitude = target.longitude + (point.x - width / 2.0) * degreesPerPixel;
		double latitude = target.latitude - (point.y - height / 2.0) * degreesPerPixel;
		return new LatLng(latitude, longitude);
	}
}
