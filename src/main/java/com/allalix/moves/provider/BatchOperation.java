/*
 * Queues content provider operations and applies them in one applyBatch call on the contract
 * authority. execute() then empties the queue whether or not the call succeeded, so one instance
 * can be reused batch after batch.
 */
package com.allalix.moves.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.ArrayList;

public class BatchOperation {

	private static final String TAG = Logger.tag("BatchOperation");
	private static final boolean DEBUG = DeepLinks.debugMode;

	private final ContentResolver resolver;
	private final ArrayList<ContentProviderOperation> operations;

	public BatchOperation(ContentResolver resolver) {
		this.operations = new ArrayList<ContentProviderOperation>();
		this.resolver = resolver;
	}
	
	public void add(ContentProviderOperation cpo) {
		operations.add(cpo);
	}
	
	public void clear() {
		operations.clear();
	}
	
	/**
	 * Returns null when the queue is empty or the batch fails; failures are logged, not thrown, so
	 * callers must check for null.
	 */
	public ContentProviderResult[] execute() {
		if (operations.isEmpty()) {
			if (DEBUG) { Logger.logDebug(TAG, "batch is empty, nothing to execute"); }
			return null;
		}
		ContentProviderResult[] cprs = null;
		try {
			cprs = resolver.applyBatch(MovesContract.AUTHORITY, operations);
		} catch (OperationApplicationException e) {
			Logger.logError(TAG, "storing batch data failed", e);
		} catch (RemoteException e) {
			Logger.logError(TAG, "storing batch data failed", e);
		} finally {
			// Cleared even on failure, so a failed batch is dropped, not retried on the next call.
			operations.clear();
		}
		return cprs;
	}
}
