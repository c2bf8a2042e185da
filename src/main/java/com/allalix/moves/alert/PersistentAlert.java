/*
 * Wraps a JSON payload as a cancellable alert with fixed id 1012 and priority 15.
 */
package com.allalix.moves.alert;

import org.json.JSONObject;

	/**
	 * Alert built from a JSON payload.
	 */
	public class PersistentAlert extends Alert {
		
		public final JSONObject payload;
		
		public PersistentAlert(JSONObject payload) {
			super(1012,
					payload.optString("text"),
					15, true);
			this.payload = payload;
		}
	}
