/*
 * Shared single-column projection that selects only the "data" column for content queries.
 */
package com.allalix.moves.ui.phone;

interface ProjectionColumns {

    public static final String[] projection = new String[] {
        "data"
    };

}
