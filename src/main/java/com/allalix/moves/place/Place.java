package com.allalix.moves.place;

/**
 * A place name resolved for a coordinate. nameType 1 is a precise feature name that is shown as
 * is; 2 is a name taken from the address, shown as "by address".
 */
public class Place {

	public String name;
	public int nameType;
	public double latitude;
	public double longitude;

	public Place(String name, int nameType, double latitude, double longitude) {
		this.name = name;
		this.nameType = nameType;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "Place[name: " + name + ", nameType: " + nameType + ", latitude: " + latitude
				+ ", longitude: " + longitude + "]";
	}

}
