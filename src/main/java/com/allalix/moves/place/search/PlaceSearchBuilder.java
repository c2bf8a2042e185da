/*
 * Assembles a place search request through chained calls that each return the same builder: query
 * parameters go into a UrlBuilder, headers into a map, and callbacks into fields. The context
 * constructor presets a JSON content type, the stored authorization header and the search path;
 * the UrlBuilder constructor sets none of these. build() reads the URL text once and passes it,
 * the headers and both listeners to a new PlaceSearchRequest.
 */
package com.allalix.moves.place.search;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.UrlBuilder;

import java.util.HashMap;

import org.json.JSONObject;

public class PlaceSearchBuilder {

	private UrlBuilder urlBuilder;
	/**
	 * Capacity two fits the two headers the context constructor adds; more still fit.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>(2);
	private Listener<JSONObject> listener;
	private ErrorListener errorListener;
	
	public PlaceSearchBuilder(UrlBuilder urlBuilder) {
		this.urlBuilder = urlBuilder;
	}
	
	public PlaceSearchBuilder(Context context) {
		this(new UrlBuilder(context));
		ProfileStore store = ProfileStore.getInstance(context);
		withHeader("Content-type", "application/json");
		withHeader("Authorization", store.getAuthorizationHeader());
		urlBuilder.setPath("/api/v1/user/places/fbsearch");
	}
	
	
	/**
	 * Final because a constructor calls it, so a subclass override cannot run on a half-built
	 * object. A repeated key replaces the earlier value.
	 */
	public final PlaceSearchBuilder withHeader(String key, String value) {
		if (PlaceSearchRequest.DEBUG) { Logger.logDebug(PlaceSearchRequest.TAG, "withHeader: " + key + "=" + value); }
		headers.put(key, value);
		return this;
	}
	
	public PlaceSearchBuilder withRadius(int radius) {
		urlBuilder.addIntParam("radius", radius);
		return this;
	}
	
	public PlaceSearchBuilder withLimit(int limit) {
		urlBuilder.addIntParam("limit", limit);
		return this;
	}
	
	public PlaceSearchBuilder withLocation(double lat, double lon) {
		urlBuilder.addDoubleParam("lat", lat);
		urlBuilder.addDoubleParam("lon", lon);
		return this;
	}
	
	public PlaceSearchBuilder withText(String text) {
		// A null text adds no parameter at all.
		if (text != null) {
			urlBuilder.addTextParam("text", text, true);
		}
		return this;
	}
	
	public PlaceSearchBuilder withListener(Listener<JSONObject> listener) {
		this.listener = listener;
		return this;
	}
	
	public PlaceSearchBuilder withErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
		return this;
	}

	public PlaceSearchRequest build() {
		String url = urlBuilder.toString();
		if (PlaceSearchRequest.DEBUG) { Logger.logDebug(PlaceSearchRequest.TAG, "build url: " + url); }
		PlaceSearchRequest request = new PlaceSearchRequest(url, headers, listener, errorListener);
		return request;
	}
	
	
}
