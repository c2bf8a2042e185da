/*
 * A Volley JSON request for a places search that sends the builder's headers. With a null JSON
 * body, Volley's JsonObjectRequest issues a GET, and getHeaders returns this request's own copy of
 * the map given at construction.
 */
package com.allalix.moves.places;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlacesSearchRequest extends JsonObjectRequest {

	static final String TAG = Logger.tagFor(PlacesSearchRequest.class);
	static final boolean DEBUG = DeepLinks.debugMode;

	private HashMap<String, String> headers;

	public PlacesSearchRequest(String url, HashMap<String, String> headers,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, null, listener, errorListener);
		this.headers = new HashMap<String, String>(headers);
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

}
