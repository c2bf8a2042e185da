package com.allalix.moves.util;

import java.io.IOException;

/**
 * For rows that already hold comma-separated JSON items with no enclosing array: rows are joined
 * with commas.
 */
public class RawStepWriter extends AbstractStepWriter {

	@Override
	public void writeRecord(byte[] blob) throws IOException {
		if (blob == null || blob.length == 0) {
			reportBadRecord("empty record skipped", null);
			return;
		}
		writeItems(blob, 0, blob.length);
	}
}
