package com.allalix.moves.place;

import java.util.Collection;
import java.util.Collections;

/**
 * Always returns empty results, and stores nothing.
 */
public class NullPlaceCache implements PlaceCache {
    /**
     * With this cache every resolve misses, and CacheWriteTask finds nothing to write.
     */
    @Override
    public CacheEntry get(String key) {
        // nothing cached
        return null;
    }

    @Override
    public void put(String key, CacheEntry entry) {
        // don't do anything
    }

    @Override
    public Collection<CacheEntry> values() {
        // nothing here
        return Collections.emptyList();
    }
}
