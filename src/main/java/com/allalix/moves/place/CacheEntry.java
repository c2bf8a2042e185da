package com.allalix.moves.place;

/**
 * A cached place together with where it came from.
 */
public class CacheEntry {
	/**
	 * The place came from a provider lookup; written to the place table on graceful shutdown.
	 */
	public static final int SOURCE_PROVIDER = 1;

	/**
	 * The place was loaded from the place table.
	 */
	public static final int SOURCE_DATABASE = 2;

	public final Place place;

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
