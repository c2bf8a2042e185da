package com.allalix.moves.util;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract.Event;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes stored record rows of one data type as a single JSON document,
 * <code>{"key":[item,item,...]}</code>. Subclasses decide how a row's blob becomes items.
 */
public abstract class AbstractStepWriter {

	protected static final String TAG = Logger.tagFor(AbstractStepWriter.class);
	protected static final Charset UTF8 = Charset.forName("UTF-8");

	private CollectionManager collectionManager;
	private OutputStream out;
	private boolean hasItems;

	public void setCollectionManager(CollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	public void open(OutputStream out) {
		this.out = out;
		this.hasItems = false;
	}

	/**
	 * Starts the document with the array under the given key.
	 */
	public void begin(String key) throws IOException {
		out.write(("{\"" + key + "\":[").getBytes(UTF8));
	}

	/**
	 * Adds the items of one stored row.
	 */
	public abstract void writeRecord(byte[] blob) throws IOException;

	/**
	 * Ends the array and the document and closes the stream.
	 */
	public void close() throws IOException {
		try {
			out.write("]}".getBytes(UTF8));
		} finally {
			out.close();
		}
	}

	/**
	 * Appends comma-separated items, with a comma before them when items were written already.
	 */
	protected void writeItems(byte[] items, int offset, int length) throws IOException {
		if (length <= 0) {
			return;
		}
		if (hasItems) {
			out.write(',');
		}
		out.write(items, offset, length);
		hasItems = true;
	}

	/**
	 * Reports a row that could not be written as an event of the current collection.
	 */
	protected void reportBadRecord(String message, Throwable cause) {
		Logger.logError(TAG, message, cause);
		if (collectionManager != null) {
			collectionManager.addEvents(Event.create("submit", message, cause));
		}
	}
}
