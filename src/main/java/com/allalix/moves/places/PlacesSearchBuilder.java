/*
 * Collects what a places search needs (listeners, HTTP headers and query parameters) and turns it
 * into a PlacesSearchRequest. The Context constructor presets a JSON content type, an
 * Authorization header from ProfileStore and the search path on a UrlBuilder. The with methods add
 * to these and return the builder for chaining. build renders the URL at the moment it is called,
 * so parameters must be set before it.
 */
package com.allalix.moves.places;

import android.content.Context;

import com.android.volley.Response;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.UrlBuilder;

import java.util.HashMap;

import org.json.JSONObject;

public class PlacesSearchBuilder {

	private Response.Listener<JSONObject> listener;
	private Response.ErrorListener errorListener;
	private HashMap<String, String> headers = new HashMap<String, String>(2);
	private UrlBuilder urlBuilder;

	public PlacesSearchBuilder(UrlBuilder urlBuilder) {
		this.urlBuilder = urlBuilder;
	}
	
	public PlacesSearchBuilder(Context context) {
		this(new UrlBuilder(context));

		final ProfileStore ps = ProfileStore.getInstance(context);
		withHeader("Content-type", "application/json");
		withHeader("Authorization", ps.getAuthorizationHeader());

		urlBuilder.setPath("/api/v1/user/places/search");
	}

	public final PlacesSearchBuilder withListener(Response.Listener<JSONObject> listener) {
		this.listener = listener;
		return this;
	}

	public final PlacesSearchBuilder withErrorListener(Response.ErrorListener errorListener) {
		this.errorListener = errorListener;
		return this;
	}

	public final PlacesSearchBuilder withHeader(String key, String value) {
		if (PlacesSearchRequest.DEBUG) {
			Logger.logDebug(PlacesSearchRequest.TAG, "withHeader: " + key + "=" + value);
		}
		// Header keys are unique, so calling withHeader again with an existing key replaces its
		// value.
		headers.put(key, value);
		return this;
	}

	/**
     * <p>Limit the maximum distance to match.</p>
     */
	public PlacesSearchBuilder withRadius(int radius) {
		urlBuilder.addIntParam("radius", radius);
		return this;
	}

	/**
     * <p>Limit the number of places to return.</p>
     */
	public PlacesSearchBuilder withLimit(int limit) {
		urlBuilder.addIntParam("limit", limit);
		return this;
	}

	/**
     * <p>Set the location for the match search.</p>
     */
	public PlacesSearchBuilder withLocation(double lat, double lon) {
		urlBuilder.addDoubleParam("lat", lat);
		urlBuilder.addDoubleParam("lon", lon);
		return this;
	}
	
	public PlacesSearchRequest build() {
		final String url = urlBuilder.toString();

		if (PlacesSearchRequest.DEBUG) {
			Logger.logDebug(PlacesSearchRequest.TAG, "build url: " + url);
		}

		// The request copies the headers map, so header changes made after build do not reach a
		// request that is already built.
		return new PlacesSearchRequest(url, headers, listener, errorListener);
	}

}
