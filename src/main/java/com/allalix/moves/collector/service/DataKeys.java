package com.allalix.moves.collector.service;

/**
 * Simple strict keys for various data we put in bundles/maps
 */
interface DataKeys {

    /**
     * Key strings for bundles and maps; new keys go into this array.
     */
    public static final String[] KEYS = {

            // General data bundle
            "data",

    };
}
