// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API v2, play-services-maps): where a
// camera move made by CameraUpdateFactory goes, and to which zoom (NaN keeps the camera's).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
