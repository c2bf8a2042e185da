package com.allalix.moves.place;

import java.util.Collection;

/**
 * Stores resolved places by their cache key (see PlaceResolver).
 */
public interface PlaceCache {
	/**
	 * @return the entry stored under the key, or null on a miss
	 */
	public CacheEntry get(String key);

	public void put(String key, CacheEntry entry);

	/**
	 * All stored entries; CacheWriteTask writes the provider-sourced ones to the place table.
	 */
	public Collection<CacheEntry> values();
}
