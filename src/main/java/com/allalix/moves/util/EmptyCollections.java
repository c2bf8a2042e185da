package com.allalix.moves.util;

import java.util.ArrayList;

/**
 * Shared empty collections, one instance for every caller.
 */
public class EmptyCollections {

	@SuppressWarnings("rawtypes")
	public static final ArrayList EMPTY_LIST = new ArrayList(0);

}
