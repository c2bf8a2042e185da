/*
 * Projection of eight sync table column names, with data at index 1, after _id.
 */
package com.allalix.moves.ui;

interface SyncTableColumns {
	String[] columns = { 
		"_id", 
		"data", 
		"dirty", 
		"sync_status",  
		"last_sync_status",  
		"last_sync_start", 
		"last_sync_success", 
		"etag" 
	};
}
