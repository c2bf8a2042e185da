package com.allalix.moves.util;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Helpers for Volley requests.
 */
public class VolleyUtils {

	private VolleyUtils() {
	}

	/**
	 * Describes a failed request for the log: the error class, the HTTP status code when a
	 * response arrived, and the message, e.g. "ServerError status 404: null".
	 */
	public static String errorToString(VolleyError error) {
		if (error == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder(error.getClass().getSimpleName());
		NetworkResponse response = error.networkResponse;
		if (response != null) {
			text.append(" status ").append(response.statusCode);
		}
		text.append(": ").append(error.getMessage());
		return text.toString();
	}

}
