package com.allalix.moves.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allalix.moves.AppConfig;
import com.allalix.moves.operation.ActivityCorrectionOperation;
import com.allalix.moves.operation.PlaceOperation;
import com.allalix.moves.service.NetworkOperationsService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server operation that is queued in OperationTable and run by NetworkOperationsService. The
 * envelope json holds the server payload under "data", the priority and any keys used only for
 * local handling (such as "placeOperation").
 */
public abstract class BaseOperation {

	/**
	 * Intent extra carrying the optional ResultReceiver for NetworkOperationsService.
	 */
	static final String receiverExtra = AppConfig.extraKey("EXTRA_RESULT_RECEIVER");
	static final String dataKey = "data";
	static final String priorityKey = "priority";

	protected final JSONObject json;

	public BaseOperation(JSONObject json) {
		this.json = json;
	}

	/**
	 * The payload sent to the server, or null when the envelope has none.
	 */
	public JSONObject getJson() {
		return json.optJSONObject(dataKey);
	}

	/**
	 * Sends the operation to the server and returns the server's answer.
	 */
	public abstract JSONObject execute(Context context) throws IOException;

	/**
	 * Row values for OperationTable: created now, with the whole envelope as data.
	 */
	public ContentValues toValues() {
		ContentValues values = new ContentValues(2);
		values.put("op_created", System.currentTimeMillis());
		values.put("op_data", json.toString());
		return values;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	/**
	 * Rebuilds an operation from its stored envelope: place operations carry "placeOperation",
	 * every other envelope is an activity correction.
	 */
	public static BaseOperation parse(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		if (json.has("placeOperation")) {
			return new PlaceOperation(json);
		}
		return new ActivityCorrectionOperation(json);
	}

	/**
	 * Starts NetworkOperationsService to run the queued operations; the receiver, if not null, is
	 * told the outcome of each one.
	 */
	public static void execute(Context context, ResultReceiver receiver) {
		Intent intent = new Intent(context, NetworkOperationsService.class);
		if (receiver != null) {
			intent.putExtra(receiverExtra, receiver);
		}
		context.startService(intent);
	}

	/**
	 * Runs the operations left in the queue, with nobody to tell the outcome.
	 */
	public static void startQueued(Context context) {
		execute(context, null);
	}

	public static ResultReceiver getResultReceiver(Intent intent) {
		return intent.getParcelableExtra(receiverExtra);
	}

	/**
	 * The server answer that NetworkOperationsService put into a result bundle.
	 */
	public static JSONObject fromBundle(Bundle bundle) throws JSONException {
		String result = bundle.getString("result");
		if (result == null) {
			throw new JSONException("no result in bundle: " + bundle);
		}
		return new JSONObject(result);
	}

}
