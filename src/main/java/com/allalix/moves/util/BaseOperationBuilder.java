package com.allalix.moves.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the operation builders. Subclasses put local keys into json, set the payload and the
 * priority, then build the operation from json.
 */
public abstract class BaseOperationBuilder<T extends BaseOperation> {

	/**
	 * The envelope; the payload goes inside it, next to the local keys.
	 */
	protected final JSONObject json = new JSONObject();

	protected void setJson(JSONObject payload) throws JSONException {
		json.put(BaseOperation.dataKey, payload);
	}

	/**
	 * 1 for place operations, 2 for activity corrections.
	 */
	protected void setPriority(int priority) throws JSONException {
		json.put(BaseOperation.priorityKey, priority);
	}

}
