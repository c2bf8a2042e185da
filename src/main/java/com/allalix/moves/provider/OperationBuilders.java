/*
 * Static factories for ContentProviderOperation instances aimed at the provider's tables, to be
 * collected and applied as a batch. Every builder comes from insertBuilder, deleteBuilder or
 * updateBuilder, which let the batch yield its transaction at that operation.
 */
package com.allalix.moves.provider;

import android.content.ContentProviderOperation;
import android.net.Uri;

import java.util.Date;

public class OperationBuilders {

	public static ContentProviderOperation deleteCollection(String collectionId) {
		return deleteBuilder(CollectionTable.buildUri(collectionId)).build();
	}

	public static ContentProviderOperation deleteOperation(long id) {
		return deleteBuilder(OperationTable.buildUri(id)).build();
	}

	public static ContentProviderOperation updateSegmentData(Uri uri, String jsonData) {
		return updateBuilder(uri).withValue("data", jsonData).build();
	}

	public static ContentProviderOperation updateSummaryUploadRange(long from, long until, boolean markDirty) {
		ContentProviderOperation.Builder updateOp = updateBuilder(DailySummaryTable.contentUri);
		// from and until are epoch millis; they select rows by their formatted day but are stored
		// raw in upload_from and upload_until.
		Date dateFrom = new Date(from), dateUntil = new Date(until);
		updateOp.withSelection(
				"sdate>=? AND sdate<=?",
				new String[] { DailySummaryTable.formatDate(dateFrom), DailySummaryTable.formatDate(dateUntil) });
		updateOp.withValue("upload_from", from);
		updateOp.withValue("upload_until", until);
		// Same rule as DailySummaryTable.setDirty: marking dirty clears etag, while not dirty
		// keeps it.
		if (markDirty) {
			updateOp.withValue("etag",(String)null);
		}
		updateOp.withValue("dirty",markDirty?1:0);
		return updateOp.build();
	}

	public static ContentProviderOperation.Builder insertBuilder(Uri uri) {
		return ContentProviderOperation.newInsert(uri).withYieldAllowed(true);
	}

	public static ContentProviderOperation.Builder deleteBuilder(Uri uri) {
		return ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
	}

	public static ContentProviderOperation.Builder updateBuilder(Uri uri) {
		return ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
	}

}
