/*
 * In-memory place cache backed by a ConcurrentHashMap, so resolve threads and the main thread can
 * read and write it without extra locking.
 */
package com.allalix.moves.place;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches and returns place results with an in memory cache.
 */
public class ConcurrentPlaceCache implements PlaceCache {

	private ConcurrentHashMap<String, CacheEntry> entries;

	public ConcurrentPlaceCache() {
		super();
		// Starts sized for 20 entries and grows as needed. ConcurrentHashMap rejects null keys and
		// values, so a null entry throws NullPointerException.
		entries = new ConcurrentHashMap<String, CacheEntry>(20);
	}

	@Override
	public CacheEntry get(String key) {
		return entries.get(key);
	}

	@Override
	public void put(String key, CacheEntry entry) {
		entries.put(key, entry);
	}

	@Override
	public Collection<CacheEntry> values() {
		// This is the map's live view: iteration sees concurrent puts without throwing
		// ConcurrentModificationException.
		return entries.values();
	}
}
