// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API v2, play-services-maps):
// makes camera moves. Zoom levels are held to the map's range, 2 to 21. newLatLngBounds fits the bounds inside
// the view less the padding on each side, using the stand-in's flat projection (see Projection); like the real
// one it needs the map view to have been laid out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	private CameraUpdateFactory() {
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/** Keeps zoom, tilt and bearing. */
	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
			}
		});
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
			}
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
			}
		});
	}

	/** The greatest zoom at which the bounds fit in the view less padding pixels on each side; no tilt or bearing. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(new CameraUpdate.Move() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				if (width <= 0 || height <= 0) {
					throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
				}
				double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
				if (longitudeSpan < 0) {
					longitudeSpan += 360.0;
				}
				double latitudeSpan = bounds.northeast.latitude - bounds.southwest.latitude;
				double fitWidth = Math.max(1, width - 2 * padding);
				double fitHeight = Math.max(1, height - 2 * padding);
				double zoom = MAX_ZOOM;
				if (longitudeSpan > 0) {
					zoom = Math.min(zoom, log2(fitWidth * 360.0 / (256.0 * density * longitudeSpan)));
				}
				if (latitudeSpan > 0) {
					zoom = Math.min(zoom, log2(fitHeight * 360.0 / (256.0 * density * latitudeSpan)));
				}
				return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom), 0.0f, 0.0f);
			}
		});
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
