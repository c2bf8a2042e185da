// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android API v2, play-services-maps): a line
// added to a GoogleMap, identified by its id ("pl0", "pl1", ... per map). Polylines are equal when their ids are.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final String id;
	private final MapObjectOwner owner;
	private final List<LatLng> points;
	private final float width;
	private volatile int color;

	/** Made by the (stand-in) GoogleMap from a snapshot of the options. */
	public Polyline(String id, MapObjectOwner owner, PolylineOptions options) {
		this.id = id;
		this.owner = owner;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
		this.width = options.getWidth();
	}

	/** A copy of the points. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
		owner.changed(this);
	}

	public float getWidth() {
		return width;
	}

	public void remove() {
		owner.remove(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Polyline && id.equals(((Polyline) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
