// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API v2,
// play-services-maps): the opaque image of a marker. The stand-in map draws nothing, so it holds none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
