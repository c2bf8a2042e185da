package com.allalix.moves.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

/**
 * For rows that each hold a whole JSON array: the arrays are unwrapped and their items merged
 * into the one array of the document. A row that is not a JSON array is reported and skipped.
 */
public class MergingStepWriter extends AbstractStepWriter {

	@Override
	public void writeRecord(byte[] blob) throws IOException {
		String text = blob != null ? new String(blob, UTF8).trim() : "";
		try {
			JSONArray items = new JSONArray(text);
			if (items.length() > 0) {
				int open = text.indexOf('[');
				int close = text.lastIndexOf(']');
				byte[] inner = text.substring(open + 1, close).trim().getBytes(UTF8);
				writeItems(inner, 0, inner.length);
			}
		} catch (JSONException e) {
			reportBadRecord("record is not a JSON array, skipped: " + text, e);
		}
	}
}
