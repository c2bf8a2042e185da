// Stand-in for com.google.android.gms.location.LocationServices (Google Play services client library,
// play-services-location): the location API token and its fused-location and settings entry points, served by
// the platform LocationManager (see FusedLocationProviderApi and SettingsApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static final SettingsApi SettingsApi = new SettingsApi();

	private LocationServices() {
	}
}
