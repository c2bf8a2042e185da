package com.allalix.moves.place;

/**
 * A cached place together with where it came from.
 */
public class CacheEntry {
	public final Place place;

	/**
	 * 1: the place came from a provider lookup and is written to the place table on graceful shutdown;
	 * 2: the place was loaded from the place table.
	 */
	public final int source;

	public CacheEntry(Place place, int source) {
		this.place = place;
		this.source = source;
	}

	@Override
	public String toString() {
		return "CacheEntry{place=" + place + ", source=" + source + "}";
	}
}
