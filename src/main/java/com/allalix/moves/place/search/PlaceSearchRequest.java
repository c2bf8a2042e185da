/*
 * Sends a place search as a Volley JSON object request and attaches the builder's headers to it.
 */
package com.allalix.moves.place.search;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlaceSearchRequest extends JsonObjectRequest {
	static final String TAG = Logger.tagFor(new Class[] { PlaceSearchRequest.class });
	static final boolean DEBUG = DeepLinks.debugMode;
	
	private Map<String, String> headers;

	public PlaceSearchRequest(String url, HashMap<String, String> headers, Listener<JSONObject> listener, ErrorListener errorListener) {
		// With a null body, Volley sends the request as GET.
		super(url, null, listener, errorListener);
		// Copied, so headers added to the builder afterwards do not reach this request.
		this.headers = new HashMap<String, String>(headers);
	}
	
	@Override
	public Map<String, String> getHeaders() {
	    return headers;
	}

}
