/*
 * Projection of four column names: id, data, last successful sync and etag.
 */
package com.allalix.moves.ui;

interface SyncSummaryColumns {
	String[] columns = { 
		"_id", 
		"data", 
		"last_sync_success", 
		"etag" 
	};
}
