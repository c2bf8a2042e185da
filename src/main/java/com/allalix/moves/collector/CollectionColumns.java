package com.allalix.moves.collector;

/**
 * Column names of a collection row.
 */
interface CollectionColumns {

	/**
	 * The array order fixes each column's position wherever the array is used by index.
	 */
	public static final String[] columns = new String[] { 
		"cid",
		"opened_at",
		"open_uptime",
		"open_realtime",
		"first_event", 
	};
}
