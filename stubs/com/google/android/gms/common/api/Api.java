// Stand-in for com.google.android.gms.common.api.Api (Google Play services client library): the token of one
// Play services API (LocationServices.API, ActivityRecognition.API) that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
