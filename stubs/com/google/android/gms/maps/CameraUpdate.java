// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API v2, play-services-maps): a camera
// move made by CameraUpdateFactory, worked out against the map's camera and view size when it is applied.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Move {
		CameraPosition apply(CameraPosition current, int width, int height, float density);
	}

	private final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}

	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		return move.apply(current, width, height, density);
	}
}
