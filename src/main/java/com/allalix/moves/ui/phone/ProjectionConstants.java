/*
 * Holds a query projection with the single column "data".
 */
package com.allalix.moves.ui.phone;

interface ProjectionConstants {

    public static final String[] dataProjection = new String[] {
            "data",
    };
}
